/*
 * Tests the catalogue activity, its CatalogueFragment and the reports screen against one
 * BackendServer started for the whole class. Before each test the database is opened, the base URL
 * and group preferences are removed and learner1 is signed in; tests then switch user, group or
 * country as they need and start a sync through CatalogueController. They await the sync's effect
 * on controller state, the database or the RecyclerView, and inject plan and progress events with
 * NotificationHelper.post or listen on the EventBus. texts flattens a view tree into its visible
 * strings in traversal order, and most screen assertions compare those lists. The h2000dp
 * qualifier gives a tall window, so more rows of the list are laid out and reachable by texts.
 */
package com.dordavia.sling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.sling.Waits;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.CatalogueSettings;
import com.dordavia.sling.livechat.CourseRepository;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.livechat.UserReportManager;
import com.dordavia.sling.util.PreferenceStore;
import com.helpshift.campaigns.Campaigns;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The catalogue screen and its reports, synced with the backend stand-in (user learner1's data). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScrCatalogueTest {

    /**
     * Set by open or by the sign-in test that builds the activity itself; close destroys it.
     */
    private ActivityController<ScrCatalogue> controller;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        OwnDatabase.open();
        // Both keys are removed so each test starts from the default server address and group, and
        // a base URL a test points at an unreachable port does not reach the next test.
        PreferenceStore.getInstance().remove("BASE_URL");
        PreferenceStore.getInstance().remove("GROUP_ID");
        // learner1 is the default user; tests needing another overwrite this key.
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "learner1");
    }

    /** A screen left open would go on hearing the bus in the tests after. */
    @After
    public void close() {
        // controller stays null in tests that only sync and never open the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    private ScrCatalogue open() {
        controller = Robolectric.buildActivity(ScrCatalogue.class).setup();
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        Waits.until(done, Duration.ZERO);
    }

    /** The texts a view shows, in order. */
    private static List<String> texts(View view, List<String> into) {
        // Only TextViews that are shown and non-empty are added, in pre-order: a view before its
        // children and children in index order. Hidden groups are still walked, but their children
        // are not shown, so they add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void aRefreshFillsTheDatabaseAndTheScreenAndAFailureKeepsThem() throws Exception {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "learner2");
        // A pending campaign message is what makes the bell badge shown, asserted below.
        Campaigns.addMessage("welcome");
        ScrCatalogue activity = open();
        CatalogueFragment fragment = (CatalogueFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.flContainer);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srlCatalogue);
        View list = activity.findViewById(R.id.rvCatalogue);
        assertTrue(activity.findViewById(R.id.ivCampaignBellBadge).isShown());

        // onRefresh disables the SwipeRefreshLayout until the sync ends, so its being enabled
        // again marks the end.
        fragment.onRefresh();
        assertFalse(refresh.isEnabled());
        await(() -> refresh.isEnabled() && list.isShown());
        // learner2's sync leaves two catalogues in the controller.
        assertEquals(2, CatalogueController.getInstance().getCatalogues().size());
        String shown = "[Start your first session, Start your first session, Have a promo code? Use it to unlock"
                + " your course., Enter code, Interview English, Basics, Greetings, Introductions]";
        // The whole expected list, in traversal order, pins both which rows show and their order.
        assertEquals(shown, texts(list, new ArrayList<>()).toString());

        // Port 1 on localhost accepts no connection, so this refresh fails; the texts and
        // catalogue count that follow must match those from before it.
        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:1/");
        fragment.onRefresh();
        await(refresh::isEnabled);
        assertEquals(shown, texts(list, new ArrayList<>()).toString());
        assertEquals(2, CatalogueController.getInstance().getCatalogues().size());

        // With a plan to buy, the walkthrough offers it, and its page opens the plans.
        NotificationHelper.post(3, PlanManager.REQUEST_GET_PLAN, new ApiResponse(0, 200,
                "{\"plans\":[{\"planId\":7,\"planDescription\":\"Gold\"}]}", PlanManager.REQUEST_GET_PLAN));
        // findViewsWithText appends to gold, so the wait repeats the search until the plan's row
        // has been drawn and at least one view with "Gold" is found.
        ArrayList<View> gold = new ArrayList<>();
        await(() -> {
            list.findViewsWithText(gold, "Gold", View.FIND_VIEWS_WITH_TEXT);
            return !gold.isEmpty();
        });
        ((View) gold.get(0).getParent()).performClick();
        // The click goes to the parent of the matched text, since that is the row that opens
        // ScrMyPlan.
        assertEquals(ScrMyPlan.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The inbox menu item opens the support page URL in an outside activity, so only the start
        // of its data is checked.
        shadowOf(activity).clickMenuItem(R.id.menu_helpshift_inbox);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith(activity.getString(R.string.support_page_url)));
    }

    @Test
    public void theWebItemStaysFirstWhenTheWalkthroughRowGoesAndTheCoursesRowIsPatched() throws Exception {
        // Group 26 sees the config's web item; with an expert bot taken, the walkthrough offers the plans.
        PreferenceStore.getInstance().putInt("GROUP_ID", 26);
        // Country IN, together with group 26, gives plan 3 and the config's web item awaited
        // below.
        PreferenceStore.getInstance().putString("USER_COUNTRY", "IN");
        CatalogueController.getInstance().refreshCatalogues();
        PlanManager.getInstance().refresh(true, true);
        // Waits until the trend for topic 1001, plan 3 and the web item are all loaded before the
        // screen opens.
        await(() -> CatalogueController.getInstance().getTrend(1001) != null && PlanManager.getInstance().getPlanById(3) != null
                && CatalogueController.getInstance().getCatalogueWebItemForCatalogue() != null);
        // A user_bot_script row for learner1 and topic 1001 is written straight into the database.
        MasterDatabase.getInstance().getDatabase().execSQL("INSERT INTO user_bot_script (userName, topicId) VALUES (?, ?)",
                new Object[] {"learner1", 1001});
        ScrCatalogue activity = open();
        RecyclerView list = activity.findViewById(R.id.rvCatalogue);
        await(list::isShown);
        assertTrue(texts(list, new ArrayList<>()).containsAll(List.of("Practise speaking online", "Upgrade to premium")));

        controller.pause();
        // Deleting every plan row while the screen is paused leaves no plan to offer on resume.
        MasterDatabase.getInstance().delete("plan", null, null);
        // A current group of -1 tells the screen no course was opened while it was paused.
        CatalogueController.getInstance().setCurrentGroupId(-1); // no course opened meanwhile
        controller.resume();
        // Runs the work of the resume so the rebuilt list is laid out before texts reads it.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list, new ArrayList<>());
        // The list is the assertion's message, so a failure shows what was on screen.
        assertTrue(shown.toString(), shown.contains("Practise speaking online") && !shown.contains("Upgrade to premium"));

        // A progress sync, then a resume after a course was worked on, patch the active courses row in place.
        NotificationHelper.post(6, 235, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Equal to the list from before the event, so the progress sync changed no visible text.
        assertEquals(shown, texts(list, new ArrayList<>()));
        controller.pause();
        // Group 112 stands for the course worked on while the screen was paused.
        CatalogueController.getInstance().setCurrentGroupId(112);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, texts(list, new ArrayList<>()));
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.llRowItems)).getChildAt(0).performClick();
        // The web item is still the first entry of the first row, and clicking it opens the
        // config's web page.
        assertEquals("http://localhost:8089/web/practise-online", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theReportsScreenShowsTheReportsUnderTheirHeadings() throws Exception {
        CatalogueController.getInstance().refreshCatalogues();
        // Four reports for learner1 and the trend for topic 2001 must both be loaded before the
        // screen opens.
        await(() -> UserReportManager.getInstance().getUserReportsMap().size() == 4
                && CatalogueController.getInstance().getTrend(2001) != null);
        ScrCatalogue activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_reports);
        shadowOf(Looper.getMainLooper()).idle();
        String reports = "[Improvement needed, Tell me about yourself, 0.0/10, Goodbye, 5.0/10,"
                + " Proficient, Good morning, 8.0/10, My name is, 7.5/10]";
        // Each heading comes before its reports, each report name followed by its score out of
        // ten.
        assertEquals(reports, texts(activity.findViewById(R.id.rvScoreList), new ArrayList<>()).toString());

        // Picked again, then Back: the first reports screen, built again, shows each report once.
        shadowOf(activity).clickMenuItem(R.id.menu_reports);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Same list as the first time, so building the first screen again did not add its reports
        // a second time.
        assertEquals(reports, texts(activity.findViewById(R.id.rvScoreList), new ArrayList<>()).toString());
    }

    @Test
    public void backFromTheReportsShowsTheCatalogueOpenedFromTheSignIn() throws Exception {
        CatalogueController.getInstance().refreshCatalogues();
        await(() -> CatalogueController.getInstance().getTrend(2001) != null);
        controller = Robolectric.buildActivity(ScrCatalogue.class,
                new Intent().putExtra("EXTRA_ARRIVING_FROM_LOGIN", true)).setup();
        ScrCatalogue activity = controller.get();
        // Plans are refreshed after the screen is built, so their arrival reaches an open screen.
        PlanManager.getInstance().refresh();
        await(() -> activity.findViewById(R.id.rvCatalogue).isShown());
        shadowOf(activity).clickMenuItem(R.id.menu_reports);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // Back from the reports must bring the catalogue list into view again.
        await(() -> activity.findViewById(R.id.rvCatalogue).isShown());
    }

    @Test
    public void aUserWithProgressSeesTheActiveCoursesAfterTheSync() throws Exception {
        CatalogueController.getInstance().refreshCatalogues();
        // Waits until the sync has stored two progress entries for learner1.
        await(() -> CatalogueController.getInstance().getTotalProgressCount() == 2);
        View list = open().findViewById(R.id.rvCatalogue);
        await(list::isShown);
        // texts is run once for the failure message and once for the check; both read the same
        // screen.
        assertTrue(texts(list, new ArrayList<>()).toString(),
                texts(list, new ArrayList<>()).containsAll(List.of("Continue learning", "Introductions", "1 topics done")));
    }

    @Test
    public void aProgressSyncRefreshesTheActiveCoursesRowHeadingTheList() throws Exception {
        // With an expert bot taken and no plan to buy, the walkthrough row is left out.
        PreferenceStore.getInstance().remove("USER_COUNTRY");
        // Without a country the sync stores no plan to buy.
        CatalogueController.getInstance().refreshCatalogues();
        await(() -> CatalogueController.getInstance().getTotalProgressCount() == 2);
        MasterDatabase.getInstance().getDatabase().execSQL("INSERT INTO user_bot_script (userName, topicId) VALUES (?, ?)",
                new Object[] {"learner1", 1001});
        View list = open().findViewById(R.id.rvCatalogue);
        await(list::isShown);
        // Raising every progress row by one, straight in the database, stands for the progress the
        // sync would bring.
        MasterDatabase.getInstance().getDatabase().execSQL("UPDATE user_product_progress SET progress = progress + 1");
        CourseRepository.getInstance().clear();
        NotificationHelper.post(6, 235, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list, new ArrayList<>());
        // The active courses row must still lead the list and show the raised count, one topic
        // more than the sync stored.
        assertTrue(shown.toString(), shown.get(0).equals("Continue learning") && shown.contains("2 topics done"));
    }

    @Test
    public void theConfigOfEachUsersGroupDecidesTheExpertChat() throws Exception {
        // Two users in different groups, each group's config deciding whether chat is enabled.
        assertTrue(chatEnabledAfterASync("learner1"));
        assertFalse(chatEnabledAfterASync("learner5"));
    }

    private static boolean chatEnabledAfterASync(String user) throws Exception {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", user);
        // After removal the key reads back as -1, so the wait below ends only once this sync has
        // stored the value again.
        PreferenceStore.getInstance().remove("IS_PROFILE_UPDATE_MANDATORY");
        // The returned chat flag is read after the wait, from the settings that sync wrote.
        CatalogueController.getInstance().requestCatalogueUpdate(true);
        await(() -> PreferenceStore.getInstance().getInt("IS_PROFILE_UPDATE_MANDATORY", -1) != -1);
        return CatalogueSettings.getInstance().isChatEnabled();
    }

    @Test
    public void aUserInNoGroupGetsTheCataloguesOfGroup26AndNoReports() throws Exception {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "learner2");
        CatalogueController.getInstance().refreshCatalogues();
        await(() -> CatalogueController.getInstance().getTrend(2001) != null);
        ScrCatalogue activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_reports);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvScoreList)).getAdapter().getItemCount());
    }

    @Test
    public void noNewCataloguesForTheUserNorForGroup26EndTheSyncWithNone() throws Exception {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "learner2");
        // With no stored tutor groups and a catalogue timestamp of Long.MAX_VALUE, no catalogue
        // from the server is newer than the one held.
        PreferenceStore.getInstance().remove("TUTOR_GROUPS_LIST");
        CatalogueSettings.getInstance().setCatalogueTimestamp(Long.MAX_VALUE);
        boolean[] none = new boolean[1];
        EventListener listener = (event, data) -> {
            // The flag is set once event 153 arrives with null data; |= keeps it set even if other
            // events follow.
            none[0] |= event == 153 && data == null;
            return 3;
        };
        EventBus.getInstance().forEvent(8).register(listener, 1);
        CatalogueController.getInstance().refreshCatalogues();
        try {
            await(() -> none[0]);
        } finally {
            // Unregistered in finally, so the listener does not go on hearing the bus in later
            // tests even when the wait fails.
            EventBus.getInstance().forEvent(8).unregister(listener);
        }
    }
}
