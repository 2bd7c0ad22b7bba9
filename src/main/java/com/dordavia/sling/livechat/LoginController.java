package com.dordavia.sling.livechat;

import com.dordavia.sling.model.Country;
import com.dordavia.sling.user.Rows;
import com.dordavia.sling.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Locale;

/** Sign-in state: how the user signs in, the countries offered and the one selected. */
public class LoginController {

    private static final LoginController instance = new LoginController();

    public static LoginController getInstance() {
        return instance;
    }

    /** How the user signs in, e.g. "otp_phone_number"; "" before any sign-in. */
    public String getLoginMethod() {
        return PreferenceStore.getInstance().getString("LOGIN_METHOD", "");
    }

    public void setLoginMethod(String loginMethod) {
        PreferenceStore.getInstance().putString("LOGIN_METHOD", loginMethod);
    }

    /** What the user signs in with, e.g. the mobile number. */
    public String getLoginId() {
        return PreferenceStore.getInstance().getString("LOGIN_ID", "");
    }

    public void setLoginId(String loginId) {
        PreferenceStore.getInstance().putString("LOGIN_ID", loginId);
    }

    /**
     * Ends the session: the user name, the signed-in flag and the user's directory are cleared.
     * The login method and id stay, so the next sign-in can offer them.
     */
    public void signOut() {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "");
        PreferenceStore.getInstance().putBoolean("USER_LOGGED_IN", false);
        PreferenceStore.getInstance().putString("USERS_DIRECTORY", "");
    }

    /** The countries of the country table, by name. */
    public ArrayList<Country> getCountries() {
        return Rows.query(Country.class, "SELECT * FROM country ORDER BY name");
    }

    /** The position of the country with the ISO code in getCountries(), 0 when it isn't there. */
    public int getCountryIndex(String isoCode) {
        ArrayList<Country> countries = getCountries();
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getISOCode().equalsIgnoreCase(isoCode)) {
                return i;
            }
        }
        return 0;
    }

    /** The country picked for sign-in; until one is picked, the device's country. */
    public int getSelectedCountryIndex() {
        return PreferenceStore.getInstance().getInt("SELECTED_COUNTRY_INDEX",
                getCountryIndex(Locale.getDefault().getCountry()));
    }
}
