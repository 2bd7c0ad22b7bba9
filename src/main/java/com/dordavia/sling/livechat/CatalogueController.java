/*
 * Maintains the catalogue tree (catalogues, categories, products, plans, chapters and trends)
 * through a set of repositories, wraps stored data in view models for the UI, and sends catalogue,
 * topic and group-config requests. Responses come back through onEvent under the same integer
 * codes passed to ApiClient.request. A successful catalogue response is saved, user catalogue
 * records are rebuilt, and a topics request goes out for each catalogue. Each topics response is
 * then written to the chapter and trend repositories by a background task, which may start bot
 * downloads. The current catalogue, category and product selection, along with web item state,
 * lives in PreferenceStore, while the group id lives only in this singleton.
 */
package com.dordavia.sling.livechat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.shared.core.logging.Logger;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.remote.LiveChatController;
import com.dordavia.sling.remote.ResponseParser;
import com.dordavia.sling.model.DeviceTutorGroupResponse;
import com.dordavia.sling.model.GroupDetails;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TrendCategory;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueTopicsResponse;
import com.dordavia.sling.model.catalogue.CatalogueWebItem;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.DeviceCatalogueResponse;
import com.dordavia.sling.model.catalogue.GroupConfigResponse;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.ProductChapter;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;
import com.dordavia.sling.model.catalogue.UnlockCourseResponse;
import com.dordavia.sling.model.catalogue.UserCatalogue;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.user.CatalogueRepository;
import com.dordavia.sling.user.CategoryRepository;
import com.dordavia.sling.user.ChapterRepository;
import com.dordavia.sling.livechat.CourseRepository;
import com.dordavia.sling.user.ExpertBotRepository;
import com.dordavia.sling.user.PlanRepository;
import com.dordavia.sling.user.ProductPlanRepository;
import com.dordavia.sling.user.ProductRepository;
import com.dordavia.sling.user.ProgressRepository;
import com.dordavia.sling.user.TrendRepository;
import com.dordavia.sling.user.UserCatalogueRepository;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.AppUtils;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.UiHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Implements EventListener so that the event bus can hand it both the refresh triggers and the API
 * responses that onEvent switches on.
 */
public class CatalogueController implements EventListener {

    /**
     * Created eagerly when the class loads, so the constructor's event bus registration runs once,
     * before any caller uses getInstance.
     */
    private static CatalogueController instance = new CatalogueController();
    /**
     * Held only in memory and starts at 0, unlike the selection ids below, which are kept in
     * PreferenceStore and survive a restart.
     */
    private int currentGroupId;

    /**
     * Every caller shares this one instance, so currentGroupId is shared as well.
     */
    public static CatalogueController getInstance() {
        return instance;
    }

    /**
     * The constructor is private, so the registration below happens only through the static field
     * initialiser.
     */
    private CatalogueController() {
        register();
    }

    /**
     * Registers with the bus using the values 3 and 1000. Without this call onEvent would never be
     * invoked, and the responses to the requests sent here would go unhandled.
     */
    private void register() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    /**
     * Replaces a null repository result with an empty list, so getFirstCatalogue and the
     * walkthrough code can call isEmpty without checking for null.
     */
    public ArrayList<Catalogue> getCatalogues() {
        ArrayList<Catalogue> catalogues = CatalogueRepository.getInstance().getCatalogues();
        return catalogues == null ? new ArrayList<Catalogue>() : catalogues;
    }

