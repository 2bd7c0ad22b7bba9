package com.dordavia.sling.user;

import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

/**
 * The signed-in user: the user name the sign-in stores (CHAT_SERVER_USER_NAME), and the users met
 * in this run, one UtterUser per id, whose profiles fill in as they arrive. What the app last
 * learned of the signed-in user is kept in the settings (keepUser), for the next start.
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
            PreferenceStore store = PreferenceStore.getInstance();
            user = !userId.equalsIgnoreCase(getUserName()) ? new UtterUser(userId)
                    : new UtterUser(userId, store.getString("USER_FULL_NAME", null), 0, null, null, null,
                    store.getString("USER_MOBILE_NO", null), 0, false, null, store.getString("USER_COUNTRY_CODE", null),
                    store.getString("USER_DISPLAY_NAME", null), store.getString("USER_BP_UNIQUE_ID", null));
            users.put(key, user);
        }
        return user;
    }

    /** Keeps the signed-in user's name, number, country and unique id for the next start. */
    public void keepUser(UtterUser user) {
        PreferenceStore store = PreferenceStore.getInstance();
        store.putString("USER_FULL_NAME", user.getFullName());
        store.putString("USER_MOBILE_NO", user.getContactNo());
        store.putString("USER_COUNTRY_CODE", user.getCountryISOCode());
        store.putString("USER_DISPLAY_NAME", user.getDisplayName());
        store.putString("USER_BP_UNIQUE_ID", user.getBpUniqueId());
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
