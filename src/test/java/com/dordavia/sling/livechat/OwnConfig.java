package com.dordavia.sling.livechat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Gives the running test a fresh AppConfigurationController, whose syncs start over. Test classes
 * share one Robolectric sandbox: the singleton may hold the listeners of an earlier test whose
 * first data went with that test's main looper, and such a listener is not added again.
 */
public final class OwnConfig {

    private OwnConfig() {
    }

    public static AppConfigurationController open() throws Exception {
        Constructor<AppConfigurationController> constructor = AppConfigurationController.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = AppConfigurationController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        return AppConfigurationController.getInstance();
    }
}
