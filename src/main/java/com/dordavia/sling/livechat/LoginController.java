package com.dordavia.sling.livechat;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.remote.ResponseParser;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.EditProfileDetails;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.user.Rows;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.AppUtils;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiHandler;
import com.google.gson.annotations.SerializedName;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sign-in state: how the user signs in, the countries offered and the one selected; and the
 * sign-in and profile requests. Their outcomes go on channel 8: the number's check 203 (may sign
 * in), 197 (refused, with the message's string id or null), 198 (number of another app, with the
 * AppLoginConflict), 204 (not a user of the app), 234 (account blocked, with the user id), 200 (no
 * or another answer); sending the OTP 194 (with the number) or 195; the OTP 199 (signed in), else
 * 197, 234 or 200; the profile 93 then 105 (saved), 94 (number taken), 107 (no such user), 106.
 */
public class LoginController implements EventListener {

    public static final int REQUEST_VERIFY_CONTACT_NO = 9160;
    public static final int REQUEST_OTP = 9161;
    public static final int REQUEST_LOGIN_OTP = 9162;
    public static final int REQUEST_EDIT_PROFILE = 9163;
    public static final int REQUEST_UPDATE_PROFILE_PIC = 9164;
    public static final int REQUEST_REGISTER_NOTIFICATIONS = 9165;
    /** How long a profile-picture update that failed waits before it is sent again. */
    public static final long PROFILE_PIC_RETRY_DELAY = 60000;

    private static final String TAG = "LoginController";
    private static final LoginController instance = new LoginController();

    private final UiHandler handler = new UiHandler();
    private final Runnable profilePicRetry = new Runnable() {
        @Override
        public void run() {
            if (pendingProfilePic != null) {
                updateProfilePic(pendingProfilePic);
            }
        }
    };
    private boolean otpRequested;
    private int loginType = -1;
    private String otpNumber;
    private EditProfileDetails pendingProfile;
    private UpdateUserProfilePic pendingProfilePic;

    private LoginController() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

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

    /** Picks the country; its ISO code becomes the user's country (USER_COUNTRY). */
    public void setSelectedCountryIndex(int index) {
        PreferenceStore.getInstance().putInt("SELECTED_COUNTRY_INDEX", index);
        PreferenceStore.getInstance().putString("USER_COUNTRY", getCountries().get(index).getISOCode());
    }

    /** The currency symbol of the country with the ISO code; "" for no such country. */
    public String getCurrencySymbol(String isoCode) {
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT currencySymbol FROM country WHERE isoCode = ?",
                new String[] {isoCode});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /** Whether an OTP was sent that the screen has not gone on with yet. */
    public boolean isOtpRequested() {
        return otpRequested;
    }

    public void setOtpRequested(boolean otpRequested) {
        this.otpRequested = otpRequested;
    }

    /** The sign-in the screen has still to go on with: 1 after a verified OTP, -1 none. */
    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /** The server's message for a forced sign-out, shown once on the sign-in screen; "" when none. */
    public String getForceLogoutMessage() {
        return PreferenceStore.getInstance().getString("FORCE_LOGOUT_MESSAGE", "");
    }

    public void setForceLogoutMessage(String message) {
        PreferenceStore.getInstance().putString("FORCE_LOGOUT_MESSAGE", message);
    }

    /** Remembers a sign-in by this mobile number, for the reminder on the next sign-in. */
    public void saveMobileNumber(String mobileNumber) {
        setLoginMethod("otp_phone_number");
        setLoginId(mobileNumber);
    }

