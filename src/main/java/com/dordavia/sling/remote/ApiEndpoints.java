/*
 * Maps each backend call and outside web address the app uses to one enum constant and turns it
 * into a full URL. Each constant stores a path fragment; getUrl returns a fixed set of absolute
 * addresses unchanged and puts the base URL held by AppConfig, read at call time, in front of
 * every other one. Several constants read their value from string resources through
 * UtterApp.context when the enum class is first loaded, so that context has to be set before any
 * Endpoint is touched. Entries that contain format specifiers come back unformatted, and the
 * caller applies String.format.
 */
package com.dordavia.sling.remote;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.AppConfig;

public class ApiEndpoints {

    /**
     * Constants are grouped by feature, but the order has no effect on URL building, which depends
     * only on the switch in getUrl.
     */
    public enum Endpoint {

        /**
         * Read from a string resource during class initialisation and listed as absolute in
         * getUrl, so the resource must hold a complete address.
         */
        BASE_SERVER_URL(UtterApp.context.getString(R.string.base_server_url)),

        /**
         * Relative paths have no leading slash, so the base URL from AppConfig must end with a
         * slash for the concatenation in getUrl to form a valid address.
         */
        GET_TRENDS("device/trendsForUser"),
        GET_SERVER_CONFIG("device/getserverconfigurations"),
        GET_CHAT_REQUEST_CONFIG("device/getChatRequestConfiguration"),

        POST_PAYMENT_CONFIG("device/paymentConfig"),

        POST_CHAT_CONVERSATION("device/conversation"),
        GET_CHAT_SESSION("device/session"),

        UPLOAD_FILE("media/upload"),
        DOWNLOAD_FILE("media/download"),

        POST_RATING("device/rating"),

        /**
         * The absolute addresses from here on are listed in getUrl's pass-through cases; a new
         * absolute entry must be added there too, or the base URL is put in front of it.
         */
        GET_GOOGLE_TRANSLATE_API_URL("https://www.googleapis.com/language/translate/v2"),
        GET_MERRIAM_API_URL("http://www.dictionaryapi.com/api/v1/references/collegiate/xml/"),
        GET_MERRIAM_AUDIO_API_URL("http://media.merriam-webster.com/soundc11/"),
        GET_WIKIDICTIONARY_API_URL("https://en.m.wiktionary.org/wiki/"),

        /**
         * Holds one %s, so the caller fills it with String.format on the result of getUrl before
         * sending.
         */
        EXOTEL_PHONE_CALL("https://twilix.exotel.in/v1/Accounts/%s/Calls/connect"),

        POST_USER_PROFILE("device/profile"),

        VERIFY_USER_DETAILS("device/verify"),

        SLING_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.example.app"),
        SLING_BUSINESS_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.example.app_business"),
        SLING_TUTOR_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.example.app"),

        POST_SESSION_ACK("device/session/acknowledgement"),

        POST_UPDATE_PRESENCE_STATUS("device/updatePresenceStatus"),

        POST_SESSION_VALIDATION("device/checkSessionValidity"),
        POST_SESSION_EXTEND("device/extendSession"),

        /**
         * Also taken from resources and passed through unchanged by getUrl, so the stored value
         * must be a full URL.
         */
        POST_GCM_REGISTRATION(UtterApp.context.getString(R.string.gcm_register_url)),

        POST_SIGNUP_DETAILS("device/signup"),
        POST_VERIFY_USERNAME("device/verifyUserName"),

        GET_USER_INVITES("device/getUserInvites"),

        POST_VERIFY_CONTACT_NO("device/verifyContactNumber"),

        POST_GENERATE_OTP("device/generateotp"),
        POST_VERIFY_OTP("device/verifyotp"),

        POST_CHANGE_PASSWORD("device/changepassword"),

        POST_EDIT_PROFILE_DETAILS("device/updateUserProfile"),

        POST_UPDATE_PROFILE_PIC("device/updateUserProfilePic"),

        /**
         * Subscriptions
         */
        POST_GET_PLAN("device/getplan"),
        /**
         * Uses %1$s and %2$s, so String.format needs two arguments, used for sendto and msgtext in
         * that order.
         */
        POST_SEND_SMS_SUBSCRIPTION("http://api.whizsms.com/IntegrationApi/whizsms/sendSms?subid=SUBSCRIBER_ID&pwd=PASSWORD&sender=SENDER_ID&sendto=%1$s&msgtext=%2$s&msgtype=0"),
        POST_RECHARGE_COUPON("device/rechargeCoupon"),
        POST_GENERATE_MOBILE_VERIFICATION_CODE("device/generateVerificationCode"),
        POST_VERIFY_MOBILE_VERIFICATION_CODE("device/verifySMSCode"),

        POST_SAVE_TUTOR_FEEDBACK("device/savefeedback"),
        GET_TUTOR_FEEDBACK("device/getfeedback"),

        /**
         * Location from IP
         */
        GET_LOCATION_FROM_IP_API_URL("device/ip"),

        POST_VERIFY_FACEBOOK_SIGNIN("device/verifyId"),

        /**
         * Payment
         */
        POST_INITIATE_PAYMENT("device/initiatePayment"),
        POST_PAYMENT("device/inAppPurchase"),


        /**
         * BOT
         */
        URL_BOT_SCRIPT_S3("https://media.example/bots/scripts/"),
        POST_UPLOAD_BOT_SESSION("device/savebotchats"),

