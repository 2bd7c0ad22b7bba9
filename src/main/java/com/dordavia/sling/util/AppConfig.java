package com.dordavia.sling.util;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;

public final class AppConfig {

    private static AppConfig instance;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /** The server's base URL: the BASE_URL setting the config sync stores, else base_server_url. */
    public String getBaseUrl() {
        return PreferenceStore.getInstance().getString("BASE_URL",
                UtterApp.appContext.getString(R.string.base_server_url));
    }
}
