/*
 * Exercises the plan list and the payment screens against a local backend started once for the
 * class on its default port. signInAndSync clears the stored base URL, payment configuration and
 * plan timestamp, sets a user and country, refreshes the catalogues and waits for the payment
 * configuration before building the screen. The plans and payment options therefore exist when a
 * test starts. choose selects a plan row and moves on to UpgradePlanFragment. Payment options are
 * then clicked by the numeric view ids 1, 3, 4 and 5, and the outcomes are read from the latest
 * toast, the loading dialog or the fragment in flContainer.
 */
package com.dordavia.sling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.Waits;
import com.dordavia.sling.remote.LiveChatController;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.CatalogueSettings;
import com.dordavia.sling.livechat.OwnConfig;
import com.dordavia.sling.util.PreferenceStore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Plans and payment (ScrMyPlan: PlansFragment, UpgradePlanFragment) with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlansFragmentTest {

    private ActivityController<ScrMyPlan> controller;
    private ScrMyPlan screen;

    @BeforeClass
    public static void startStandIn() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopStandIn() {
        BackendServer.stop();
    }

    /** A signed-in user in India whose catalogue sync brought the plans and then the payment methods. */
    @Before
    public void signInAndSync() throws Exception {
        OwnDatabase.open();
        PreferenceStore settings = PreferenceStore.getInstance();
        settings.remove("BASE_URL");
        settings.remove("PAYMENT_CONFIG");
        // Removing these keys means the sync below fills them anew instead of earlier tests'
        // values being read.
        settings.remove("PLANS_TIMESTAMP");
        settings.putString("CHAT_SERVER_USER_NAME", "ravi");
        settings.putString("USER_COUNTRY", "IN");
        CatalogueController.getInstance().refreshCatalogues();
        // The catalogue refresh is asynchronous. The screen is built only once the stored payment
        // configuration names the expected provider.
        waitFor(() -> settings.getString("PAYMENT_CONFIG", "").contains("Paytm"));
        controller = Robolectric.buildActivity(ScrMyPlan.class).setup();
        screen = controller.get();
    }

    /** A screen left open would go on hearing the bus in the tests after. */
    @After
    public void close() {
        // The controller is null when setUp failed before building the screen.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Waits.until(done, Duration.ofMillis(25));
    }

    private void waitForToast(String text) throws InterruptedException {
        // Only the latest toast counts, so an earlier toast with the same text still matches until
        // another one replaces it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Chooses the plan at the row and goes on to its payment options. */
    private void choose(int row) {
        RecyclerView plans = screen.findViewById(R.id.rvPlans);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must be visible.
        plans.findViewHolderForAdapterPosition(row).itemView.performClick();
        screen.findViewById(R.id.btnContinue).performClick();
        // Runs the fragment transaction started by continue before the fragment in the container
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof UpgradePlanFragment);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theStandInsPlansAreListedAndPaymentsEndUnpaid() throws Exception {
        RecyclerView plans = screen.findViewById(R.id.rvPlans);
        // The backend lists three plans, and the first row is checked when the screen opens.
        assertEquals(3, plans.getAdapter().getItemCount());
        View first = plans.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("One month of every course", ((TextView) first.findViewById(R.id.tvPlanDescription)).getText().toString());
        assertTrue(((RadioButton) first.findViewById(R.id.rbPlan)).isChecked());

        screen.findViewById(R.id.ivHelp).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        // With BASE_URL removed, the help link is built on the default base, and the topic is
        // URL-encoded.
        assertEquals("http://localhost:8089/support?topic=Payment%20Options", help.getDataString());

        // A plan of the list is a catalogue subscription, whatever the catalogue sync said: its status shows.
        choose(1);
        assertEquals("A year of every course", text(R.id.tvCatalogueSubscriptionStatus));

        // A payment shows the loading dialog, then the stand-in's unpaid answer.
        screen.findViewById(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast("The payment was not completed.");
        // The loading dialog is dismissed once the unpaid answer has been shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A coupon is refused.
        screen.findViewById(3).performClick();
        // Lets the coupon option show its input before text is entered.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.etCoupon)).setText("SAVE10");
        screen.findViewById(R.id.btnApplyCoupon).performClick();
        waitForToast("The coupon SAVE10 is not valid.");

        // Fortumo needs the plan's config; offline nothing starts.
        screen.findViewById(4).performClick();
        // Option 4 without the plan's configuration ends in the generic error toast.
        waitForToast(screen.getString(R.string.error_occurred));
        ConnectivityManager connectivity = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline, so option 5 answers with the
        // not-connected toast and starts nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(5).performClick();
        waitForToast(screen.getString(R.string.msg_not_connected_to_internet));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPaidPaymentOpensTheSuccessScreen() throws Exception {
        // The stand-in never answers paid; this test's own endpoint does.
        Field field = BackendServer.class.getDeclaredField("ENDPOINTS");
        field.setAccessible(true);
        Map<String, BackendServer.Endpoint> endpoints = (Map<String, BackendServer.Endpoint>) field.get(null);
        BackendServer.Endpoint unpaid = endpoints.get("device/initiatePayment");
        // The endpoints map is static and the backend lives for the whole class. The original
        // handler is kept and put back in finally so later tests get unpaid answers again.
        endpoints.put("device/initiatePayment", (params, rest) -> {
            // The reply echoes the request's parameters and adds a paid status, an order id and
            // the premium flag.
            JsonObject paid = params.deepCopy();
            paid.addProperty("paymentStatus", "PAID");
            paid.addProperty("orderId", "ORDER-1");
            paid.addProperty("isPremium", true);
            return new BackendServer.Reply(200, paid);
        });
        // The learner's open expert chat, which the premium payment marks premium.
        AppConfigurationController config = OwnConfig.open();
        // A fresh configuration controller must have loaded the live chat server settings before
        // the live chat controller can start with them.
        waitFor(() -> config.getLiveChatServerConfigurations() != null);
        LiveChatController.getInstance().start();
        // The Firebase app that the live chat start set up is found by its name.
        FirebaseApp live = FirebaseApp.getApps(screen).stream().filter(app -> app.getName().equals("betterplace-live-chat")).findFirst().get();
        FirebaseDatabase.getInstance(live).getReference().child("learner").child("ravi").child("activePrivateChat").setValue("chat-1");
        DocumentReference chat = FirebaseFirestore.getInstance(live).collection("privateChats").document("chat-1");
        // The chat document starts as not premium, merged into any fields already there, so the
        // wait at the end shows the payment changed it.
        chat.set(Collections.singletonMap("premium", false), SetOptions.merge());
        try {
            // Where the catalogues are sold as one subscription, the plan's status and summary show.
            CatalogueSettings.getInstance().setCatalogueSubscription(true);
            choose(0);
            assertEquals("One month of every course", text(R.id.tvCatalogueSubscriptionStatus));
            // With catalogue subscription on, the summary holds exactly one row.
            assertEquals(1, ((ViewGroup) screen.findViewById(R.id.llSummaryContainer)).getChildCount());
            screen.findViewById(5).performClick();
            waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof PaymentSuccessFragment);
            // Row 0 carries plan id "1", passed to the success fragment as an argument.
            assertEquals("1", screen.getSupportFragmentManager().findFragmentById(R.id.flContainer).getArguments().getString("EXTRA_PLAN_ID"));
            // Reads the chat document again on every check until the premium flag turns true.
            waitFor(() -> Boolean.TRUE.equals(chat.get().getResult().toObject(Map.class).get("premium")));
        } finally {
            endpoints.put("device/initiatePayment", unpaid);
        }
    }
}
