package com.dordavia.sling.livechat;

import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.user.UserSession;

/**
 * What the catalogue sync tells about the signed-in user, kept in the user's user_prefs row: the
 * timestamp of the catalogues held, whether expert chat and notifications are enabled and whether
 * the catalogues are sold as one subscription.
 */
public final class CatalogueSettings {

    private static final CatalogueSettings instance = new CatalogueSettings();

    private CatalogueSettings() {
    }

    public static CatalogueSettings getInstance() {
        return instance;
    }

    /** The server's timestamp of the catalogues held, 0 when none are held. */
    public long getCatalogueTimestamp() {
        return read("catalogueDataTS");
    }

    public void setCatalogueTimestamp(long timestamp) {
        write("catalogueDataTS", timestamp);
    }

    /** Chat is enabled for the user: one flag, set by whichever answer comes last. */
    public boolean isChatEnabled() {
        return read("isExpertChatEnabled") != 0;
    }

    public void setChatEnabled(boolean enabled) {
        write("isExpertChatEnabled", enabled ? 1 : 0);
    }

    /** The server's 0/1 form of the flag. */
    public void setChatEnabled(int enabled) {
        setChatEnabled(enabled != 0);
    }

    public boolean isNotificationsEnabled() {
        return read("isUtterNotificationsEnabled") != 0;
    }

    public void setNotificationsEnabled(boolean enabled) {
        write("isUtterNotificationsEnabled", enabled ? 1 : 0);
    }

    public boolean isCatalogueSubscription() {
        return read("isUserCatalogueSubscription") != 0;
    }

    public void setCatalogueSubscription(boolean subscription) {
        write("isUserCatalogueSubscription", subscription ? 1 : 0);
    }

    private long read(String column) {
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT " + column + " FROM user_prefs WHERE name = ?",
                new String[] {UserSession.getInstance().getUserName()});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void write(String column, long value) {
        String name = UserSession.getInstance().getUserName();
        MasterDatabase.getInstance().getDatabase().execSQL("INSERT OR IGNORE INTO user_prefs (name) VALUES (?)",
                new Object[] {name});
        MasterDatabase.getInstance().getDatabase().execSQL("UPDATE user_prefs SET " + column + " = ? WHERE name = ?",
                new Object[] {value, name});
    }
}
