package com.dordavia.sling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeInfoTest {

    /** Stores the appUpgrade node as the config sync does (the snapshot's value as JSON). */
    private static void storeUpgrade(long minVersionCode) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("minVersionCode", minVersionCode);
        node.put("message", "Please update");
        node.put("url", "http://localhost:8089/app/latest");
        PreferenceStore.getInstance().putString("KEY_APP_UPGRADE_RESPONSE", JsonMapper.toJson(node));
    }

    @Test
    public void anUpgradeIsOfferedOnlyToVersionsBelowTheLowestServedOne() {
        // The manifest's versionCode is 1.
        storeUpgrade(2);
        assertTrue(AppUpgradeInfo.isUpgradeAvailable());
        assertEquals("http://localhost:8089/app/latest", AppUpgradeInfo.getUrl());

        storeUpgrade(1);
        assertFalse(AppUpgradeInfo.isUpgradeAvailable());

        PreferenceStore.getInstance().remove("KEY_APP_UPGRADE_RESPONSE");
        assertFalse(AppUpgradeInfo.isUpgradeAvailable());
    }
}