    /**
     * Checks a number (calling code and number) against the selected country's pattern, then asks
     * the server whether it may sign in.
     */
    public void validateMobileNumber(String mobileNumber) {
        Country country = getCountries().get(getSelectedCountryIndex());
        String digits = mobileNumber.replaceAll("\\D", "");
        String callingCode = country.getCallingCode().replaceAll("\\D", "");
        String number = digits.startsWith(callingCode) ? digits.substring(callingCode.length()) : digits;
        if (StringUtils.isNotEmpty(country.getMobileNumberFormat()) && !number.matches(country.getMobileNumberFormat())) {
            NotificationHelper.post(8, 197, R.string.error_invalid_mobile_no);
            return;
        }
        post(ApiEndpoints.Endpoint.POST_VERIFY_CONTACT_NO, REQUEST_VERIFY_CONTACT_NO,
                new String[] {"contactNo", "appId"}, mobileNumber, "" + AppUtils.getAppId());
    }

    /** Has the server send an OTP to the number. */
    public void sendVerificationCode(Context context, String mobileNumber) {
        otpNumber = mobileNumber;
        post(ApiEndpoints.Endpoint.POST_REQUEST_OTP, REQUEST_OTP,
                new String[] {"contactNo", "appId"}, mobileNumber, "" + AppUtils.getAppId());
    }

    /** Signs in with the OTP sent to the number. */
    public void verifyOtp(String mobileNumber, String otp) {
        post(ApiEndpoints.Endpoint.POST_LOGIN_OTP, REQUEST_LOGIN_OTP,
                new String[] {"contactNo", "otp", "appId"}, mobileNumber, otp, "" + AppUtils.getAppId());
    }

    public void updateProfile(EditProfileDetails profileDetails) {
        pendingProfile = profileDetails;
        ApiClient.request(ApiEndpoints.Endpoint.POST_EDIT_PROFILE_DETAILS.getUrl(), JsonMapper.toJson(profileDetails),
                ApiClient.jsonHeaders(), REQUEST_EDIT_PROFILE, false);
    }

    /** Tells the server the picture was uploaded or removed; a failure is sent again later. */
    public void updateProfilePic(UpdateUserProfilePic profilePic) {
        handler.removeCallbacks(profilePicRetry);
        pendingProfilePic = profilePic;
        ApiClient.request(ApiEndpoints.Endpoint.POST_UPDATE_PROFILE_PIC.getUrl(), JsonMapper.toJson(profilePic),
                ApiClient.jsonHeaders(), REQUEST_UPDATE_PROFILE_PIC, false);
    }

    /** Sends the pending profile-picture update again after PROFILE_PIC_RETRY_DELAY. */
    public void scheduleProfilePicRetry() {
        handler.removeCallbacks(profilePicRetry);
        handler.postDelayed(profilePicRetry, PROFILE_PIC_RETRY_DELAY);
    }

    /** Drops the pending profile-picture update and its retry. */
    public void cancelProfilePicRetry() {
        handler.removeCallbacks(profilePicRetry);
        pendingProfilePic = null;
    }

    /** Registers this device for the signed-in user's chat notifications. */
    public void registerNotifications() {
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        post(ApiEndpoints.Endpoint.POST_GCM_REGISTRATION, REQUEST_REGISTER_NOTIFICATIONS,
                new String[] {"userName", "deviceId", "appId"}, userName,
                Settings.Secure.getString(UtterApp.appContext.getContentResolver(), Settings.Secure.ANDROID_ID),
                "" + AppUtils.getAppId());
    }

    @Override
    public int onEvent(int event, Object data) {
        switch (event) {
            case REQUEST_VERIFY_CONTACT_NO:
            case REQUEST_OTP:
            case REQUEST_LOGIN_OTP:
            case REQUEST_EDIT_PROFILE:
            case REQUEST_UPDATE_PROFILE_PIC:
            case REQUEST_REGISTER_NOTIFICATIONS:
                break;
            default:
                return 3;
        }
        ApiResponse response = (ApiResponse) data;
        int code = response.getStatus() == 0 ? response.getResponseCode() : -1;
        String body = (String) response.getBody();
        switch (event) {
            case REQUEST_VERIFY_CONTACT_NO:
                onNumberChecked(code, body);
                break;
            case REQUEST_OTP:
                if (code == 200) {
                    otpRequested = true;
                    NotificationHelper.post(8, 194, otpNumber);
                } else {
                    NotificationHelper.post(8, 195, null);
                }
                break;
            case REQUEST_LOGIN_OTP:
                onOtpChecked(code, body);
                break;
            case REQUEST_EDIT_PROFILE:
                onProfileUpdated(code);
                break;
            case REQUEST_UPDATE_PROFILE_PIC:
                if (code == 200) {
                    pendingProfilePic = null;
                } else if (pendingProfilePic != null) {
                    scheduleProfilePicRetry();
                }
                break;
            default:
                Logger.log(Log.INFO, TAG, "Notifications registration: " + code);
        }
        return 1;
    }

