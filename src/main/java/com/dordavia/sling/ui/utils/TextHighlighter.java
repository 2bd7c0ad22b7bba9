package com.dordavia.sling.ui.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordavia.sling.model.SelectedTextIndices;

import java.util.ArrayList;

/**
 * Colours ranges of a TextView's text.
 */
public class TextHighlighter {

    private Context context;

    public TextHighlighter(Context context) {
        this.context = context;
    }

    /**
     * Shows the view's text again with each range in the colour of the given colour resource.
     */
    public void highlight(TextView textView, ArrayList<SelectedTextIndices> indices, int colorRes) {
        SpannableString text = new SpannableString(textView.getText());
        int color = ContextCompat.getColor(context, colorRes);
        for (SelectedTextIndices range : indices) {
            text.setSpan(new ForegroundColorSpan(color), range.getStartIndex(), range.getEndIndex(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
    }
}
