/*
 * Checks that relative endpoints join BASE_URL when it is set, or the default base when the key is
 * removed, while an absolute endpoint keeps its own host whatever BASE_URL says.
 */
package com.dordavia.sling.remote;

import static org.junit.Assert.assertEquals;

import com.dordavia.sling.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiEndpointsTest {

    @Test
    public void relativeEndpointsResolveAgainstTheBaseUrlAndAbsoluteOnesStayAsGiven() {
        PreferenceStore.getInstance().remove("BASE_URL");
        assertEquals("http://localhost:8089/device/getcatalogues",
                ApiEndpoints.Endpoint.POST_GET_CATALOGUES.getUrl());

        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:9000/api/");
        assertEquals("http://localhost:9000/api/device/getcatalogues",
                ApiEndpoints.Endpoint.POST_GET_CATALOGUES.getUrl());
        assertEquals("http://localhost:8089/otp/request", ApiEndpoints.Endpoint.POST_REQUEST_OTP.getUrl());
        // Removed again so that later tests in the shared sandbox resolve against the default
        // base.
        PreferenceStore.getInstance().remove("BASE_URL");
    }
}
