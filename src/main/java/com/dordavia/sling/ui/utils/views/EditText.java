package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The input field the app's layouts use. focusChangeListener hears each gain and loss of focus,
 * besides any OnFocusChangeListener set on the view.
 */
public class EditText extends AppCompatEditText {

    public View.OnFocusChangeListener focusChangeListener;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focusChangeListener != null) focusChangeListener.onFocusChange(this, focused);
    }
}
