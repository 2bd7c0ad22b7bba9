package com.dordavia.sling.user;

import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

/**
 * The signed-in user: the user name the sign-in stores (CHAT_SERVER_USER_NAME), and the users met
 * in this run, one UtterUser per id, whose profiles fill in as they arrive.
 */
public class UserSession {

    private static final UserSession instance = new UserSession();

    private final HashMap<String, UtterUser> users = new HashMap<>();

    public static UserSession getInstance() {
        return instance;
    }

    /** The signed-in user's name, "" when no one is signed in. */
    public String getUserName() {
        return PreferenceStore.getInstance().getString("CHAT_SERVER_USER_NAME", "");
    }

    /** The signed-in user's id (the user name), null when no one is signed in. */
    public String getUserId() {
        String userName = getUserName();
        return StringUtils.isEmpty(userName) ? null : userName;
    }

    /** The signed-in user, null when no one is signed in. */
    public UtterUser getUser() {
        String userId = getUserId();
        return userId == null ? null : getUser(userId);
    }

    /** The user with the id (ids ignore case). */
    public synchronized UtterUser getUser(String userId) {
        String key = userId.toLowerCase();
        UtterUser user = users.get(key);
        if (user == null) {
            user = new UtterUser(userId);
            users.put(key, user);
        }
        return user;
    }

    public String getDisplayName() {
        UtterUser user = getUser();
        return user == null ? null : user.getDisplayName();
    }

    public String getBetterplaceUniqueId() {
        UtterUser user = getUser();
        return user == null ? null : user.getBpUniqueId();
    }
}
