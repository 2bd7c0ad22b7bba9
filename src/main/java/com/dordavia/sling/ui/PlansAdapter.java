/*
 * Binds PlanItemViewModel rows into item_plan: description, price and a radio button checked for
 * selectedIndex. The currency symbol is looked up once, at construction, from the stored
 * USER_COUNTRY and put before every amount. A row tap stores the tapped position in selectedIndex
 * and then passes the view to the caller's listener. Changing selectedIndex does not rebind any
 * row by itself; the checked radio button follows it only on the next bind.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

/**
 * Rows of the plan list, the chosen plan checked. A row's click goes to the given listener with
 * the row's plan index as the tag of its llParent view.
 */
public class PlansAdapter extends RecyclerView.Adapter<PlansAdapter.PlanHolder> {

    private Context context;
    private ArrayList<PlanItemViewModel> plans;
    private View.OnClickListener listener;
    /**
     * Position of the checked plan; a value matching no position, such as -1, leaves every radio
     * button unchecked.
     */
    private int selectedIndex;
    private String currency;

    public PlansAdapter(Context context, ArrayList<PlanItemViewModel> plans, View.OnClickListener listener,
                        int selectedIndex) {
        this.context = context;
        this.plans = plans;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        // An empty string is passed as the country when none is stored; the symbol stays fixed for
        // the life of this adapter.
        currency = LoginController.getInstance().getCurrencySymbol(PreferenceStore.getInstance().getString("USER_COUNTRY", ""));
    }

    /**
     * Swaps the list without notifying the RecyclerView; the caller has to call a notify method
     * for the new rows to appear.
     */
    public void setPlans(ArrayList<PlanItemViewModel> plans) {
        this.plans = plans;
    }

    @Override
    public PlanHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlanHolder(LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(PlanHolder holder, int position) {
        Plan plan = plans.get(position).getPlan();
        // Set on every bind because a recycled holder keeps the checked state of the row it showed
        // before.
        holder.rbPlan.setChecked(position == selectedIndex);
        holder.tvPlanDescription.setText(plan.getPlanDescription());
        // A promotional amount is the price, with the full amount beside it.
        if (plan.getPromotionalPlanAmount() > 0) {
            holder.tvAmount.setText(currency + StringUtils.formatAmount(plan.getPromotionalPlanAmount()));
            holder.tvActualAmount.setText(currency + StringUtils.formatAmount(plan.getPlanAmount()));
            // Made visible again explicitly, since a recycled holder may have been set to GONE by
            // a plan without a promotion.
            holder.tvActualAmount.setVisibility(View.VISIBLE);
        } else {
            holder.tvAmount.setText(currency + StringUtils.formatAmount(plan.getPlanAmount()));
            holder.tvActualAmount.setVisibility(View.GONE);
        }
        // The position goes in as a boxed Integer and is unboxed in the click handler below.
        holder.llParent.setTag(position);
        holder.llParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the caller's listener runs, so a rebind that the listener
                // triggers already checks the tapped row.
                selectedIndex = (int) v.getTag();
                listener.onClick(v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    static class PlanHolder extends RecyclerView.ViewHolder {

        View llParent;
        RadioButton rbPlan;
        TextView tvPlanDescription;
        TextView tvAmount;
        TextView tvActualAmount;

        PlanHolder(View itemView) {
            super(itemView);
            llParent = itemView.findViewById(R.id.llParent);
            rbPlan = itemView.findViewById(R.id.rbPlan);
            tvPlanDescription = itemView.findViewById(R.id.tvPlanDescription);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvActualAmount = itemView.findViewById(R.id.tvActualAmount);
        }
    }
}
