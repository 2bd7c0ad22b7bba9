/*
 * Hosts CatalogueFragment in flContainer and owns the catalogue's options menu. Menu taps and deep
 * links share open(), which maps a menu id to a screen. The web item is added at runtime whenever
 * CatalogueController supplies one. While the activity is started it listens on bus channels 15
 * and 4, and it forwards connection events 36, 37, 70 and 74 on the UI thread to the listener set
 * through setCatalogueListener.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dordavia.betterplace.R;
import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.catalogue.CatalogueWebItem;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

/**
 * The catalogue (CatalogueFragment, given the intent's extras). Its menu opens the profile
 * (ScrSettings), the reports (UserReportFeedbackFragment) and the expert chat, and, once visited,
 * the catalogue's web item. Connection changes (channels 15 and 4) go on to the CatalogueListener
 * as connection event 101.
 */
public class ScrCatalogue extends BaseActivity implements EventListener {

    /**
     * Id of the menu item added at runtime; open() tells it apart from the inflated ids, so it
     * must not equal any of them.
     */
    private static final int MENU_WEB_ITEM = 1;

    /**
     * While null, connection events are dropped.
     */
    private CatalogueListener catalogueListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_container);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // already there, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            CatalogueFragment fragment = new CatalogueFragment();
            fragment.setArguments(getIntent().getExtras());
            replaceFragment(fragment, R.id.flContainer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so events reach this activity only while it
        // is started and the bus does not keep it once it stops.
        EventBus.getInstance().forEvent(15).register(this, 1000);
        EventBus.getInstance().forEvent(4).register(this, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getInstance().forEvent(15).unregister(this);
        EventBus.getInstance().forEvent(4).unregister(this);
    }

    public void setCatalogueListener(CatalogueListener listener) {
        catalogueListener = listener;
    }

    /** Builds the menu again: after its first visit the catalogue's web item moves into it. */
    public void resetCatalogue() {
        invalidateOptionsMenu();
    }

    /** A link such as betterplace://profile opens the menu's screen it names: profile, reports or expert_chat. */
    public void handleDeepLink(Uri uri) {
        String target = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.getHost();
        if ("profile".equals(target)) open(R.id.menu_profile);
        else if ("reports".equals(target)) open(R.id.menu_reports);
        else if ("expert_chat".equals(target)) open(R.id.menu_expert_chat);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.catalogue_menu, menu);
        CatalogueWebItem webItem = CatalogueController.getInstance().getNavMenuCatalogueWebItem();
        // Added after inflation so it appears after the inflated items, and only when a web item
        // exists.
        if (webItem != null) menu.add(Menu.NONE, MENU_WEB_ITEM, Menu.NONE, webItem.getTitle());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids that open() does not handle go to the superclass.
        return open(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    private boolean open(int itemId) {
        switch (itemId) {
            case R.id.menu_profile:
                startActivity(new Intent(this, ScrSettings.class));
                return true;
            case R.id.menu_reports:
                showFragment(new UserReportFeedbackFragment(), R.id.flContainer);
                return true;
            case R.id.menu_expert_chat:
                LiveChatController.getInstance().openConversation(this, getString(R.string.menu_expert_chat), "",
                        "Catalogue menu");
                return true;
            case MENU_WEB_ITEM:
                // Looked up again at tap time; if the item has gone since the menu was built, the
                // tap is still consumed and does nothing.
                CatalogueWebItem webItem = CatalogueController.getInstance().getNavMenuCatalogueWebItem();
                if (webItem != null) CatalogueController.getInstance().openCatalogueWebItem(this, webItem);
                return true;
            default:
                return false;
        }
    }

    @Override
    public int onEvent(int eventType, final Object data) {
        switch (eventType) {
            // The connection events ScrLiveChatConversation shows; their data is a ConnectionState.
            case 36:
            case 37:
            case 70:
            case 74:
                // Events may arrive off the main thread, so the listener call is posted to the UI
                // thread. catalogueListener is read when the Runnable runs, not when the event
                // arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (catalogueListener != null) catalogueListener.onConnectionChanged(101, data);
                    }
                });
                return 2;
        }
        return 3;
    }
}
