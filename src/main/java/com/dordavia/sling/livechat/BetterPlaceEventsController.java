/*
 * Records bot start and completion events in a separate Firebase database whose connection details
 * come from AppConfigurationController. init builds or reuses a secondary FirebaseApp for that
 * database, keeps its root reference and starts an anonymous sign-in. AppConfigurationController
 * calls init each time new events settings arrive. sendBotEvent writes only when init has produced
 * a reference, the trend is trackable and a logged user name is stored, and write failures are
 * only logged.
 */
package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.model.EventsDbConfiguration;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.util.AppUtils;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.shared.core.logging.Logger;

import java.util.HashMap;

public class BetterPlaceEventsController {

    private final static BetterPlaceEventsController instance = new BetterPlaceEventsController();
    /**
     * Child node names under the events database root; the botCompletedKey and scoreKey entries
     * for one completion share the same push key.
     */
    public static String botStartedKey = "botStarted";
    public static String botCompletedKey = "botCompleted";
    public static String scoreKey = "score";
    private static String logTag = "BetterPlaceEventsController";
    /**
     * Null until init finds an events configuration; while it is null, getRefForTrend returns null
     * and no event is written.
     */
    private DatabaseReference eventsDbRef;
    private String lastLoggedUserName;

    private BetterPlaceEventsController() {

    }

    public static BetterPlaceEventsController getInstance() {
        return instance;
    }

    public void init() {
        FirebaseApp eventsDbApp = getFirebaseApp();
        if (eventsDbApp != null) {
            // Before settings have arrived, getFirebaseApp returns null and this is skipped;
            // setEventsDbConfiguration calls init again once they arrive.
            eventsDbRef = FirebaseDatabase.getInstance(eventsDbApp).getReference();
            signInAnonymously(eventsDbApp);
        }
    }

    private void signInAnonymously(FirebaseApp eventsDbApp) {
        // The sign-in task is started and its result is not checked here.
        FirebaseAuth.getInstance(eventsDbApp).signInAnonymously();
    }

    private FirebaseApp getFirebaseApp() {
        FirebaseApp eventsDbApp = null;
        EventsDbConfiguration configuration = AppConfigurationController.getInstance().getEventsDbConfiguration();
        if (configuration != null) {
            // An app is reused when its name equals the project id, because
            // FirebaseApp.initializeApp rejects a second app under a name already taken; repeated
            // init calls therefore share one app per project.
            for (FirebaseApp app : FirebaseApp.getApps(UtterApp.instance)) {
                if (app.getName().equals(configuration.getProjectId())) {
                    return app;
                }
            }
            FirebaseOptions options = new FirebaseOptions.Builder().setApiKey(configuration.getApiKey())
                    .setApplicationId(configuration.getAppId())
                    .setDatabaseUrl(configuration.getDbUrl())
                    .setProjectId(configuration.getProjectId()).build();
            // The project id doubles as the app name, which is what the lookup above matches on.
            eventsDbApp = FirebaseApp.initializeApp(UtterApp.instance, options, options.getProjectId());
        }
        return eventsDbApp;
    }

    private DatabaseReference getRefForTrend(Trend trend) {
        DatabaseReference botEventsRef = null;
        if (isTrackable(trend) && !isFirebaseDisabled()) {
            if (eventsDbRef != null) {
                // The trend only decides whether to write; every event goes to the same database
                // root.
                botEventsRef = eventsDbRef.getDatabase().getReference();
            }
        }
        return botEventsRef;
    }

    private boolean isFirebaseDisabled() {
        // isTestMode always returns false, so events are off only when no logged user name is
        // stored or the firebase_database_enabled resource flag is false.
        return isTestMode() || StringUtils.isEmpty(getLoggedUserName())
                || !UtterApp.instance.getResources().getBoolean(R.bool.firebase_database_enabled);
    }

    private String getLoggedUserName() {
        // A name is cached once found; while the preference stays empty, the lookup repeats on
        // every call.
        if (StringUtils.isEmpty(lastLoggedUserName)) {
            loadLoggedUserName();
        }
        return lastLoggedUserName;
    }

    private void loadLoggedUserName() {
        String username = PreferenceStore.getInstance().getString("LAST_LOGGED_USER_NAME", "");
        if (StringUtils.isNotEmpty(username)) {
            lastLoggedUserName = StringUtils.toSafeKey(username);
        }
    }

    private boolean isTrackable(Trend trend) {
        return trend != null && !trend.isWalkthroughBot();
    }

    private boolean isTestMode() {
        return false;
    }

    public void sendBotEvent(int what, final HashMap<String, Object> eventData, final Trend trend) {
        DatabaseReference botEventsRef = getRefForTrend(trend);
        if (botEventsRef == null) {
            return;
        }
        final HashMap<String, Object> commonEventData = buildEventData(trend);
        // buildEventData returns null when there is no unique id, which drops the event.
        if (commonEventData == null) {
            return;
        }
        // A what of 0 pushes a start record, 1 writes a completion record and a score record, and
        // any other value writes nothing.
        switch (what) {
            case 0:
                botEventsRef.child(botStartedKey).push().setValue(commonEventData)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Logger.log(Log.DEBUG, logTag, "sendBotEventsToFirebase BOT_STARTED onFailure : " + e.getMessage());
                            }
                        });
                break;
            case 1:
                // The local push key shadows the static field, so the node name is qualified with
                // the class. Reusing this key for both writes pairs them: key K gives
                // botCompleted/K holding the common data and score/K holding the caller's
                // eventData.
                String botCompletedKey = botEventsRef.child(BetterPlaceEventsController.botCompletedKey).push().getKey();
                botEventsRef.child(BetterPlaceEventsController.botCompletedKey).child(botCompletedKey).setValue(commonEventData)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Logger.log(Log.DEBUG, logTag, "sendBotEventsToFirebase BOT_COMPLETED onFailure : " + e.getMessage());
                            }
                        });
                botEventsRef.child(scoreKey).child(botCompletedKey).setValue(eventData)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Logger.log(Log.DEBUG, logTag, "sendBotEventsToFirebase BOT_COMPLETED score onFailure : " + e.getMessage());
                            }
                        });
                break;
            default:
                break;
        }

    }

    private HashMap<String, Object> buildEventData(Trend trend) {
        String betterplaceUniqueId = UserSession.getInstance().getBetterplaceUniqueId();
        if (betterplaceUniqueId == null) {
            Logger.log(Log.ERROR, logTag, "betterplaceUniqueId null");
            return null;
        }
        String userName = UserSession.getInstance().getUserName();
        // User "ana" and trend id 12 are joined as "ana_12" before toSafeKey. uid keeps the raw
        // name from UserSession, not the preference-based name checked in isFirebaseDisabled.
        String fKey = StringUtils.toSafeKey(userName + "_" + trend.getTrendId());
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("uid", userName);
        eventData.put("ts", System.currentTimeMillis());
        eventData.put("fKey", fKey);
        eventData.put("tpId", trend.getTrendId());
        eventData.put("appId", AppUtils.getAppId());
        eventData.put("bpId", betterplaceUniqueId);
        return eventData;
    }

}
