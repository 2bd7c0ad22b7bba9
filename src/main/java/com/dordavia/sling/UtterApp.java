package com.dordavia.sling;

import android.app.Application;
import android.content.Context;

import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.livechat.PaymentManager;

public class UtterApp extends Application {

    /** The highest version MasterDatabase upgrades to. */
    private static final int DATABASE_VERSION = 18;

    public static UtterApp instance;
    public static Context context;
    public static Context appContext;
    public static String appDataPath;
    public static boolean isTutorMode = false;
    public static boolean isChatEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = this;
        appContext = getApplicationContext();
        appDataPath = getApplicationInfo().dataDir;

        // What the app starts at launch: the remote config sync, and the controllers that hear the
        // bus before anything else touches them (payment results on 18, live chat on 19, plans on 5).
        AppConfigurationController config = AppConfigurationController.getInstance();
        config.syncBaseUrl();
        config.syncAppUpgradeInfo();
        config.syncLiveChatServerConfiguration();
        config.syncEventsDbConfiguration();
        config.syncStorageConfiguration();
        com.dordavia.sling.remote.LiveChatController.getInstance();
        LiveChatController.getInstance();
        PaymentManager.getInstance();
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
