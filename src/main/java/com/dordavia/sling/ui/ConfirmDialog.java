package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dordavia.betterplace.R;

/**
 * A message with one or two buttons. Both buttons carry the dialog's number as their tag, so one
 * listener tells the dialogs apart; a tap closes the dialog, then reaches the listener if any.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private final View.OnClickListener listener;

    public ConfirmDialog(Context context, int dialogId, String message, String positiveText,
                         boolean cancelable, View.OnClickListener listener) {
        this(context, dialogId, message, positiveText, null, cancelable, listener);
    }

    public ConfirmDialog(Context context, int dialogId, String message, String positiveText,
                         String negativeText, boolean cancelable, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_confirm);
        setCancelable(cancelable);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        bindButton(R.id.btnPositive, positiveText, dialogId);
        bindButton(R.id.btnNegative, negativeText, dialogId);
    }

    private void bindButton(int buttonId, String text, int dialogId) {
        Button button = findViewById(buttonId);
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setTag(dialogId);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) listener.onClick(v);
    }
}
