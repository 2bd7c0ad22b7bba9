/*
 * Shows the price and the payment options for one plan, and starts a payment for the option the
 * user taps. onCreate finds the plan through PlanManager using the id in its arguments and keeps
 * the amounts. onCreateView then sets the title, fills one of three detail blocks (catalogue
 * status, course price or top-up) and lists PaymentManager's payment items with this fragment as
 * their click listener; it also registers with the EventBus. onClick turns the tapped view id into
 * a payment method, logs analytics and hands a PaymentRequest to PaymentManager.startPayment.
 * Progress comes back through onEvent, which shows or hides the loading dialog, swaps in
 * PaymentSuccessFragment or shows a toast, and onDestroyView undoes the registration.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.betterplace.R;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent.AnalyticsEventBuilder;
import com.dordavia.sling.livechat.AnalyticsTracker;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PaymentManager;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.payment.FortumoConfig;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.payment.PaymentFactory;
import com.dordavia.sling.payment.PaymentRequest;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.utils.views.SummaryPointView;

import java.util.ArrayList;
import java.util.HashMap;

public class UpgradePlanFragment extends BaseFragment implements View.OnClickListener, EventListener {

    View rootView;
    private RecyclerView recyclerView;
    private PaymentItemsAdapter paymentItemsAdapter;
    private Plan plan;
    /**
     * Regular price as a decimal string from the arguments. It is parsed again wherever a price is
     * shown or charged.
     */
    private String paymentAmount;
    /**
     * Defaults to "0" when the argument is absent. Any value above zero replaces paymentAmount,
     * both in the shown offer price and in the charged amount.
     */
    private String promotionalAmount;
    /**
     * Taken from the plan in onCreate. onClick for method id 4 refuses to start when it is null.
     */
    private FortumoConfig fortumoConfig;
    /**
     * Built in onCreateView. It is shown on event 225 and dismissed on 229, 230 and 231. It cannot
     * be cancelled by the user, so only those events close it.
     */
    private ProgressDialog loadingDialog;
    RelativeLayout planDetailsRelative;
    LinearLayout planDetailsLayout;
    boolean isMultiPlan;
    LinearLayout catalogueStatusLayout;
    LinearLayout summaryContainer;
    private String planId;
    /**
     * Plan SKU, sent as the request for payment method id 2.
     */
    private String skuId;
    private PlanItemViewModel planViewModel;
    boolean isCatalogueSubscription = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below depends on these arguments. Without them, plan and planViewModel stay
        // null, and bindPlanDetails returns at once.
        Bundle paymentBundle = getArguments();
        if (paymentBundle != null) {
            paymentAmount = paymentBundle.getString("EXTRA_PAYMENT_AMOUNT");
            promotionalAmount = paymentBundle.getString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", "0");
            planId = paymentBundle.getString("EXTRA_PLAN_ID");
            isCatalogueSubscription = paymentBundle.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION");
            // planId must be a decimal integer string, because Integer.parseInt throws on null or
            // non-numeric text before the plan lookup runs.
            plan = PlanManager.getInstance().getPlanById(Integer.parseInt(planId));
            planViewModel = new PlanItemViewModel(plan);
            skuId = plan.getSkuId();
            fortumoConfig = plan.getFortumoConfig();
            isMultiPlan = paymentBundle.getBoolean("EXTRA_IS_MULTIPLAN", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScrMyPlan) getHostActivity()).getActionBarHelper().hide();
        // The host must be ScrMyPlan, or the cast throws. The action bar is hidden again on every
        // resume, not just once.
        Analytics.getInstance().trackScreen(getHostActivity(), "FrgUpgradePlan", new AnalyticsEventBuilder().setLabel(getString(R.string.anl_scr_payment_options)).build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_upgrade_plan, container, false);
        // Runs before any view is looked up, because it only touches the host activity. It reads
        // isCatalogueSubscription and plan, which onCreate has already set.
        updateTitle();
        recyclerView = rootView.findViewById(R.id.rvPaymentItems);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        planDetailsRelative = rootView.findViewById(R.id.rlPlanDetails);
        planDetailsLayout = rootView.findViewById(R.id.llPlanDetails);
        catalogueStatusLayout = rootView.findViewById(R.id.llCatalogueSubscriptionStatus);
        summaryContainer = rootView.findViewById(R.id.llSummaryContainer);
       // The isCatalogueSubscription field decides the catalogue status block, as it decides the
       // title in updateTitle.
       bindPlanDetails(isCatalogueSubscription);
        // Runs after the detail views are bound, since showSecurityBadge looks inside rootView.
        setupPaymentItems();
        initProgressDialog();
        // Registration follows the view lifecycle. It happens once per onCreateView and is undone
        // in onDestroyView.
        registerEvents();
        return rootView;
    }

    private void initProgressDialog() {
        loadingDialog = new ProgressDialog(getHostActivity());
        loadingDialog.setMessage(getString(R.string.msg_please_wait));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Picks the host title. A catalogue subscription wins first and also reveals the shadow view.
     * Otherwise plan type 3 gets the sessions title, and every other case, including a null plan,
     * gets the course title.
     */
    private void updateTitle(){
        if(isCatalogueSubscription){
            getHostActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
            getHostActivity().setTitle(getString(R.string.lbl_upgrade_to_premium));
        }
        else if(plan != null && plan.getPlanTypeId() == 3){
            getHostActivity().setTitle(getString(R.string.title_buy_sessions));
        }
        else{
            getHostActivity().setTitle(getString(R.string.title_buy_course));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(getHostActivity(), "FrgUpgradePlan");
    }

    private void bindPlanDetails(boolean isCatalogueSubscription) {
        if(plan == null){
            return;
        }
        // Currency symbol for the country saved under USER_COUNTRY, with "" passed when none is
        // stored.
        String currency = LoginController.getInstance().getCurrencySymbol(PreferenceStore.getInstance().getString("USER_COUNTRY", ""));
        String actualPrice = "", offerPrice = "";
        // With promotionalAmount "49" and paymentAmount "99", the offer shows the formatted 49 and
        // the actual price shows the formatted 99. With "0", only the offer is set, from 99.
        // actualPrice stays empty, which later hides the actual-amount view.
        if(Double.parseDouble(promotionalAmount) > 0) {
             offerPrice = currency + StringUtils.formatAmount(promotionalAmount);
             actualPrice = currency + StringUtils.formatAmount(paymentAmount);
        } else {
            offerPrice = currency + StringUtils.formatAmount(paymentAmount);
        }
        // Exactly one of the three blocks is made visible. Plan type 2 gets the course layout, and
        // any other type, including 3, gets the top-up layout.
        if(isCatalogueSubscription){
            showCatalogueStatus();
        }
        else if(plan.getPlanTypeId() == 2){
            showCoursePrice(offerPrice, actualPrice);
        } else {
            showTopUpDetails(offerPrice, actualPrice);
        }
    }

    private void showTopUpDetails(String offeredPrice, String actualPrice){
        planDetailsLayout.setVisibility(View.GONE);
        planDetailsRelative.setVisibility(View.VISIBLE);
        catalogueStatusLayout.setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.tvNoOfLiveSessions)).setText(String.format(this.getString(R.string.top_up_option_text),plan.getNoOfLiveSessions()+""));

        // Top-up block: the second layout, filled with session count and prices, and the dark-text
        // variant of the highlight.
        TextView tvAmount = (TextView) rootView.findViewById(R.id.tvTopUpAmount);
        TextView tvActualAmount=(TextView) rootView.findViewById(R.id.tvTopUpActualAmount);
        tvAmount.setText(offeredPrice);
        tvActualAmount.setText(actualPrice);
        if(!StringUtils.isEmpty(actualPrice)) {
            TextHighlighter textHighlighter = new TextHighlighter(getHostActivity());
            // The highlight spans the whole actual-price text, from index 0 to its length.
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, tvActualAmount.getText().length());
            ArrayList<SelectedTextIndices> indices = new ArrayList<>();
            indices.add(selectedTextIndices);
            textHighlighter.highlight(tvActualAmount, indices, R.color.black);
        } else {
            tvActualAmount.setVisibility(View.GONE);
        }
    }

    private void showCoursePrice(String offerPrice, String actualPrice) {
        planDetailsRelative.setVisibility(View.GONE);
        planDetailsLayout.setVisibility(View.VISIBLE);
        catalogueStatusLayout.setVisibility(View.GONE);
        TextView tvAmount = (TextView) rootView.findViewById(R.id.tvAmount);
        TextView tvActualAmount=(TextView) rootView.findViewById(R.id.tvActualAmount);
        TextView tvProductName=(TextView) rootView.findViewById(R.id.tvProductName);
        ImageView ivProductIcon=(ImageView) rootView.findViewById(R.id.ivProductIcon);
        // The block is painted in the primary colour, which is why the actual price is highlighted
        // in white below rather than black.
        planDetailsLayout.setBackgroundColor(getResources().getColor(R.color.primary));
        // The product shown is whichever one CatalogueController marks as current, not one taken
        // from this plan. If none is found, the name and icon views keep their layout defaults.
        int id = CatalogueController.getInstance().getCurrentProductId();
        Product product = CatalogueController.getInstance().getProduct(id);
        if(product != null) {
            String imageUrl = null;
            int dimens = (int) getResources().getDimension(R.dimen.product_icon);
            tvProductName.setText(product.getProductName());
            // imageUrl stays null for an empty or blank URL. The Glide request still carries the
            // placeholder drawable and is cropped to the square product_icon size.
            if (!StringUtils.isEmpty(product.getImageURL()) && product.getImageURL().trim().length() > 0) {
                imageUrl = product.getImageURL();
            }
            Glide.with(getHostActivity()).load(imageUrl)
                    .apply(new RequestOptions().centerCrop().override(dimens, dimens)
                    .placeholder(R.drawable.product_image_placeholder)).into(ivProductIcon);
        }
        tvAmount.setText(offerPrice);
        tvActualAmount.setText(actualPrice);
        if(!StringUtils.isEmpty(actualPrice)) {
            TextHighlighter textHighlighter = new TextHighlighter(getHostActivity());
            SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, tvActualAmount.getText().length());
            ArrayList<SelectedTextIndices> indices = new ArrayList<>();
            indices.add(selectedTextIndices);
            textHighlighter.highlight(tvActualAmount, indices, R.color.white);
        } else {
            tvActualAmount.setVisibility(View.GONE);
        }
    }

    private void showCatalogueStatus() {
        planDetailsLayout.setVisibility(View.GONE);
        planDetailsRelative.setVisibility(View.GONE);
        catalogueStatusLayout.setVisibility(View.VISIBLE);
        // The status line is set only when at least one catalogue is loaded. It shows the plan
        // description, or "-" when there is no plan.
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        if(catalogues != null && !catalogues.isEmpty()) {
            TextView tvSubscriptionStatus = (TextView) catalogueStatusLayout.findViewById(R.id.tvCatalogueSubscriptionStatus);
            String planName = plan != null ? plan.getPlanDescription() + "" : "-";
            tvSubscriptionStatus.setText(planName);
        }
        // Summary points are added only once per container
        if(planViewModel.getSummaryPoints().size() > 0 && summaryContainer.getChildCount() <  1) {
            summaryContainer.setVisibility(View.VISIBLE);
            ArrayList<PlanItemViewModel.SummaryPoint> summaryPoints = planViewModel.getSummaryPoints();
            for (int i = 0; i < summaryPoints.size(); i++) {
                SummaryPointView summaryPointView = new SummaryPointView(getHostActivity());
                PlanItemViewModel.SummaryPoint point = summaryPoints.get(i);
                // Points with empty text are skipped, so the container can be made visible yet end
                // up with fewer views than points.
                if(StringUtils.isNotEmpty(point.getPoint())) {
                    summaryPointView.setPointText(point.getPoint());
                    summaryPointView.setColor(point.getHighlightColor());
                    summaryContainer.addView(summaryPointView);
                }
            }
        } else {
            // Also hides the container when there are no summary points, or when it already holds
            // children.
            summaryContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        unregisterEvents();
        super.onDestroyView();
    }

    private void setupPaymentItems() {
        // With no payment items the list stays without an adapter, and the security badge stays in
        // its layout state.
        ArrayList<PaymentItem> paymentItems = PaymentManager.getInstance().getPaymentItems();
        if (paymentItems == null || paymentItems.isEmpty()) {
            return;
        }
        showSecurityBadge(paymentItems);
        // Passes this fragment as the listener, so taps on payment rows arrive in onClick. The
        // offer text is "" when there is no plan.
        paymentItemsAdapter = new PaymentItemsAdapter(getHostActivity(), paymentItems, plan != null ? plan.getOffer() : "", this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        recyclerView.setAdapter(paymentItemsAdapter);
    }

    private void showSecurityBadge(ArrayList<PaymentItem> paymentItems) {
        for(PaymentItem item: paymentItems) {
            // The badge is shown when any item has method id 1, 2, 5, 6, 7 or 8, so it is every id
            // that onClick handles except 3 and 4. The loop stops at the first match.
            if( item.getPaymentMethodId() == 5 || item.getPaymentMethodId() == 7 || item.getPaymentMethodId() == 8 ||
                    item.getPaymentMethodId() == 6 || item.getPaymentMethodId() == 2 || item.getPaymentMethodId() == 1) {
                rootView.findViewById(R.id.rlPaymentSecuityContainer).setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    /**
     * Shared by the subscription cases 5 to 8. It logs the method-selected event with the type
     * name, then builds the request for the current user. The int goes into the request and the
     * string goes only into analytics.
     */
    private PaymentRequest buildPaymentRequest(int subscriptioType, String subscriptionType){
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put(AnalyticsTracker.PARAM_PAYMENT_METHOD, subscriptionType);
        AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_PAYMENT_METHOD_SELECTED, eventParams);
        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserId());
        String userEmail = user.getUserEmail();
        String userNumber = user.getContactNo();
        double promotionalPrice = !StringUtils.isEmpty(promotionalAmount) ? Double.parseDouble(promotionalAmount) : 0;
        // The promotional price is charged when it is non-zero, and the regular price otherwise.
        // An empty promotionalAmount counts as zero.
        String amount = promotionalPrice == 0 ? paymentAmount : promotionalAmount;
        // Scales the amount by 100 through a float. For example, "49.5" becomes 4950.0, and the
        // string "4950.0" is sent.
        amount = String.valueOf(Float.valueOf(amount) * 100);
        return new PaymentRequest(PaymentManager.getPaymentDescription(planId), user.getId(), amount, userEmail, userNumber, planId, subscriptioType);
    }

    @Override
    public void onClick(View v) {
        HashMap<String, Object> eventParams;
        PaymentRequest paymentRequest;
        // Without a connection nothing else runs, so no analytics are logged and no payment
        // starts.
        if(!NetworkUtils.isConnected()) {
            ToastUtils.showToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }
        Analytics analyticsClient;
        // The clicked view's id is the payment method id
        switch (v.getId()) {
            // Method 3 opens the coupon screen instead of paying. The plan id is passed as "-1"
            // when it is empty.
            case 3:
                analyticsClient = Analytics.getInstance();
                analyticsClient.trackEvent(new AnalyticsEventBuilder("PaymentOptions", "ITEM_CLICKED", String.format(getString(R.string.anl_payment_option_clicked),planId,"PAYMENT_OPTION_COUPON_CODE"))
                        .withDimension(4, planId)
                        .withDimension(5, "PAYMENT_OPTION_COUPON_CODE")
                        .build());
                eventParams = new HashMap<>();
                eventParams.put(AnalyticsTracker.PARAM_PAYMENT_METHOD, PaymentManager.METHOD_COUPON);
                AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_PAYMENT_METHOD_SELECTED, eventParams);
                Bundle couponBundle = new Bundle();
                couponBundle.putString(CouponFragment.ARG_PLAN_ID, StringUtils.isNotEmpty(planId)? planId: "-1");
                Fragment couponFragment = new CouponFragment();
                couponFragment.setArguments(couponBundle);
                ((ScrMyPlan) getHostActivity()).addFragment(couponFragment, R.id.flContainer);
                break;
            case 4:
                analyticsClient = Analytics.getInstance();
                analyticsClient.trackEvent(new AnalyticsEventBuilder("PaymentOptions", "ITEM_CLICKED", String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_FORTUMO"))
                        .withDimension(4, planId)
                        .withDimension(5, "PAYMENT_OPTION_FORTUMO")
                        .build());
                eventParams = new HashMap<>();
                eventParams.put(AnalyticsTracker.PARAM_PAYMENT_METHOD, PaymentManager.METHOD_FORTUMO);
                AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_PAYMENT_METHOD_SELECTED, eventParams);
                // The selection analytics have already been logged at this point, so a missing
                // config still counts as a selection before the error toast.
                if (fortumoConfig == null) {
                    ToastUtils.showToast(R.string.error_occurred, Toast.LENGTH_SHORT);
                    return;
                }
                paymentRequest = new PaymentRequest(fortumoConfig, planId);
                // Every branch that calls startPayment shows a generic toast when the call returns
                // false. It has no other failure handling here.
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_FORTUMO, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 1:
                analyticsClient = Analytics.getInstance();
                analyticsClient.trackEvent(new AnalyticsEventBuilder("PaymentOptions", "ITEM_CLICKED", String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_PAYTM"))
                        .withDimension(4, planId)
                        .withDimension(5, "PAYMENT_OPTION_PAYTM")
                        .build());
                eventParams = new HashMap<>();
                eventParams.put(AnalyticsTracker.PARAM_PAYMENT_METHOD, PaymentManager.METHOD_PAYTM);
                AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_PAYMENT_METHOD_SELECTED, eventParams);
                UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserId());
                String userEmail = user.getUserEmail();
                String userNumber = user.getContactNo();
                // Same amount choice as buildPaymentRequest, but the amount is passed as the raw
                // decimal string, without the ×100 scaling.
                double promotionalPrice = !StringUtils.isEmpty(promotionalAmount) ? Double.parseDouble(promotionalAmount) : 0;
                String amount = promotionalPrice == 0 ? paymentAmount : promotionalAmount;
                paymentRequest = new PaymentRequest(PaymentManager.getPaymentDescription(planId), user.getId(), amount, userEmail, userNumber, planId);
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_PAYTM, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 2:
                analyticsClient = Analytics.getInstance();
                analyticsClient.trackEvent(new AnalyticsEventBuilder("PaymentOptions", "ITEM_CLICKED", String.format(getString(R.string.anl_payment_option_clicked), planId, "PAYMENT_OPTION_IN_APP"))
                        .withDimension(4, planId)
                        .withDimension(5, "PAYMENT_OPTION_IN_APP")
                        .build());
                eventParams = new HashMap<>();
                eventParams.put(AnalyticsTracker.PARAM_PAYMENT_METHOD, PaymentManager.METHOD_IN_APP);
                AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_PAYMENT_METHOD_SELECTED, eventParams);
                // In-app purchase needs only the plan's SKU and id. No user details or amount are
                // sent.
                paymentRequest = new PaymentRequest(skuId, planId);
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_IN_APP, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 5:
                // The view ids do not map in order to subscription types: 5 maps to 0, 6 to 2, 7
                // to 1 and 8 to 3. Keep this mapping when you add or reorder methods.
                paymentRequest = buildPaymentRequest(0, PaymentFactory.getInstance().getPaymentType(0));
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_SUBSCRIPTION, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 6:
                paymentRequest = buildPaymentRequest(2, PaymentFactory.getInstance().getPaymentType(2));
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_SUBSCRIPTION, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 7:
                paymentRequest = buildPaymentRequest(1, PaymentFactory.getInstance().getPaymentType(1));
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_SUBSCRIPTION, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            case 8:
                paymentRequest = buildPaymentRequest(3, PaymentFactory.getInstance().getPaymentType(3));
                if (!PaymentManager.getInstance().startPayment(PaymentManager.METHOD_SUBSCRIPTION, paymentRequest, getHostActivity())) {
                    ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                }
                break;
            // Any other view id is ignored.
            default:

        }
    }

    private void registerEvents() {
        // Subscribes to event groups 8 and 18. onEvent then tells payment progress apart by its
        // own codes.
        EventBus.getInstance().forEvent(8).register(this, 1000);
        EventBus.getInstance().forEvent(18).register(this, 1000);
    }

    private void unregisterEvents() {
        EventBus.getInstance().forEvent(8).unregister(this);
        EventBus.getInstance().forEvent(18).unregister(this);
    }

    @Override
    public int onEvent(int eventCode, Object data) {
        switch (eventCode) {
            case 225:
                // Event 225 shows the loading dialog. The show is posted to the UI thread because
                // the event may arrive on another thread.
                getHostActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(loadingDialog);
                    }
                });
                break;
            case 229:
            case 230:
                // Events 229 and 230 both dismiss the dialog and, if the fragment is still
                // attached, replace the container with PaymentSuccessFragment. data must be a
                // Bundle, or the cast throws.
                dismissDialog(loadingDialog);
                Activity activity =getHostActivity();
                if (activity != null && this.isAdded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Fragment successFragment = new PaymentSuccessFragment();
                            successFragment.setArguments((Bundle) data);
                            FragmentTransaction transaction = getHostActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.flContainer, successFragment);
                            transaction.commit();
                        }
                    });

                }
                break;
            case 231:
                Activity hostActivity= getHostActivity();
                if (hostActivity != null && this.isAdded()) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(loadingDialog);
                            // Event 231 toasts data after a 500 ms delay. Because the fragment can
                            // detach in that gap, attachment is checked again, and data must be a
                            // String.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(getHostActivity() == null || !isAdded() || data == null){
                                        return;
                                    }
                                    ToastUtils.showToast((String) data, Toast.LENGTH_SHORT);
                                }
                            }, 500);
                        }
                    });
                }
                break;
        }
        // Returns 2 for every event code, handled or not.
        return 2;
    }
}