    /**
     * Sort By Premium Catalogues at Top and Non-Premium Catalogue Below them.
     */
    public ArrayList<CatalogueViewModel> getSortedCatalogueViewModels() {
        // Works on every stored catalogue, not only the visible ones, and sorts the list returned
        // by the repository in place.
        ArrayList<Catalogue> catalogues = CatalogueRepository.getInstance().getCatalogues();
        // Collections.sort is stable, so catalogues with the same premium value keep their stored
        // order relative to each other.
        Collections.sort(catalogues, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareByPremium((Catalogue) o1, (Catalogue) o2);
            }

            // The arguments are passed in reverse order, so true sorts before false. For A (not
            // premium) and B (premium), compare(A, B) = Boolean.compare(true, false) = 1, which
            // places B ahead of A.
            public int compareByPremium(Catalogue first, Catalogue second) {
                return Boolean.compare(second.isPremiumCatalogue(), first.isPremiumCatalogue());
            }
        });
        // Each catalogue becomes one view model, in sorted order.
        ArrayList<CatalogueViewModel> catalogueViewModels = new ArrayList<>();
        for (Catalogue catalogue : catalogues) {
            catalogueViewModels.add(new CatalogueViewModel(catalogue));
        }
        return catalogueViewModels;
    }

    /**
     * Unlike getSortedCatalogueViewModels, this uses only the visible catalogues and keeps the
     * repository order without sorting.
     */
    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        ArrayList<Catalogue> catalogues = CatalogueRepository.getInstance().getVisibleCatalogues();
        ArrayList<CatalogueViewModel> catalogueViewModels = new ArrayList<>();
        for (Catalogue catalogue : catalogues) {
            catalogueViewModels.add(new CatalogueViewModel(catalogue));
        }
        return catalogueViewModels;
    }

    /**
     * Looks up categories by catalogue id only and wraps each one, keeping the repository order.
     */
    public ArrayList<CategoryViewModel> getCategoryViewModels(int catalogueId) {
        ArrayList<Category> categories = CategoryRepository.getInstance().getCategories(catalogueId);
        ArrayList<CategoryViewModel> categoryViewModels = new ArrayList<>();
        for (Category category : categories) {
            categoryViewModels.add(new CategoryViewModel(category));
        }
        return categoryViewModels;
    }

    /**
     * Products are looked up by category only. catalogueId, isPremium and isLocked are copied
     * unchanged into every product view model, so all products in one call share the same premium
     * and lock state.
     */
    public ArrayList<ProductViewModel> getProductViewModels(int catalogueId, int categoryId, boolean isPremium,
                                                            boolean isLocked) {
        ArrayList<Product> products = ProductRepository.getInstance().getProductsByCategory(categoryId);
        ArrayList<ProductViewModel> productViewModels = new ArrayList<>();
        for (Product product : products) {
            productViewModels.add(new ProductViewModel(product, catalogueId, categoryId, isPremium, isLocked));
        }
        return productViewModels;
    }

    /**
     * Sends the catalogue request. The response is handled under code 9149 in onEvent, which
     * stores the server timestamp so that the next non-reset request asks only for what changed
     * since then.
     */
    public void requestCatalogueUpdate(boolean isResetTimestamp) {
        // No request is sent without a user name, and nothing is queued to retry once a user is
        // set.
        if (StringUtils.isEmpty(UserSession.getInstance().getUserName())) {
            Logger.log(Log.DEBUG, "CatalogueController", "Cancelling catalogue update since user not set");
            return;
        }
        // A reset sends timestamp 0 instead of the stored value, for example to force a full
        // catalogue download.
        long timestamp = 0;
        if (!isResetTimestamp) {
            timestamp = CatalogueSettings.getInstance().getCatalogueTimestamp();
        }
        // Both request bodies in this class are built as JSON strings, with every value passed as
        // a string.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The timestamp is turned into text through string concatenation, so 0 is sent as "0".
        String jsonParam = JsonMapper.toJson(JsonMapper.buildObject(new String[] { "userName", "timeStamp" },
                                                     new String[] { UserSession.getInstance().getUserName(), "" + timestamp }));
        // The response arrives in onEvent as an ApiResponse under code 9149. That branch is the
        // only one that can start the group-26 retry.
        ApiClient.request(ApiEndpoints.Endpoint.POST_GET_CATALOGUES.getUrl(), jsonParam, headers, 9149,
                    false);
        Logger.log(Log.DEBUG, "CatalogueController", "getCatalogueNotify " + jsonParam);
    }

    /**
     * Incremental refresh that keeps the stored timestamp. onEvent calls it for codes 174 and 175.
     */
    public void refreshCatalogues() {
        requestCatalogueUpdate(false);
    }

    /**
     * Called once for each catalogue after a successful catalogue response. The id is formatted
     * into the endpoint URL, so this request carries no body parameters.
     */
    public void fetchCatalogueTopics(int catalogueId) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The response is handled under 9177, where a 200 result is handed to
        // SaveCatalogueTopicsTask.
        ApiClient.request(String.format(ApiEndpoints.Endpoint.GET_CATALOGUE_TOPICS.getUrl(), catalogueId),
                    (HashMap) null, headers, 9177, false);
    }

    /**
     * Reads the tutor group list that was stored as JSON and returns the first group's id, or -1
     * when nothing is stored or the list is empty. The retry check in onEvent compares this value
     * with 26.
     */
    public int getTutorGroupId(int index) {
        // An empty default skips JSON parsing entirely, so groupList stays null and the method
        // returns -1.
        String tutorGroupListJson = PreferenceStore.getInstance().getString("TUTOR_GROUPS_LIST", "");
        ArrayList<GroupDetails> groupList = null;
        // When the stored string is not empty, the parsed response is used without a null check.
        if (!StringUtils.isEmpty(tutorGroupListJson)) {
            DeviceTutorGroupResponse response = JsonMapper.fromJson(tutorGroupListJson, DeviceTutorGroupResponse.class);
            groupList = response.getGroups();
        }
        // Handles both a null group list and an empty one, falling through to -1.
        if (groupList != null && !groupList.isEmpty()) {
            return groupList.get(0).getGroupId();
        }
        // A result of -1 is never equal to 26, so with no stored groups the onEvent retry
        // condition on the group id always holds.
        return -1;
    }

    /**
     * Second catalogue request, which fixes groupID to "26". Its response comes back under 9158
     * and is processed exactly like 9149, except that an empty result never triggers another
     * retry.
     */
    public void requestCataloguesForUsername() {

        // In tutor mode nothing is sent, so the retry path in onEvent ends without a further
        // request.
        if (UtterApp.isTutorMode) {
            return;
        }

        // Same user-name guard as requestCatalogueUpdate.
        if (StringUtils.isEmpty(UserSession.getInstance().getUserName())) {
            Logger.log(Log.DEBUG, "CatalogueController", "Cancelling catalogue update since user not set");
            return;
        }

        // Always uses the stored timestamp; there is no reset option here.
        long timestamp = CatalogueSettings.getInstance().getCatalogueTimestamp();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The keys match requestCatalogueUpdate, with groupID added between userName and
        // timeStamp.
        String jsonParam = JsonMapper.toJson(JsonMapper.buildObject(new String[] { "userName", "groupID" ,"timeStamp"},
                new String[] { UserSession.getInstance().getUserName(), "26", "" + timestamp }));
        // Handled under 9158, which shares its branch in onEvent with 9149.
        ApiClient.request(ApiEndpoints.Endpoint.POST_GET_CATALOGUES_FOR_USERNAME.getUrl(), jsonParam, headers,
                9158, false);
    }

    /**
     * Only this in-memory field is set; the preference-backed selection ids are not touched.
     */
    public void setCurrentGroupId(int groupId) {
        currentGroupId = groupId;
    }

    /**
     * Returns 0 until setCurrentGroupId has been called in this process.
     */
    public int getCurrentGroupId() {
        return currentGroupId;
    }

    /**
     * Direct pass-through to PlanRepository, with no filtering or null replacement.
     */
    public ArrayList<Plan> getPlansByProduct(int productId) {
        return PlanRepository.getInstance().getPlansByProduct(productId);
    }

    /**
     * Passes both ids to the repository unchanged.
     */
    public ArrayList<Plan> getPlansByIds(int planId, int catalogueId) {
        return PlanRepository.getInstance().getPlansByIds(planId, catalogueId);
    }

    /**
     * Returns the product-to-plan mappings for one plan exactly as the repository gives them.
     */
    public ArrayList<ProductPlanMapping> getProductPlanMappings(int planId) {
        return ProductPlanRepository.getInstance().getMappings(planId);
    }

    /**
     * May return whatever the repository yields for an unknown id; the result is not checked here.
     */
    public Product getProduct(int productId) {
        return ProductRepository.getInstance().getProduct(productId);
    }

    /**
     * Each handled branch returns a fixed value: 1 for the refresh triggers and for the catalogue,
     * unlock and group-config responses; 2 for topics; and 3 for any code not listed. Only the bus
     * interprets these values.
     */
    @Override
    public int onEvent(int eventType, Object data) {
        switch (eventType) {
            // Both codes trigger an incremental catalogue refresh, and no data is read from the
            // event.
            case 174:
            case 175:
                refreshCatalogues();
                return 1;
            // Topic responses. Only status 0 with HTTP 200 saves anything; every other outcome is
            // only logged.
            case 9177: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    // Status 0 is the only status whose HTTP code is inspected. Status 1 is logged
                    // as a failure, and any other status is ignored.
                    case 0:
                        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Logger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                        } else {
                            // A new task is created for each response, because an AsyncTask
                            // instance can be executed only once. Parsing and repository writes
                            // run in doInBackground, off the thread that delivers the event.
                            new SaveCatalogueTopicsTask().execute(response);
                        }
                        break;
                    // No retry is made for a failed topics request; the chapters and trends
                    // already stored stay as they are.
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Get Catalogue Topics failed");
                        break;
                    default:
                        break;
                }
                return 2;
            }
            // 9158 and 9149 share this branch. The only difference is that the empty-result retry
            // checks for eventType 9149.
            case 9158:
            case 9149: {
                ApiResponse response = (ApiResponse) data;
                switch (response.getStatus()) {
                    case 0:
                        // A completed request with any code other than 200 is reported the same
                        // way as status 1: event 154 is posted with a null payload.
                        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Logger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                            // Nothing is cleared on failure, so the UI keeps whatever catalogues
                            // were stored before.
                            NotificationHelper.post(8, 154, null);
                        } else {
                            Logger.log(Log.INFO, "CatalogueController", "Catalogue Received");
                            DeviceCatalogueResponse catalogueResponse = ResponseParser
                                    .parse(DeviceCatalogueResponse.class, (String) response.getBody());
                            // The full update runs only when the response parses and has at least
                            // one catalogue. An empty or missing list goes to the else branch,
                            // which leaves stored data untouched.
                            if (catalogueResponse != null && catalogueResponse.getCatalogues() != null
                                    && !catalogueResponse.getCatalogues().isEmpty()) {
                                HashMap<String, Object> props = new HashMap<>();
                                // The first catalogue in the response supplies the analytics name,
                                // both translation flags and, in the loop below, the subscription
                                // flag.
                                props.put(AnalyticsTracker.PROP_CATALOGUE_NAME, catalogueResponse.getCatalogues().get(0).getCatalogueName());
                                AnalyticsTracker.getInstance().track(AnalyticsTracker.EVENT_CATALOGUES_RECEIVED, props);
                                // Stored in PreferenceStore through the private setters near the
                                // end of the class.
                                setTranslationEnabled(catalogueResponse.getCatalogues().get(0).isTranslationEnabled());
                                setMeaningTranslationEnabled(
                                        catalogueResponse.getCatalogues().get(0).isMeaningEnabled());
                                Logger.log(Log.ERROR, "CatalogueController",
                                        "getCatalogues returned non-empty Catalogue!");
                                // Saving the server timestamp here is what makes later
                                // refreshCatalogues calls incremental. An empty result never
                                // updates it.
                                CatalogueSettings.getInstance().setCatalogueTimestamp(catalogueResponse.getTimeStamp());
                                CatalogueSettings.getInstance().setChatEnabled(catalogueResponse.getIsExpertChatEnabled());
                                
                                CatalogueSettings.getInstance().setChatEnabled(catalogueResponse.isUtterLiveChatEnabled());
                                // The live chat controller is started only when the response
                                // enables it.
                                if (catalogueResponse.isUtterLiveChatEnabled()) {
                                    LiveChatController.getInstance().start();
                                }

                                CatalogueSettings.getInstance().setNotificationsEnabled(catalogueResponse.isUtterNotificationsEnabled());
                                // The notifications flag is stored whether it is true or false,
                                // but registration runs only when it is true.
                                if(catalogueResponse.isUtterNotificationsEnabled()){
                                    // Registration is posted through UiHandler instead of being
                                    // called inline in this handler.
                                    new UiHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoginController.getInstance().registerNotifications();
                                        }
                                    });
                                }
                                
                                // A group config request is made after every successful catalogue
                                // response. Its 9175 handler also calls setChatEnabled, so a
                                // successful group config response overrides the chat flag set
                                // above.
                                getInstance().requestGroupConfig();
                                List<Catalogue> catalogues = catalogueResponse.getCatalogues();
                                // Catalogues are saved, then courses and other users' catalogues are
                                // cleared, before the loop below rebuilds user catalogues entry by
                                // entry.
                                CatalogueRepository.getInstance().saveCatalogues(catalogues);
                                CourseRepository.getInstance().clear();
                                clearUserCatalogues();

                                // For each catalogue, this pass fetches its topics and report and
                                // sets the auto-bot flag. Topic responses arrive later under 9177,
                                // one for each catalogue.
                                for (int i = 0; i < catalogues.size(); i++) {
                                    Catalogue catalogue = catalogues.get(i);
                                    UserCatalogue userCatalogue = UserCatalogueRepository.getInstance()
                                            .getUserCatalogue(catalogue.getCatalogueId());
                                    // Only the catalogue at index 0 sets the subscription flag.
                                    if (i == 0) {
                                        CatalogueSettings.getInstance().setCatalogueSubscription(catalogue.isCatalogueSubscription());
                                    }
                                    // Each of these calls sends its own request. With three
                                    // catalogues, three topic requests and three report fetches go
                                    // out in list order.
                                    fetchCatalogueTopics(catalogue.getCatalogueId());
                                    UserReportManager.getInstance().fetchReport(catalogue.getCatalogueId());

                                    // This flag is read and cleared in saveCatalogueTopics when
                                    // this catalogue's topics arrive, so the bot download happens
                                    // once per catalogue response with auto download enabled.
                                    if(catalogue.isAutoBotDownload()) {
                                        CatalogueRepository.getInstance().setBotsFetchListRequired(catalogue.getCatalogueId(), true);
                                        Logger.log(8, "CatalogueController", "Fetching bots to download list");

                                    }

                                    // A fresh record is saved when none exists, or when the
                                    // existing record has a nonzero lock value. A record with lock
                                    // value 0 is left as it is.
                                    if (userCatalogue == null) {
                                            UserCatalogueRepository.getInstance().saveUserCatalogue(new UserCatalogue(UserSession.getInstance().getUserName(),
                                                    catalogue.getCatalogueId(), catalogue.getIsCoupon()));
                                    } else {
                                        // Only a value of exactly 0 skips the save.
                                        if(userCatalogue.getIsCatalogueLocked() != 0){
                                            UserCatalogueRepository.getInstance().saveUserCatalogue(new UserCatalogue(UserSession.getInstance().getUserName(),
                                                    catalogue.getCatalogueId(), catalogue.getIsCoupon()));
                                        }
                                    }
                                }
                                List<Integer> categoryList = new ArrayList<>();
                                // Second pass over the same list. It saves each catalogue's
                                // categories, then each category's products, in list order.
                                for (int i = 0; i < catalogues.size(); i++) {
                                    Catalogue catalogue = catalogues.get(i);
                                    // Categories are saved under their catalogue id and products
                                    // under their category id, which is how getCategoryViewModels
                                    // and getProductViewModels later find them.
                                    CategoryRepository.getInstance().saveCategories(catalogue.getCategories(), catalogue.getCatalogueId());
                                    List<Category> categories = catalogue.getCategories();
                                    for (int j = 0; j < categories.size(); j++) {
                                        Category category = categories.get(j);
                                        categoryList.add(category.getCategoryId());
                                        ProductRepository.getInstance().saveProducts(category.getProducts(), category.getCategoryId());
                                    }
                                }
                                // These refreshes run only after the whole catalogue tree has been
                                // written, so they see the new categories and products.
                                PlanManager.getInstance().refresh();
                                ChapterRepository.getInstance().refresh();
                                TrendRepository.getInstance().refresh();
                                ProgressController.getInstance().refresh();
                                // Event 153 is posted on both success and an empty result. On
                                // success its payload is the first catalogue id; on an empty
                                // result it is null, which is how listeners can tell the two
                                // apart.
                                NotificationHelper.post(8, 153,
                                        catalogues.get(0).getCatalogueId());
                                // Remote config is refreshed after the catalogue outcome is
                                // posted, on both the success path and the empty path.
                                RemoteConfig.getInstance().refresh();
                            } else {

                                // Outside tutor mode and when the first tutor group is not 26, retry with group 26.
                                ArrayList<Catalogue> catalogues = getCatalogues();
                                // The retry happens only for 9149, outside tutor mode, when the first stored
                                // tutor group id is not 26 and nothing is stored locally. Its
                                // break skips the empty-result UI notification below, so the UI
                                // hears back when the retry's 9158 response arrives, which retries no more.
                                if ((eventType == 9149 && !UtterApp.isTutorMode && getTutorGroupId(0) != 26) && (catalogues == null || catalogues.isEmpty())) {
                                    // With nothing stored locally and a tutor group other than 26,
                                    // the request is repeated for group 26.
                                    Logger.log(Log.ERROR, "CatalogueController", "No Catalogues for the 0th group of Tutor! Getting one for the HARD CODED IN group : groupId 26");
                                    // This may return without sending anything, in tutor mode or
                                    // without a user name. The break below still skips the empty
                                    // notification, so no 153 event is posted for this response.
                                    requestCataloguesForUsername();
                                    break;
                                }

                                // Reached for 9158, in tutor mode, when the tutor group is 26, or
                                // when catalogues are already stored. Stored data and the
                                // timestamp stay unchanged.
                                Logger.log(Log.ERROR, "CatalogueController", "getCatalogues returned empty Catalogue!");
                                // A null payload marks the empty result for listeners of 153.
                                NotificationHelper.post(8, 153, null);
                                RemoteConfig.getInstance().refresh();
                            }
                        }
                        break;
                    // Status 1 is reported like a non-200 completion, through event 154 with a
                    // null payload.
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Failed to get Catalogues ");
                        NotificationHelper.post(8, 154, null);
                        break;
                    default:
                        break;
                }
                return 1;
            }
            // Unlock responses. Success posts 168 with the parsed body; every failure posts 169.
            case 9155: {
                ApiResponse response = (ApiResponse) data;

                switch (response.getStatus()) {
                    case 0:
                        switch (response.getResponseCode()) {
                            // Plans are refreshed before 168 is posted, so listeners that react to
                            // the unlock read the updated plan state.
                            case HttpURLConnection.HTTP_OK:
                                Logger.log(Log.INFO, "CatalogueController", "Course Unlocked");
                                UnlockCourseResponse unlockCatalogueResponse = ResponseParser
                                        .parse(UnlockCourseResponse.class, (String) response.getBody());
                                // The parsed response is passed on as the event payload and may be
                                // null if parsing fails.
                                PlanManager.getInstance().refresh();
                                NotificationHelper.post(8, 168, unlockCatalogueResponse);
                                break;
                            // 400 and 401 are handled like the default case, apart from their log
                            // text.
                            case HttpURLConnection.HTTP_BAD_REQUEST:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Bad request");
                                NotificationHelper.post(8, 169, null);
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Unauthorized");
                                NotificationHelper.post(8, 169, null);
                                break;
                            // 403 is the only failure whose 169 event carries a payload.
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                Logger.log(Log.ERROR, "CatalogueController", "Unlock Catalogue: Forbidden ");
                                // The 403 body must be a plain integer string. Integer.parseInt
                                // throws NumberFormatException for anything else, and so does an
                                // empty body.
                                NotificationHelper.post(8, 169,
                                                Integer.parseInt(response.getBody().toString()));
                                break;
                            default:
                                Logger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                                NotificationHelper.post(8, 169, null);
                                break;
                        }
                        break;
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Failed to Unlock Catalogue");
                        NotificationHelper.post(8, 169, null);
                        break;
                    default:
                        break;
                }
                return 1;
            }
            // Group config responses, requested by requestGroupConfig after each successful
            // catalogue response.
            case 9175: {
                ApiResponse response = (ApiResponse) data;
                // The body is read before the status is checked, but it is used only on the 200
                // path.
                Object responseMessage = response.getBody();

                switch (response.getStatus()) {
                    case 0:
                        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Logger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                        } else {
                            // The parsed result is used without a null check.
                            GroupConfigResponse groupConfigResponse = JsonMapper
                                    .fromJson((String) responseMessage, GroupConfigResponse.class);
                            // Stored as an int under IS_PROFILE_UPDATE_MANDATORY. Other code reads
                            // it from PreferenceStore.
                            PreferenceStore.getInstance().putInt("IS_PROFILE_UPDATE_MANDATORY",
                                    groupConfigResponse.getIsProfileMandatory());
                            // Overrides the chat flag written by the catalogue handler, because
                            // this response is requested after that write.
                            CatalogueSettings.getInstance().setChatEnabled(groupConfigResponse.getIsExpertChatEnabled());
                        }
                        break;
                    case 1:
                        Logger.log(Log.INFO, "CatalogueController", "Get Group Config failed");
                        break;
                    default:
                        break;
                }
                return 1;
            }
        }
        // Any code not listed above returns 3 without touching the data.
        return 3;
    }

    /**
     * Runs in SaveCatalogueTopicsTask.doInBackground. Each TrendCategory becomes a Chapter keyed
     * by its chapter id and owning product id, and each trend is saved under that chapter. The
     * method returns false when there is nothing to save, and true otherwise, whether or not bots
     * were downloaded.
     */
    private boolean saveCatalogueTopics(ApiResponse response) {

        // Collects bot file names from every chapter in this one response. Duplicates are kept.
        ArrayList<String> botList = new ArrayList<>();

        CatalogueTopicsResponse catalogueTopicsResponse = JsonMapper.fromJson(response.getBody().toString(),
                CatalogueTopicsResponse.class);

        // Returns false for an unparsable body, a missing chapter list or an empty one, writing
        // nothing and leaving the auto-bot flag set.
        if (catalogueTopicsResponse == null || catalogueTopicsResponse.getProductChapterList() == null
                || catalogueTopicsResponse.getProductChapterList().isEmpty()) {
            Logger.log(Log.ERROR, "CatalogueController",
                    "eventNotify catalogueTopicsResponse null ");
            return false;
        }

        // Each product's chapters are saved in list order, each followed by its trends.
        for (ProductChapter productChapter : catalogueTopicsResponse.getProductChapterList()) {
            List<TrendCategory> trendCategoryList = productChapter.getChapters();
            for (int j = 0; j < trendCategoryList.size(); j++) {
                TrendCategory trendCategory = trendCategoryList.get(j);
                // The sort key is copied from the server so that stored chapters keep the server
                // order.
                Chapter chapter = new Chapter(
                        trendCategory.getChapterId(),
                        productChapter.getProductId(),
                        trendCategory.getChapterName(),
                        trendCategory.getSortKey());
                ChapterRepository.getInstance().saveChapter(chapter);
                ArrayList<Trend> trendList = trendCategory.getTrends();
                // A chapter with a null trend list is still saved, just with no trends.
                if (trendList != null) {
                    for (Trend trend : trendList) {
                        TrendRepository.getInstance().saveTrend(chapter.getChapterId(), trend);
                        String botFileName = trend.getBotFileName();
                        // Only non-empty file names go into the download list.
                        if(StringUtils.isNotEmpty(botFileName)){
                            botList.add(botFileName);
                        }
                    }
                }
            }
        }

        // The auto-bot flag was set for this catalogue id by the catalogue handler, and the lookup
        // reads it from the repository.
        Catalogue catalogue = CatalogueController.getInstance().getCatalogue(catalogueTopicsResponse.getCatalogueId());

        // The download runs only when the flag is set and the catalogue is known locally.
        if(catalogue != null && catalogue.isBotsFetchListRequired()){

            // Starts even if botList is empty, and the flag is still cleared afterwards.
            BotDownloadController.getInstance().downloadAll(botList);
            // Clearing the flag after starting the download means later topic responses for this
            // catalogue will not download again until a catalogue response sets the flag.
            CatalogueRepository.getInstance().setBotsFetchListRequired(catalogue.getCatalogueId(), false);

            Logger.log(8, "CatalogueController", "Bots List downloaded for catalogueId " +
                    catalogue.getCatalogueId() + " , Download starting");
            // Tracked once for each catalogue whose bots were queued.
            AnalyticsTracker.getInstance().track(AnalyticsTracker.ENGLISH_DOWNLOAD_BOTS, null);

        }

        return true;
    }

    /**
     * Writes three preference ints, so the selection survives process restarts. The three keys are
     * written one after another, not as a single write.
     */
    public void setCurrentSelection(int productId, int categoryId, int catalogueId) {
        setCurrentProductId(productId);
        setCurrentCategoryId(categoryId);
        setCurrentCatalogueId(catalogueId);
    }

    /**
     * -1 is the same default the getters return, so a cleared selection reads exactly like one
     * that was never set.
     */
    public void clearCurrentSelection() {
        setCurrentCatalogueId(-1);
        setCurrentCategoryId(-1);
        setCurrentProductId(-1);
    }

    /**
     * Returns -1 when no catalogue has been selected or the selection was cleared.
     */
    public int getCurrentCatalogueId() {
        return PreferenceStore.getInstance().getInt("CURRENT_CATALOGUE_ID", -1);
    }

    public int getCurrentCategoryId() {
        return PreferenceStore.getInstance().getInt("CURRENT_CATEGORY_ID", -1);
    }

    public int getCurrentProductId() {
        return PreferenceStore.getInstance().getInt("CURRENT_PRODUCT_ID", -1);
    }

    /**
     * Any int is stored as given; nothing checks that the id exists.
     */
    public void setCurrentCatalogueId(int catalogueId) {
        PreferenceStore.getInstance().putInt("CURRENT_CATALOGUE_ID", catalogueId);
    }

    public void setCurrentCategoryId(int categoryId) {
        PreferenceStore.getInstance().putInt("CURRENT_CATEGORY_ID", categoryId);
    }

    public void setCurrentProductId(int productId) {
        PreferenceStore.getInstance().putInt("CURRENT_PRODUCT_ID", productId);
    }

    /**
     * Same repository lookup that getProductViewModels wraps.
     */
    public ArrayList<Product> getProductsByCategory(int categoryId) {
        return ProductRepository.getInstance().getProductsByCategory(categoryId);
    }

    public ArrayList<Trend> getTrendsByChapterId(int chapterId) {
        return TrendRepository.getInstance().getTrendsByChapter(chapterId);
    }

    public ArrayList<Trend> getTrendsByProductId(int productId) {
        return TrendRepository.getInstance().getTrendsByProduct(productId);
    }

    public int getTrendCount(int productId) {
        return TrendRepository.getInstance().getTrendCount(productId);
    }

    public Trend getTrend(int trendId) {
        return TrendRepository.getInstance().getTrend(trendId);
    }

    public Category getCategory(int categoryId) {
        return CategoryRepository.getInstance().getCategory(categoryId);
    }

    /**
     * Called in the catalogue handler after the catalogues are saved and before the user records
     * are rebuilt.
     */
    public void clearUserCatalogues() {
        UserCatalogueRepository.getInstance().clear();
    }

    public Catalogue getCatalogue(int catalogueId) {
        return CatalogueRepository.getInstance().getCatalogue(catalogueId);
    }

    /**
     * Plain pass-through; the count comes entirely from ProgressRepository.
     */
    public int getTotalProgressCount() {
        return ProgressRepository.getInstance().getTotalProgressCount();
    }

    public int getProgressCount(int catalogueId, int categoryId, int productId) {
        return ProgressRepository.getInstance().getProgressCount(catalogueId, categoryId, productId);
    }

    public UserProductProgress getProductProgress(int catalogueId, int categoryId, int productId) {
        return ProgressRepository.getInstance().getProductProgress(catalogueId, categoryId, productId);
    }

    /**
     * Builds one to three items: if the plan is not unlocked, one HSW item; if it is unlocked, an
     * optional SFS item and an optional PAYMENT item. A PROMO_CODE item always comes last. For
     * example, unlocked, no expert bots, not premium, one plan gives SFS, PAYMENT, PROMO_CODE.
     */
    public ArrayList<SecondWalkthroughItem> getSecondWalkthroughItems(Context context) {
        ArrayList<SecondWalkthroughItem> secondWalkthroughItems = new ArrayList<>();
        // decide whether to add an item for the How Sling Works page
        if (PlanManager.getInstance().isUnlocked()) {
            // add a Start Your First Session item if not done yet
            if (!ExpertBotRepository.getInstance().hasExpertBots(UserSession.getInstance().getUserName(), -1)) {
                // The SFS item uses the same label for its first two arguments and an empty third
                // argument.
                secondWalkthroughItems.add(new SecondWalkthroughItem(
                        context.getString(R.string.lbl_start_your_first_session),
                        context.getString(R.string.lbl_start_your_first_session),
                        "",
                        R.drawable.walkthrough_hsw,
                        "SFS"));
            }
            // Add the Upgrade to Premium page unless the user is already premium
            if (!PlanManager.getInstance().isPremium()) {
                // The catalogue list is never null here, but it can be empty, in which case no
                // PAYMENT item is added.
                ArrayList<Catalogue> catalogues = CatalogueController.getInstance().getCatalogues();
                if (catalogues != null && !catalogues.isEmpty()) {
                    // With no plans stored, no upgrade item is added even for a user who is not
                    // premium.
                    ArrayList<Plan> planList = PlanRepository.getInstance().getAllPlans();
                    if (planList != null && !planList.isEmpty()) {
                        // Exactly one plan produces a plan-specific item. If its description is
                        // empty, the unlock label is used instead.
                        if (planList.size() == 1) {
                            SecondWalkthroughItem secondWalkthroughItem;
                            if (!StringUtils.isEmpty(planList.get(0).getPlanDescription())) {
                                secondWalkthroughItem = new SecondWalkthroughItem(
                                        planList.get(0).getPlanDescription(),
                                        context.getString(R.string.lbl_catalogue_unlock),
                                        "",
                                        R.drawable.walkthrough_upgrade_dark,
                                        "PAYMENT");
                            } else {
                                secondWalkthroughItem = new SecondWalkthroughItem(
                                        context.getString(R.string.lbl_catalogue_unlock),
                                        context.getString(R.string.lbl_catalogue_unlock),
                                        "",
                                        R.drawable.walkthrough_upgrade_dark,
                                        "PAYMENT");
                            }
                            // Offer text is set only in the single-plan case, and only when it is
                            // not empty.
                            if (StringUtils.isNotEmpty(planList.get(0).getOffer())) {
                                secondWalkthroughItem.setOfferText(planList.get(0).getOffer());
                            }
                            secondWalkthroughItems.add(secondWalkthroughItem);
                        } else {
                            // Two or more plans produce one generic upgrade item, with no offer
                            // text.
                            secondWalkthroughItems.add(new SecondWalkthroughItem(
                                    context.getString(R.string.lbl_upgrade_to_premium_sentence_case),
                                    context.getString(R.string.lbl_upgrade_to_premium_sentence_case),
                                    "",
                                    R.drawable.walkthrough_upgrade_dark,
                                    "PAYMENT"));
                        }

                    }
                }
            }
        } else {
            // A plan that is not unlocked shows only the HSW item before the promo item, with no
            // SFS or PAYMENT item.
            secondWalkthroughItems.add(new SecondWalkthroughItem(
                    context.getString(R.string.lbl_how_sling_works_2),
                    context.getString(R.string.lbl_how_sling_works),
                    "",
                    R.drawable.walkthrough_hsw,
                    "HSW"));
        }

        // Add promo code page always.
        secondWalkthroughItems.add(new SecondWalkthroughItem(
                context.getString(R.string.second_walkthrough_message_2),
                context.getString(R.string.lbl_enter_code),
                "",
                R.drawable.walkthrough_promocode,
                "PROMO_CODE"));

        // The order in the list is the order in which the items were added.
        return secondWalkthroughItems;
    }

    /**
     * An inner class that is not static, so it can call the controller's private
     * saveCatalogueTopics. It only logs the boolean result and posts no event.
     */
    private class SaveCatalogueTopicsTask extends AsyncTask<ApiResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(ApiResponse... params) {
            // Runs off the thread that called execute.
            return saveTopics(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            logResult(result);
        }

        protected Boolean saveTopics(ApiResponse... params) {
            // Only the first parameter is used, and onEvent always passes exactly one response.
            return saveCatalogueTopics(params[0]);
        }

        /**
         * Runs on completion with the result from saveCatalogueTopics.
         */
        protected void logResult(Boolean result) {
            Logger.log(Log.DEBUG, "CatalogueController", "SaveCatalogueTopicsTask " + result);
        }
    }

    /**
     * Returns the first stored catalogue in repository order, or null when there are none.
     * getUnlockExpertBotCount depends on this value.
     */
    public Catalogue getFirstCatalogue(){
        ArrayList<Catalogue> catalogues = CatalogueController.getInstance().
                getCatalogues();
        Catalogue catalogue = null;

        // getCatalogues never returns null, so isEmpty is safe to call here.
        if(!catalogues.isEmpty()){
            catalogue = catalogues.get(0);
        }
        return catalogue;
    }

    /**
     * True once the user's expert bot count reaches the unlock count. With an unlock count of 3, a
     * count of 2 returns false and a count of 3 returns true. With no catalogue the limit is 1, so
     * a single bot is enough.
     */
    public boolean hasExpertBotsAvailable() {
        int expertBotsAvailable = ExpertBotRepository.getInstance().getExpertBotCount(UserSession.getInstance().getUserName(), -1);
        int maxFreeExpertBots = getUnlockExpertBotCount();
        // The comparison is inclusive, so being exactly at the limit counts.
        return expertBotsAvailable >= maxFreeExpertBots;
    }

    /**
     * Written from the first catalogue in each successful catalogue response; other code reads the
     * preference key.
     */
    private void setTranslationEnabled(boolean isTranslationEnabled) {
        PreferenceStore.getInstance().putBoolean("IS_TRANSLATION_ENABLED", isTranslationEnabled);
    }

    private void setMeaningTranslationEnabled(boolean isMeaningTranslationEnabled) {
        PreferenceStore.getInstance().putBoolean("IS_MEANING_TRANSLATION_ENABLED", isMeaningTranslationEnabled);
    }

    /**
     * Sends userName and appId to the group config endpoint. The response is handled under 9175,
     * which can override the chat flag.
     */
    public void requestGroupConfig() {
        String username = UserSession.getInstance().getUserName();
        // appId is turned into a string through concatenation before it is added to the map.
        HashMap params = new HashMap();
        params.put("userName", username);
        params.put("appId", "" + AppUtils.getAppId());

        // No request is sent for an empty user name, even though the map has already been built.
        if (StringUtils.isEmpty(username)) {
            return;
        }
        HashMap<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        // Unlike the catalogue requests, this call passes two trailing flags.
        ApiClient.request(ApiEndpoints.Endpoint.POST_GROUP_CONFIG.getUrl(), params, headers, 9175,
                false, false);
    }

    /**
     * Falls back to 1 only when there is no catalogue. Otherwise the first catalogue's value is
     * used as it is, including 0.
     */
    public int getUnlockExpertBotCount(){

        // The fallback limit used by hasExpertBotsAvailable.
        int maxFreeExpertBots = 1;
        Catalogue catalogue = getFirstCatalogue();
        if(catalogue != null){
            // The value comes from the catalogue data saved by the catalogue handler.
            maxFreeExpertBots  = catalogue.getUnlockExpertBotCount();
        }

        return maxFreeExpertBots;
    }

    /**
     * An empty string means no link is stored.
     */
    public String getBranchDeepLink() {
        return PreferenceStore.getInstance().getString("BRANCH_UTTER_DEEP_LINK", "");
    }

    /**
     * Clears by writing an empty string, so a read after clearing matches a read when nothing was
     * ever stored.
     */
    public void clearBranchDeepLink() {
        PreferenceStore.getInstance().putString("BRANCH_UTTER_DEEP_LINK", "");
    }

    /**
     * Remote config flags altogether
     * @return catalogueWebItem, or null if absent or disabled for the current group
     */
    private CatalogueWebItem getCatalogueWebItem() {
        // An empty or missing remote config value returns null without parsing. A value that
        // parses to null also returns null.
        String catalogueWebItemStr = RemoteConfig.getInstance().getString("catalogue_web_item");
        if (StringUtils.isNotEmpty(catalogueWebItemStr)) {
            CatalogueWebItem catalogueWebItem = JsonMapper.fromJson(catalogueWebItemStr,
                                                                                   CatalogueWebItem.class);
            if (catalogueWebItem != null) {
                // GROUP_ID defaults to -1, and isEnabled decides what that value means. Both
                // public getters depend on this check.
                int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
                // A disabled item hides both the catalogue placement and the nav menu placement.
                if (!catalogueWebItem.isEnabled(groupId)) {
                    return null;
                }
                return catalogueWebItem;
            }
        }
        return null;
    }

    /**
     * Remote config flags Independent
     * @return isCatalogueWebItemVisitedOnce
     */
    private boolean isCatalogueWebItemVisitedOnce() {
        // The key combines the user name and GROUP_ID, so each user and group pair has its own
        // flag. For user u1 in group 5 the key ends in "_u1_5".
        int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
        // Must match the key built in setCatalogueWebItemVisitedOnce exactly, or the stored flag
        // would never be found.
        String key = "IS_CATALOGUE_WEB_ITEM_VISITED_ONCE_" + UserSession.getInstance().getUserName() + "_" + groupId;
        return PreferenceStore.getInstance().getBoolean(key, false);
    }

    /**
     * Remote config flags Independent
     */
    public void setCatalogueWebItemVisitedOnce(boolean isVisitedOnce) {
        // Builds the same key as isCatalogueWebItemVisitedOnce, so changing the format in only one
        // place would lose the stored visits.
        int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
        String key = "IS_CATALOGUE_WEB_ITEM_VISITED_ONCE_" + UserSession.getInstance().getUserName() + "_" + groupId;
        PreferenceStore.getInstance().putBoolean(key, isVisitedOnce);
    }

    /**
     * Remote config flags Independent
     */
    public long getLastCatalogueWebItemOpenedTs() {
        // Returns -1L when this user and group has never stored a value.
        int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
        String key = "LAST_CATALOGUE_WEB_ITEM_OPENED_TS_" + UserSession.getInstance().getUserName() + "_" + groupId;
        // Uses the same user-and-group key scheme as the visited flag, with its own prefix.
        return PreferenceStore.getInstance().getLong(key, -1L);
    }

    /**
     * Remote config flags Independent
     */
    public void setLastCatalogueWebItemOpenedTs(long ts) {
        // Stores whatever value is passed in; this class does not compute it.
        int groupId = PreferenceStore.getInstance().getInt("GROUP_ID", -1);
        String key = "LAST_CATALOGUE_WEB_ITEM_OPENED_TS_" + UserSession.getInstance().getUserName() + "_" + groupId;
        PreferenceStore.getInstance().putLong(key, ts);
    }

    /**
     * Remote config flags dependent
     */
    public CatalogueWebItem getCatalogueWebItemForCatalogue() {
        // An item shown only once stops appearing in the catalogue after its first visit. Other
        // enabled items are returned every time.
        CatalogueWebItem catalogueWebItem = getCatalogueWebItem();
        if (catalogueWebItem != null) {
            // The visited flag matters only when the item is limited to one showing.
            if (catalogueWebItem.isToBeShownOnlyOnceInCatalogue()) {
                return isCatalogueWebItemVisitedOnce() ? null : catalogueWebItem;
            }
            return catalogueWebItem;
        }
        return null;
    }

    /**
     * Remote config flags dependent
     * @return the web item for the nav menu once it has been visited, else null
     */
    public CatalogueWebItem getNavMenuCatalogueWebItem() {
        // Returns the item only after it has been visited and only when nav menu use is enabled.
        // For an item with both flags, the catalogue shows it before the first visit and the nav
        // menu shows it afterwards.
        CatalogueWebItem catalogueWebItem = getCatalogueWebItem();
        if (catalogueWebItem != null && catalogueWebItem.isToBeShownInNavMenuAfterFirstUse()
                && isCatalogueWebItemVisitedOnce()) {
            return catalogueWebItem;
        }
        return null;
    }

    /**
     * Only opens the URL; it records neither the visit nor the timestamp. Those change only
     * through setCatalogueWebItemVisitedOnce and setLastCatalogueWebItemOpenedTs.
     */
    public void openCatalogueWebItem(Context context, CatalogueWebItem catalogueWebItem) {
        // The item is dereferenced directly, so it must not be null. The getters above can return
        // null.
        ToastUtils.openUrl(context, catalogueWebItem.getWebPageUrl());

    }
}
