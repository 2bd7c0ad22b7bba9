/*
 * A title-less dialog from dlg_progress whose message text can be changed, so one instance can be
 * reused across steps, as VerificationCodeFragment does with its verify and resend requests.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.dordavia.betterplace.R;

/** A spinner with a message. */
public class ProgressDialog extends Dialog {

    private final TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_progress);
        messageView = findViewById(R.id.tvMessage);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
