/*
 * Shows the catalogue home list: a background task builds typed rows from CatalogueController,
 * CourseRepository and PlanManager data and hands them to CatalogueAdapter. Swipe-to-refresh asks
 * the controller for a refresh, and event-bus callbacks either reload the whole list or patch
 * single rows. Row types are numbers: 2 holds all premium catalogues, 3 a category, 7 the active
 * courses, 8 the web item and 9 the walkthrough. walkthroughPosition and activeCoursePosition
 * record where the two movable rows sit so later patches can reach them. subscribeEvents in
 * onCreateView pairs with unsubscribeEvents in onDestroyView, and onResume reconciles changes made
 * elsewhere, rebuilding the list only when a row cannot be patched.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.shared.core.logging.Logger;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.bumptech.glide.Glide;
import com.dordavia.betterplace.R;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.CourseRepository;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueWebItem;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.viewmodel.ActiveCourseViewModel;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.model.viewmodel.PremiumCataloguesViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.network.ConnectionManager;
import com.dordavia.sling.util.AppConfig;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;

import java.util.ArrayList;

public class CatalogueFragment extends BaseFragment
        implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, EventListener, CatalogueListener {

    // log tag
    private static final String TAG = "FrgCatalogue";

    // widgets
    RecyclerView recyclerView;
    LinearLayout loadingLayout;
    View rootView;
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout;

    // layout manager for the recycler view
    LinearLayoutManager layoutManager;
    // adapter for the recycler view of the catalogue
    CatalogueAdapter adapter;

    /**
     * The attaching activity cast to BaseActivity, so attaching to any other activity type throws
     * ClassCastException; it is used as Glide's lifecycle owner while scrolling.
     */
    private BaseActivity host;
    // number of catalogues
    private int catalogueCount;
    /**
     * Holds the most recently started load task so onDestroyView can cancel it; each startLoadTask
     * call replaces the reference.
     */
    private CatalogueLoadTask loadTask;
    //badge of the help menu item
    private ImageView helpBadge;
    //second walkthrough item count, to check whether the walkthrough is shown or hidden
    private int walkthroughItemCount = 2;
    /**
     * Adapter index of the type 9 walkthrough row, or -1 when there is none; buildCatalogueItems
     * sets it and refreshOnResume shifts it when the row is removed. walkthroughItemCount above
     * starts at 2 until the first build stores the real page count.
     */
    private int walkthroughPosition = -1;
    /**
     * Adapter index of the type 7 active course row, or -1 when there is none; onEvent 235 and
     * refreshOnResume write a new row into the adapter list at this index.
     */
    private int activeCoursePosition = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout_* attributes of the layout's root element.
        rootView = inflater.inflate(R.layout.frg_catalogue, null);
        setHasOptionsMenu(true);
        initViews();
        subscribeEvents();
        // After login the list is not built here, and the loader stays until a later reload such
        // as the one on plan event 108 or 109. The flag is removed so a recreated view loads at
        // once.
        if (getArguments() != null && getArguments().getBoolean("EXTRA_ARRIVING_FROM_LOGIN")) {
            getArguments().remove("EXTRA_ARRIVING_FROM_LOGIN");
            showLoading();
        } else {
            startLoadTask();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helpshift_inbox_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.menu_helpshift_inbox);
        View actionView = menuItem.getActionView();
        // helpBadge is set only here, so updateHelpBadge calls made before the menu exists leave
        // the badge untouched.
        helpBadge = actionView.findViewById(R.id.ivCampaignBellBadge);
        updateHelpBadge();
        // A custom action view takes its own clicks and the menu callback would not fire, so the
        // click is forwarded to onOptionsItemSelected by hand.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_helpshift_inbox) {
            AppConfig.getInstance().openHelpshift(getActivity());
        }
        // Reports every item as handled, including ones this fragment does nothing for.
        return true;
    }

    /**
     * Initializes the views
     */
    private void initViews()  {
        loadingLayout = rootView.findViewById(R.id.layoutGettingCatalogue);
        recyclerView = rootView.findViewById(R.id.rvCatalogue);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // if the list is still moving and user touches the list to stop
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    // A down event during a settling fling stops the list at once; returning false
                    // below means the gesture is never taken from the children.
                    rv.stopScroll();
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
        });
        recyclerView.setHasFixedSize(true);
        // Keeps up to 20 off-screen row views bound before they go back to the shared pool.
        recyclerView.setItemViewCacheSize(20);

        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The host checks keep Glide.with from being called with a finishing or destroyed
                // activity. Image requests pause only while the user drags and resume when idle or
                // settling.
                if (host != null && !host.isDestroyed() && !host.isFinishing()) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        Glide.with(host).resumeRequests();
                    } else {
                        Glide.with(host).pauseRequests();
                    }
                }
            }
        });
        refreshLayout = rootView.findViewById(R.id.srlCatalogue);
        refreshLayout.setOnRefreshListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no rows; CatalogueLoadTask fills it.
        adapter = new CatalogueAdapter(getActivity(), new ArrayList<>());
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.non_premium_catalogue_decoration);
        recyclerView.addItemDecoration(new DividerDecoration(drawable));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Shows the loader
     */
    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Shows the content recycler view
     */
    public void showContent() {
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns an ArrayList which will be displayed in the recycler view
     */
    private ArrayList<CatalogueListItem> buildCatalogueItems() {
        ArrayList<CatalogueListItem> items = new ArrayList<>();
        // A labelled block lets a detached fragment break out early and return the empty list.
        listen:
        {

            androidx.fragment.app.FragmentActivity context = getActivity();
            if (context == null) {
                break listen;
            }
            ArrayList<SecondWalkthroughItem> secondWalkthroughItemList = CatalogueController.getInstance().getSecondWalkthroughItems(context);
            // Stored so refreshOnResume can tell when the page count has changed since this build.
            walkthroughItemCount = secondWalkthroughItemList.size();
            // loadCatalogues also sets catalogueCount, which onPostExecute checks before showing
            // anything.
            ArrayList<CatalogueViewModel> catalogues = loadCatalogues();

            // populates the premium catalogues first
            ArrayList<CatalogueViewModel> premiumCatalogues = new ArrayList<>();
            for (CatalogueViewModel catalogue : catalogues) {
                if (catalogue.isPremium()) {
                    premiumCatalogues.add(catalogue);
                }
            }
            if (!premiumCatalogues.isEmpty()) {
                // All premium catalogues share one type 2 row; with none, no row is added.
                items.add(new CatalogueListItem(2, new PremiumCataloguesViewModel(premiumCatalogues)));
            }

            // then the non-premium catalogues
            for (int i = premiumCatalogues.size(); i < catalogues.size(); i++) {
                // The loop starts at premiumCatalogues.size(), so it takes the sorted list as
                // premium first; only categories that have products become type 3 rows.
                CatalogueViewModel catalogue = catalogues.get(i);
                ArrayList<CategoryViewModel> categories = catalogue.getCategories();
                for (CategoryViewModel category : categories) {
                    if (category.hasProducts()) {
                        items.add(new CatalogueListItem(3, category));
                    }
                }
            }
            // Reset on every build; stays -1 unless the walkthrough row is added below.
            walkthroughPosition = -1;
            // The walkthrough row heads the list (only the web item goes above it) when it has a
            // page besides the promo code one.
            if (secondWalkthroughItemList.size() > 1) {
                walkthroughPosition = 0;
                items.add(walkthroughPosition, new CatalogueListItem(9, null));
                adapter.setSecondWalkthroughItems(secondWalkthroughItemList);
            }
            //catalogue web item should be present as the first item
            CatalogueWebItem catalogueWebItem = CatalogueController.getInstance().getCatalogueWebItemForCatalogue();
            if (catalogueWebItem != null) {
                CatalogueListItem item = new CatalogueListItem(8, catalogueWebItem);
                // Inserting at 0 shifts every row down by one, which the position arithmetic that
                // follows accounts for.
                items.add(0, item);
            }
            ArrayList<CourseViewModel> courseList = CourseRepository.getInstance().getCourses(context);
            if (courseList.size() > 0) {
                // The active course row goes right after the walkthrough row (first without one),
                // and one further down after the web item.
                if (catalogueWebItem == null) {
                    // Example: with both a walkthrough row and a web item, walkthroughPosition is
                    // 0 here and the course row goes to 2, giving web item 0, walkthrough 1,
                    // courses 2; with neither, the course row is 0.
                    activeCoursePosition = walkthroughPosition + 1;
                } else {
                    activeCoursePosition = walkthroughPosition + 2;
                }
                items.add(activeCoursePosition, new CatalogueListItem(7, new ActiveCourseViewModel(courseList)));
            } else {
                activeCoursePosition = -1;
            }
            // The web item went in above the walkthrough row.
            if (catalogueWebItem != null && walkthroughPosition != -1) walkthroughPosition++;

        }
        // Empty when the fragment was detached.
        return items;
    }

    /**
     * Loads only the catalogues, categories & products
     */
    private ArrayList<CatalogueViewModel> loadCatalogues() {
        // The controller's sort order is kept; buildCatalogueItems depends on it when splitting
        // premium from non-premium catalogues.
        ArrayList<CatalogueViewModel> catalogueViewModels = CatalogueController.getInstance().getSortedCatalogueViewModels();
        catalogueCount = catalogueViewModels.size();
        // Both PlanManager flags are passed unchanged to getProductViewModels for every category.
        boolean hideAdditionalLangProductDetails = PlanManager.getInstance().isTranslationEnabled();
        boolean hideMeaning = PlanManager.getInstance().isMeaningTranslationEnabled();
        if (catalogueCount > 0) {
            for (CatalogueViewModel catalogue : catalogueViewModels) {
                ArrayList<CategoryViewModel> categories = CatalogueController.getInstance().getCategoryViewModels(catalogue.getCatalogueId());
                catalogue.setCategories(categories);
                for (CategoryViewModel category : categories) {
                    ArrayList<ProductViewModel> products = CatalogueController.getInstance().getProductViewModels(catalogue.getCatalogueId(), category.getCategoryId(), hideAdditionalLangProductDetails, hideMeaning);
                    category.setProducts(products);
                }
            }
        }
        return catalogueViewModels;
    }

    /**
     * Starts the AsyncTask to load the catalogues
     */
    private void startLoadTask() {
        // A new task is made on each call because an AsyncTask instance can run only once, and
        // execute must be called on the main thread.
        loadTask = new CatalogueLoadTask();
        loadTask.execute();
    }

    /**
     * AsyncTask to build the catalogue list items in the background and show them
     */
    class CatalogueLoadTask extends AsyncTask<Void, Void, ArrayList<CatalogueListItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background build starts.
            showLoading();
        }

        @Override
        protected ArrayList<CatalogueListItem> doInBackground(Void... params) {
            // Runs off the main thread.
            return buildCatalogueItems();
        }

        @Override
        protected void onPostExecute(ArrayList<CatalogueListItem> catalogueListItems) {
            super.onPostExecute(catalogueListItems);
            // With no catalogues the loader stays visible and the adapter keeps its previous rows.
            if (catalogueCount >= 1) {
                showContent();
                adapter.setItems(catalogueListItems);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadTask !=null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Once cancelled, the task skips onPostExecute, so a destroyed view is not filled.
            loadTask.cancel(true);
        }
        unsubscribeEvents();
    }

    private void subscribeEvents() {
        // All four event groups use the same value 1000; unsubscribeEvents must remove these same
        // four groups.
        EventBus.getInstance().forEvent(6).register(this, 1000);
        EventBus.getInstance().forEvent(3).register(this, 1000);
        EventBus.getInstance().forEvent(5).register(this, 1000);
        EventBus.getInstance().forEvent(8).register(this, 1000);
    }

    private void unsubscribeEvents() {

        EventBus.getInstance().forEvent(3).unregister(this);
        EventBus.getInstance().forEvent(6).unregister(this);
        EventBus.getInstance().forEvent(5).unregister(this);
        EventBus.getInstance().forEvent(8).unregister(this);
    }

    @Override
    public int onEvent(int eventCode, Object result) {
        // Cases 209 and 168 break out and so return 3, like any unlisted code; every other case
        // returns 2.
        switch (eventCode) {

            case 154: // catalogues update failure
                // Either refresh outcome stops the spinner and re-enables the swipe that onRefresh
                // disabled.
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                Logger.log(Log.INFO, TAG, "eventNotify CATALOGUES_UPDATE_FAILURE");
                return 2;
            case 153: // catalogues updated
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
                Logger.log(Log.INFO, TAG, "eventNotify CATALOGUES_UPDATED");
                return 2;
            case 209:
                updateHelpBadge();
                break;
            case 108: // get plan success
                reloadAndStopRefresh();
                // The stored deep link is handed to the host after the reload starts and then
                // cleared so it is handled once; the host must be ScrCatalogue.
                String deepLink = CatalogueController.getInstance().getBranchDeepLink();
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null && StringUtils.isNotEmpty(deepLink)) {
                    ((ScrCatalogue) activity).handleDeepLink(Uri.parse(deepLink));
                    CatalogueController.getInstance().clearBranchDeepLink();
                }
                Logger.log(Log.ERROR, TAG, "eventNotify: GET_PLAN_SUCCESS");
                return 2;
            case 109: // get plan failure
                reloadAndStopRefresh();
                Logger.log(Log.ERROR, TAG, "eventNotify: GET_PLAN_FAILURE");
                return 2;
            case 168: // catalogue unlock success
                // Rebinds every row without rebuilding the list.
                adapter.notifyDataSetChanged();
                Logger.log(Log.DEBUG, TAG, "catalogue unlock success");
                break;
            case 235: // refreshes the active courses item
                // result must be a non-null Integer, or the unboxing throws.
                int updateCount = (Integer) result;
                // Makes no change when nothing was updated, there is no host, or there is no
                // active course row.
                if (updateCount < 1 || getActivity() == null || activeCoursePosition < 0) {
                    return 2;
                }
                if (adapter != null && !adapter.getItems().isEmpty()) {
                    // Only the active course row is replaced, with a fresh course list, and only
                    // that row is redrawn.
                    adapter.getItems().set(activeCoursePosition, new CatalogueListItem(7, new ActiveCourseViewModel(CourseRepository.getInstance().getCourses(getActivity()))));
                    adapter.notifyItemChanged(activeCoursePosition);
                }
                return 2;
        }
        return 3;
    }

    private void reloadAndStopRefresh() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            // Posting to the UI thread keeps AsyncTask.execute and the widget calls on the main
            // thread, whatever thread delivered the event.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoadTask();
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setEnabled(true);
                }
            });
        }
    }

    private void updateHelpBadge() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the Helpshift unread campaign count; the badge shows only for a count
                    // above zero.
                    int count = com.helpshift.campaigns.Campaigns.getCountOfUnreadMessages();
                    if (helpBadge != null) {
                        helpBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(getActivity(), TAG,
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setLabel(getString(R.string.anl_scr_catalogue))
                        .build());
        updateHelpBadge();
        // Swipe refresh is enabled only while connected; onConnectionChanged keeps it in step
        // afterwards.
        setRefreshEnabled(ConnectionManager.getInstance().isConnected());
        ((ScrCatalogue) getActivity()).setCatalogueListener(this);
        CatalogueController.getInstance().clearCurrentSelection();
        refreshOnResume();
        fetchRequiredBots();
    }

    public void fetchRequiredBots() {
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
        if(!catalogues.isEmpty()){
            for (Catalogue catalogue : catalogues) {
                // Only catalogues flagged as needing a bot list start a topic fetch.
                if (catalogue.isBotsFetchListRequired()) {
                    Logger.log(Log.DEBUG, TAG, "Bots List " + "handleIsBotsFetchingRequired " + catalogue.getCatalogueId());
                    CatalogueController.getInstance().fetchCatalogueTopics(catalogue.getCatalogueId());
                }
            }
        }
    }

    /**
     * Refreshes on resume if any changes has occurred.
     */
    private void refreshOnResume() {
        long timeStampedWebItem = CatalogueController.getInstance().getLastCatalogueWebItemOpenedTs();
        // -1 means no web item visit is pending.
        if (timeStampedWebItem != -1) {
            long elapsedTimeForWebItem = System.currentTimeMillis() - timeStampedWebItem;
            CatalogueWebItem catalogueWebItem = CatalogueController.getInstance().getCatalogueWebItemForCatalogue();
            if (catalogueWebItem == null) {
                CatalogueController.getInstance().setLastCatalogueWebItemOpenedTs(-1l);
            } else {
                // Example: a value of 5 minutes gives 300000 ms; coming back after more than that
                // counts as one full use of the web item.
                long actualTimeSpan = (catalogueWebItem.getTimeInMinutesToConsiderSingleUsage()) * 60 * 1000;

                if (elapsedTimeForWebItem > actualTimeSpan) {
                    // After a long enough visit the web item is marked visited, an optional toast
                    // is shown, and both the list and the host catalogue are reset; the rest of
                    // this method is skipped.
                    CatalogueController.getInstance().setCatalogueWebItemVisitedOnce(true);
                    CatalogueController.getInstance().setLastCatalogueWebItemOpenedTs(-1l);
                    if (catalogueWebItem.isToBeShownInNavMenuAfterFirstUse() && StringUtils.isNotEmpty(catalogueWebItem.getNavMenuToastMessage())) {
                        ToastUtils.showToast(catalogueWebItem.getNavMenuToastMessage(), Toast.LENGTH_SHORT);
                    }
                    startLoadTask();
                    ((ScrCatalogue) getActivity()).resetCatalogue();
                    return;
                } else {
                    // A shorter visit only clears the timestamp, so the next resume does not count
                    // it again.
                    CatalogueController.getInstance().setLastCatalogueWebItemOpenedTs(-1l);
                }
            }
        }
        //check has changed product
        int userProductListCurrentGrpId = CatalogueController.getInstance().getCurrentGroupId();
        // A product progress change with no active course row forces a full rebuild, because there
        // is no row to patch.
        if(userProductListCurrentGrpId!=-1 && activeCoursePosition ==-1) {
            startLoadTask ();
            CatalogueController.getInstance().setCurrentGroupId(-1);
            return;
        }
        ArrayList<SecondWalkthroughItem> secondWalkthroughItemList = CatalogueController.getInstance().getSecondWalkthroughItems(getActivity());
        // Compared with the count stored at the last build or resume.
        boolean isToBeRefreshedCatalogue = ( walkthroughItemCount!= secondWalkthroughItemList.size() );
        if(isToBeRefreshedCatalogue){
            walkthroughItemCount = secondWalkthroughItemList.size();
            adapter.setSecondWalkthroughItems(secondWalkthroughItemList);
            if (secondWalkthroughItemList.size() > 1) {
                // More than one page keeps the row and redraws it; one page or fewer removes the
                // row and moves the course row index up by one if it sat below.
                adapter.notifyItemChanged(walkthroughPosition);
            } else if (walkthroughPosition != -1) {
                adapter.getItems().remove(walkthroughPosition);
                adapter.notifyItemRemoved(walkthroughPosition);
                if (activeCoursePosition > walkthroughPosition) activeCoursePosition--;
                walkthroughPosition = -1;
            }
        }
        if (userProductListCurrentGrpId != -1) {
            if (adapter.getItems().isEmpty()) {
                return;
            }
            try {
                // Must run before setCurrentGroupId(-1) below, because both helpers read the
                // current group id. When no category row holds that product the position is -1,
                // the lookup throws, and the exception is only logged.
                updateCategoryAt(findActiveProductPosition());
            } catch (Exception e) {
                Logger.log(8, TAG, " " + "handleIsToBeRefreshedOnResume " + e.getMessage());
            }
            CatalogueController.getInstance().setCurrentGroupId(-1);
            ArrayList<CourseViewModel> courseList = CourseRepository.getInstance().getCourses(getActivity());
            if (courseList.isEmpty()) {
                // All courses are gone but a course row still exists, so only a rebuild can drop
                // the row.
                if (activeCoursePosition != -1) {
                    startLoadTask();
                }
            }else {
                // Example: walkthrough row at 1 gives 2, at 0 gives 1; with no walkthrough and no
                // web item the row is 0.
                activeCoursePosition = walkthroughPosition + 1;
                // Without a walkthrough row, the active course row follows the web item row.
                if (walkthroughPosition == -1 && adapter.getItems().get(0).getItemType() == 8) activeCoursePosition = 1;
                adapter.getItems().set(activeCoursePosition, new CatalogueListItem(7, new ActiveCourseViewModel(courseList)));
                adapter.notifyItemChanged(activeCoursePosition);
            }
        }
    }


    /**
     * Updates the catalogue item at a particular index.
     */
    private void updateCategoryAt(int position) {
        // The row at position must be a type 3 category row, or the cast fails.
        ArrayList<ProductViewModel> modifiedProducts = ((CategoryViewModel) adapter.getItems().get(position).getViewModel()).getProducts();
        for (int j = 0; j < modifiedProducts.size(); j++) {
            ProductViewModel modifiedProduct =modifiedProducts.get(j);
            if (modifiedProduct.getProductId() == CatalogueController.getInstance().getCurrentGroupId()) {
                // Only the first product whose id matches the current group id has its progress
                // re-initialised.
                modifiedProduct.initProductProgress();
                break;
            }
        }
        ((CategoryViewModel) adapter.getItems().get(position).getViewModel()).setProducts(modifiedProducts);
        adapter.notifyItemChanged(position);
    }


    private int findActiveProductPosition() {
        if (adapter != null) {
            ArrayList<CatalogueListItem> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                CatalogueListItem item = items.get(i);
                if (item.getItemType() == 3) {
                    ArrayList<ProductViewModel> products = ((CategoryViewModel) item.getViewModel()).getProducts();
                    for (ProductViewModel product : products) {
                        // Scans top to bottom and returns the first category row holding the
                        // product.
                        if (product.getProductId() == CatalogueController.getInstance().getCurrentGroupId()) {
                            return i;
                        }
                    }
                }
            }
        }
        // Returned when the adapter is null or no category row matches.
        return -1;
    }

    private void setRefreshEnabled(boolean enable) {
        if (enable) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        CatalogueController.getInstance().refreshCatalogues();
        fetchRequiredBots();
        // Swipe stays disabled until a catalogue or plan event (153, 154, 108, 109) re-enables it.
        refreshLayout.setEnabled(false);
    }

    @Override
    public void onConnectionChanged(int eventCode, Object data) {
        // Only event 101 carries a ConnectionState; refresh is allowed for CONNECTED or
        // RECONNECTED.
        if (eventCode == 101) {
            ConnectionState state = (ConnectionState) data;
            setRefreshEnabled(state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the screen tracking started in onResume.
        Analytics.getInstance().endScreen(getActivity(), TAG);
    }
}
