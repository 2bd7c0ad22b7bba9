package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;

/**
 * Views every chat bubble layout has: the bubble, its time and, except in the audio bubble, its
 * text.
 */
public class BubbleViewHolder extends RecyclerView.ViewHolder {

    RelativeLayout rlBubble;
    TextView tvText;
    TextView tvDateTime;

    public BubbleViewHolder(View itemView) {
        super(itemView);
        rlBubble = itemView.findViewById(R.id.rlBubble);
        tvText = itemView.findViewById(R.id.tvText);
        tvDateTime = itemView.findViewById(R.id.tvDateTime);
    }
}
