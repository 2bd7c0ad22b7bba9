/*
 * Stand-in for Helpshift Campaigns (com.helpshift campaigns SDK): the in-app inbox of campaign
 * messages whose unread count the catalogue's bell shows. Messages come in through addMessage,
 * where the real service delivers them by push.
 */
package com.helpshift.campaigns;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Campaigns {

    private static final Set<String> unreadMessageIds = new LinkedHashSet<>();

    private Campaigns() {
    }

    public static synchronized void addMessage(String messageId) {
        unreadMessageIds.add(messageId);
    }

    public static synchronized int getCountOfUnreadMessages() {
        return unreadMessageIds.size();
    }
}
