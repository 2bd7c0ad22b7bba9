package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** A dialog without a title bar whose content the caller sets: the media picker, the upgrade notice. */
public class MediaPickerDialog extends Dialog {

    public MediaPickerDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