        /**
         * Institutions
         */
        POST_VERIFY_INSTITUTION_CODE("device/verifypromocode"),
        POST_APPLY_INSTITUTION_CODE("device/subscribetopromocode"),

        /**
         * Courses
         */
        POST_GET_CATALOGUES("device/getcatalogues"),

        POST_GET_CHAPTERS("device/getchaptertopics"),

        POST_TOPIC_STATUS("device/savetopicstatus"),

        /**
         * Live Chat
         */
        POST_LIVE_TUTOR_COUNT(UtterApp.context.getString(R.string.live_tutor_count_url)),

        POST_UNLOCK_COURSE("device/unlockCourse"),

        GET_SUPPORTED_COUNTRIES("device/getsupportedcountries"),

        POST_GET_GROUPS_FOR_TUTOR("device/getgroupsfortutor"),

        POST_GET_CATALOGUES_FOR_USERNAME("device/getcataloguesforusername"),

        POST_SAVE_SESSION_REPORT("device/savesessionreport"),
        POST_GET_PAYMENT_HISTORY("device/getpaymenthistory"),
        POST_GET_GROUP_FOR_LEARNER("device/getgroupforlearner"),

        POST_GET_TRANSLATION_CONFIG_FOR_LEARNER("device/gettranslationconfig"),
        POST_AUTO_VERIFY_USER_MOBILE_NUMBER("device/autoverifysmscode"),

        POST_GET_BOT_TRANSLATION("device/gettranslation"),

        POST_REQUEST_OTP(UtterApp.context.getString(R.string.post_otp_request)),
        POST_LOGIN_OTP(UtterApp.context.getString(R.string.post_otp_login)),
        POST_LOGIN_DIRECT(UtterApp.context.getString(R.string.post_direct_login)),
        POST_GET_PARTNER_APIS("device/getapimappingforcountry"),
        POST_SUBSCRIBE_CATALOGUE("device/subscribecatalogue"),
        POST_VERIFY_BETTER_PLACE_USER("device/verifyUserAppGroupMapping"),
        POST_GROUP_CONFIG(UtterApp.context.getString(R.string.post_group_config)),

        /**
         * Report
         */
        GET_CATALOGUE_TOPICS("device/cataloguetopics/%d"),
        /**
         * Takes a string and then an integer: String.format(getUrl(), "abc", 7) gives the base URL
         * followed by device/abc/producttopicreport/7.
         */
        GET_PRODUCT_TOPIC_REPORT("device/%s/producttopicreport/%d"),
        POST_GET_PRODUCT_PROGRESS("device/getusercourseprogress"),

        /**
         * Subscription
         */
        GET_PLANS("subscriptions/%s/plans/%d"),

        /**
         * Live session count
         */
        POST_SAVE_LIVE_SESSION_COUNT("session/livesessioncount"),

        /**
         * Live chat
         */
        POST_CREATE_LIVE_CHAT(UtterApp.context.getString(R.string.live_chat_create_chat)),

        /**
         * Same argument order as GET_PRODUCT_TOPIC_REPORT: a string segment first, then an
         * integer.
         */
        GET_CATALOGUE_TOPIC_REPORT("device/%s/cataloguetopicreport/%d"),

        GET_PAYMENT_PAYTM_CHECKSUM(UtterApp.context.getString(R.string.post_payment_paytm_checksum));

        /**
         * The path or address set at declaration; setSubUrl can replace it at run time.
         */
        private String subUrl;

        Endpoint(String subUrl) {
            this.subUrl = subUrl;
        }

        /**
         * Reads AppConfig on every call, so a changed base URL takes effect for the next URL
         * built.
         */
        public String getUrl() {
            String url = null;

            // Absolute URLs are returned as they are; the rest are relative to the server base URL
            switch (this) {
                case GET_GOOGLE_TRANSLATE_API_URL:
                case GET_MERRIAM_API_URL:
                case GET_MERRIAM_AUDIO_API_URL:
                case GET_WIKIDICTIONARY_API_URL:
                case POST_SEND_SMS_SUBSCRIPTION:
                case EXOTEL_PHONE_CALL:
                case SLING_APP_PLAY_STORE_URL:
                case SLING_BUSINESS_PLAY_STORE_URL:
                case SLING_TUTOR_APP_PLAY_STORE_URL:
                case BASE_SERVER_URL:
                case POST_LIVE_TUTOR_COUNT:
                case URL_BOT_SCRIPT_S3:
                case POST_GCM_REGISTRATION:
                case POST_REQUEST_OTP:
                case POST_LOGIN_OTP:
                case POST_LOGIN_DIRECT:
                case POST_GROUP_CONFIG:
                case POST_CREATE_LIVE_CHAT:
                case GET_PAYMENT_PAYTM_CHECKSUM:
                    url = this.subUrl;
                    break;
                default:
                    // With a base URL ending in a slash, POST_RATING yields that base followed by
                    // device/rating.
                    url = AppConfig.getInstance().getBaseUrl() + this.subUrl;
            }

            return url;
        }

        /**
         * Replaces the stored value on the shared constant, so every later getUrl or toString on
         * it, from any caller, sees the new value; returns the constant for chaining.
         */
        public Endpoint setSubUrl(String subUrl) {
            this.subUrl = subUrl;
            return this;
        }

        /**
         * Returns the raw stored value, not the full URL, so logging or concatenating a relative
         * constant shows only its path.
         */
        @Override
        public String toString() {
            return this.subUrl;
        }
    }
}
