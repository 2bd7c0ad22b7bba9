package com.dordavia.sling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.ui.ProgressDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

/** Small helpers for the screens. */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * The name under which the assets hold a file: asset names are case-sensitive, so the file
     * name is matched ignoring case. A name the assets don't hold is returned as given.
     */
    public static String getAssetName(String fileName) throws IOException {
        String[] assets = UtterApp.appContext.getAssets().list("");
        if (assets != null) {
            for (String asset : assets) {
                if (asset.equalsIgnoreCase(fileName)) {
                    return asset;
                }
            }
        }
        return fileName;
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId, int duration) {
        showToast(UtterApp.appContext.getString(resId), duration);
    }

    public static void showToast(String message, int duration) {
        showToast(message, duration, Gravity.NO_GRAVITY);
    }

    /** Shows the toast from any thread; NO_GRAVITY leaves it in its usual place. */
    public static void showToast(final String message, final int duration, final int gravity) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(UtterApp.appContext, message, duration);
                if (gravity != Gravity.NO_GRAVITY) toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new UiHandler().post(show);
    }

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    /** A snackbar that stays until dismissed, on the view or else on the activity's content. */
    public static Snackbar createSnackbar(Activity activity, View view) {
        return Snackbar.make(view != null ? view : activity.findViewById(android.R.id.content), "",
                Snackbar.LENGTH_INDEFINITE);
    }

    public static void updateSnackbar(Context context, Snackbar snackbar, ConnectionState state) {
        int resId;
        switch (state) {
            case CONNECTED:
            case RECONNECTED:
                resId = R.string.msg_connection_connected;
                break;
            case DISCONNECTED:
                resId = R.string.msg_connection_lost;
                break;
            default:
                resId = R.string.msg_connection_connecting;
                break;
        }
        snackbar.setText(context.getString(resId));
    }

    /** The calling code as the server takes it, digits only: "+91" gives "91". */
    public static String formatCallingCode(String callingCode) {
        return callingCode == null ? "" : callingCode.replaceAll("[^0-9]", "");
    }

    public static void openHomeScreen(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    /** Opens the URL in the browser. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Lets the user pick a mail app with the mail filled in. */
    public static void sendEmail(String[] to, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(email, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UtterApp.appContext.startActivity(chooser);
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) view.setEnabled(enabled);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void vibrate(long milliseconds) {
        Vibrator vibrator = (Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(milliseconds);
    }
}