    private void onNumberChecked(int code, String body) {
        switch (code) {
            case 200:
                NotificationHelper.post(8, 203, null);
                break;
            case 400:
                NotificationHelper.post(8, 197, R.string.error_invalid_mobile_no);
                break;
            case 403:
                NotificationHelper.post(8, 234, userName(body));
                break;
            case 404:
                NotificationHelper.post(8, 204, null);
                break;
            case 409:
                NotificationHelper.post(8, 198, ResponseParser.parse(AppLoginConflict.class, body));
                break;
            default:
                NotificationHelper.post(8, 200, null);
        }
    }

    private void onOtpChecked(int code, String body) {
        String userName = userName(body);
        if (code == 200 && StringUtils.isNotEmpty(userName)) {
            PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", userName);
            PreferenceStore.getInstance().putString("LAST_LOGGED_USER_NAME", userName);
            PreferenceStore.getInstance().putBoolean("USER_LOGGED_IN", true);
            // The answer is the user's profile: name, number and country as the server keeps them,
            // and the user's unique id.
            UtterUser user = UserSession.getInstance().getUser(userName);
            user.setProfileData(ResponseParser.parse(UtterUser.UserProfile.class, body));
            user.setBpUniqueId(ResponseParser.parse(Answer.class, body).bpUniqueId);
            UserSession.getInstance().keepUser(user);
            otpRequested = false;
            loginType = 1;
            NotificationHelper.post(8, 199, null);
        } else if (code == 400 || code == 401) {
            NotificationHelper.post(8, 197, null);
        } else if (code == 403) {
            NotificationHelper.post(8, 234, userName);
        } else {
            NotificationHelper.post(8, 200, null);
        }
    }

    private void onProfileUpdated(int code) {
        switch (code) {
            case 200:
                UtterUser user = UserSession.getInstance().getUser();
                if (user != null && pendingProfile != null) {
                    user.setFullName(pendingProfile.getFullName());
                    user.setContactNo(pendingProfile.getContactNo());
                    user.setCountryISOCode(pendingProfile.getCountryISOCode());
                    UserSession.getInstance().keepUser(user);
                }
                NotificationHelper.post(8, 93, null);
                NotificationHelper.post(8, 105, null);
                break;
            case 404:
                NotificationHelper.post(8, 107, null);
                break;
            case 409:
                NotificationHelper.post(8, 94, null);
                break;
            default:
                NotificationHelper.post(8, 106, null);
        }
    }

    private static void post(ApiEndpoints.Endpoint endpoint, int requestCode, String[] keys, String... values) {
        ApiClient.request(endpoint.getUrl(), JsonMapper.toJson(JsonMapper.buildObject(keys, values)),
                ApiClient.jsonHeaders(), requestCode, false);
    }

    /** The user name a sign-in answer carries (also a blocked user's), or null. */
    private static String userName(String body) {
        Answer answer = ResponseParser.parse(Answer.class, body);
        return answer == null ? null : answer.userName;
    }

    private static class Answer {
        @SerializedName("userName")
        String userName;
        @SerializedName("bpUniqueId")
        String bpUniqueId;
    }

    /** The country picked for sign-in; until one is picked, the device's country. */
    public int getSelectedCountryIndex() {
        return PreferenceStore.getInstance().getInt("SELECTED_COUNTRY_INDEX",
                getCountryIndex(Locale.getDefault().getCountry()));
    }
}
