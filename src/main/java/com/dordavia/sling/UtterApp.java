package com.dordavia.sling;

import android.app.Application;
import android.content.Context;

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
        // Listens for the plans (108) to ask for the payment methods.
        PaymentManager.getInstance();
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }
}
