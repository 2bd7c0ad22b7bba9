package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.betterplace.R;

/**
 * An icon, a message and an action button (btnAction), closed with ivCancel. Back does not close
 * it: the two buttons are the ways out, and both carry the dialog's number as their tag.
 */
public class SuspendedDialog extends Dialog {

    public SuspendedDialog(Context context, int dialogId, String message, String actionText, int iconResId,
                           View.OnClickListener actionListener, View.OnClickListener cancelListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_suspended);
        setCancelable(false);
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(iconResId);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        Button action = findViewById(R.id.btnAction);
        action.setText(actionText);
        action.setTag(dialogId);
        action.setOnClickListener(actionListener);
        View cancel = findViewById(R.id.ivCancel);
        cancel.setTag(dialogId);
        cancel.setOnClickListener(cancelListener);
    }
}
