package com.dordavia.sling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;

public final class AppConfig {

    private static AppConfig instance;

    private AppConfig() {
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /** The server's base URL: the BASE_URL setting the config sync stores, else base_server_url. */
    public String getBaseUrl() {
        return PreferenceStore.getInstance().getString("BASE_URL",
                UtterApp.appContext.getString(R.string.base_server_url));
    }

    /** Opens the help and support page. */
    public void openHelpshift(Context context) {
        openHelpshift(context, null);
    }

    /** Opens the help and support page at a topic's section, e.g. "Payment Options". */
    public void openHelpshift(Context context, String topic) {
        Uri.Builder page = Uri.parse(context.getString(R.string.support_page_url)).buildUpon();
        if (StringUtils.isNotEmpty(topic)) {
            page.appendQueryParameter("topic", topic);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, page.build());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Writes to support by mail with the subject, naming the signed-in user when there is one. */
    public void contactSupport(Activity activity, String subject) {
        String userName = PreferenceStore.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {activity.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, StringUtils.isEmpty(userName) ? activity.getString(R.string.contact_support_mail_body)
                : activity.getString(R.string.payment_help_mail_body, userName));
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** Whether the app offers expert chat at all. */
    public boolean isLiveChatEnabled() {
        return UtterApp.isChatEnabled;
    }

    /** Whether the learner may write in expert chats: chat is offered and this is not the tutors' app. */
    public boolean isChatInputEnabled() {
        return isLiveChatEnabled() && !UtterApp.isTutorMode;
    }
}
