package com.dordavia.sling.livechat;

/**
 * The chat features enabled for the signed-in user, as flags: LIVE_CHAT when expert chat is
 * enabled, NOTIFICATIONS when chat notifications are; 0 when none is.
 */
public final class ChatFeatureFlags {

    public static final int LIVE_CHAT = 1;
    public static final int NOTIFICATIONS = 2;

    private static final ChatFeatureFlags instance = new ChatFeatureFlags();

    private ChatFeatureFlags() {
    }

    public static ChatFeatureFlags getInstance() {
        return instance;
    }

    public int getFlags() {
        CatalogueSettings settings = CatalogueSettings.getInstance();
        return (settings.isChatEnabled() ? LIVE_CHAT : 0) | (settings.isNotificationsEnabled() ? NOTIFICATIONS : 0);
    }

    public boolean isLiveChatAvailable() {
        return (getFlags() & LIVE_CHAT) != 0;
    }
}
