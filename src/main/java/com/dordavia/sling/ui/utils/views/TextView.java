/*
 * Adds nothing to AppCompatTextView: its three constructors pass their arguments straight through,
 * so the view can be built in code or inflated from layouts with attributes and a style.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view the app's layouts use. */
public class TextView extends AppCompatTextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
