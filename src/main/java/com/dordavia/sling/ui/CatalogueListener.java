package com.dordavia.sling.ui;

/**
 * Lets ScrCatalogue pass connection changes to the catalogue screen it shows.
 */
public interface CatalogueListener {

    /**
     * @param eventCode 101 for a connection state change
     * @param data      the {@link com.dordavia.sling.util.ConnectionState} for 101
     */
    void onConnectionChanged(int eventCode, Object data);
}
