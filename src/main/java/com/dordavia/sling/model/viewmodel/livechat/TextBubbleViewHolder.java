package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;

/**
 * Views of a text bubble: those every bubble has.
 */
public class TextBubbleViewHolder extends BubbleViewHolder {

    public TextBubbleViewHolder(View itemView) {
        super(itemView);
    }
}
