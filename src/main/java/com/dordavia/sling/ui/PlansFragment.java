/*
 * Lists purchasable plans on the premium upgrade screen and opens UpgradePlanFragment for the
 * chosen one. onCreateView builds the views, loads plans from PlanRepository and picks a starting
 * selection. Clicks on llParent views carry a row index as their tag and move the selection by
 * rewriting each plan's default flag, and Continue bundles the selected plan's details for the
 * payment screen. onResume and onDestroyView lock and unlock the ScrMyPlan toolbar helper and hide
 * and restore its shadow view.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.user.PlanRepository;
import com.dordavia.sling.util.AppConfig;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.livechat.CatalogueController;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

public class PlansFragment extends BaseFragment implements View.OnClickListener {
    View rootView;
    RecyclerView plansRecycler;
    LinearLayoutManager layoutManager;
    LayoutInflater inflater;
    PlansAdapter plansAdapter;
    Button continueButton;
    /**
     * Starts empty, so the list stays empty when there are no catalogues.
     */
    private ArrayList<PlanItemViewModel> plans = new ArrayList<>();
    CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private TextView titleView;
    private TextView personalisedText;
    private ImageView helpIcon;
    private ImageView upgradeIcon;
    /**
     * Index into plans of the chosen plan, -1 until selectDefaultPlan runs.
     */
    private int selectedIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_catalogue_plans, container, false);
        initViews();
        loadPlans();
        return rootView;
    }

    private void initViews() {
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        plansRecycler = rootView.findViewById(R.id.rvPlans);
        plansRecycler.setLayoutManager(layoutManager);

        continueButton = rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);
        personalisedText = rootView.findViewById(R.id.tvPersonalisedLearning);
        collapsingToolbar = rootView.findViewById(R.id.cpCollapsingToolbar);
        toolbar = rootView.findViewById(R.id.tbBar);
        toolbar.setNavigationIcon(R.drawable.chat_ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the toolbar finishes the whole activity instead of popping this
                // fragment.
                getActivity().finish();
            }
        });
        titleView = toolbar.findViewById(R.id.tvTitle);
        helpIcon = toolbar.findViewById(R.id.ivHelp);
        upgradeIcon = rootView.findViewById(R.id.ivUpgradeIcon);
        helpIcon.setOnClickListener(this);
        titleView.setText(getString(R.string.lbl_upgrade_to_premium));
        appBar = rootView.findViewById(R.id.cpAppBar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Example: offset -150 with a scroll range of 300 gives 0.5, so the icon and text
                // fade as the bar collapses and are fully clear at full collapse.
                float percentage = 1 - (((float) Math.abs(verticalOffset)) / appBarLayout.getTotalScrollRange());
                upgradeIcon.setAlpha(percentage);
                personalisedText.setAlpha(percentage);

            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScrMyPlan) getActivity()).getToolbarHelper().lock();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        Analytics.getInstance().trackScreen(getActivity(), "FrgCataloguePlans", new AnalyticsEvent.AnalyticsEventBuilder().setLabel(getString(R.string.anl_scr_multiple_plan_selection)).build());

    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getActivity(), "FrgCataloguePlans");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ScrMyPlan) getActivity()).getToolbarHelper().unlock();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
    }

    public void loadPlans() {
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        // Plans load only when the controller has catalogues; otherwise the empty initial list is
        // bound.
        if (catalogues != null && !catalogues.isEmpty()) {
            plans = PlanRepository.getInstance().getPlans("ASC");
        }
        bindAdapter();
    }

    private void bindAdapter() {
        // The selection is chosen before the adapter is built because the adapter takes the index.
        selectDefaultPlan();
        plansAdapter = new PlansAdapter(getActivity(), plans, this, selectedIndex);
        plansRecycler.setAdapter(plansAdapter);
    }

    private void selectDefaultPlan() {
        //Select the plan marked as default, otherwise the first one
        if (selectedIndex == -1) {
            // A selection already made is kept; with an empty list this still ends at 0, which
            // onClick's size check then rejects.
            for (int i = 0; i < plans.size(); i++) {
                if (plans.get(i).isDefault()) {
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex == -1) {
                selectedIndex = 0;
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                // Also rejects the index 0 picked for an empty list.
                if (selectedIndex != -1 && selectedIndex < plans.size()) {
                    openPayment(plans.get(selectedIndex).getPlan());
                } else {
                    ToastUtils.showToast(getString(R.string.msg_select_plan), Toast.LENGTH_SHORT);
                }
                break;
            case R.id.llParent:
                // The tag must be an Integer row index.
                selectedIndex = (int) v.getTag();
                selectPlan(selectedIndex);
                break;
            case R.id.ivHelp:
                AppConfig.getInstance().openHelpshift(getActivity(), "Payment Options");
                Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                        "Payments", "BTN_CLICKED", getString(R.string.anl_payment_faq_btn_clicked)
                ).build());
                break;
        }
    }

    private void selectPlan(int selectedIndex) {
        for (int i = 0; i < plans.size(); i++) {
            if (i != selectedIndex) {
                plans.get(i).setDefault(false);
            }
        }
        // this.selectedIndex equals the parameter here, since onClick sets the field just before
        // calling.
        plans.get(this.selectedIndex).setDefault(true);
        // The isDefault flag doubles as the selection marker the adapter draws from.
        plansAdapter.setPlans(plans);
        plansAdapter.notifyDataSetChanged();
    }

    private void openPayment(Plan selectedPlan) {
        Bundle args = new Bundle();
        // Amounts are formatted as text; sessions, description and id become strings by
        // concatenation, while validity stays an int.
        args.putString("EXTRA_PAYMENT_AMOUNT", StringUtils.formatAmount(selectedPlan.getPlanAmount()));
        args.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", StringUtils.formatAmount(selectedPlan.getPromotionalPlanAmount()));
        args.putString("EXTRA_AVAILABLE_SESSIONS", "" + selectedPlan.getNoOfLiveSessions());
        args.putString("EXTRA_PLAN_DESCRIPTION", "" + selectedPlan.getPlanDescription());
        args.putInt("EXTRA_PLAN_VALIDITY", selectedPlan.getPlanValidity());
        args.putString("EXTRA_PLAN_ID", "" + selectedPlan.getPlanId());
        args.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
        args.putBoolean("EXTRA_IS_MULTIPLAN", true);
        // The upgrade screen replaces this one in the host's flContainer; the host must be a
        // BaseActivity.
        Fragment fragment = Fragment.instantiate(getActivity(), UpgradePlanFragment.class.getName(), args);
        ((BaseActivity) getActivity()).showFragment(fragment, R.id.flContainer);
    }
}
