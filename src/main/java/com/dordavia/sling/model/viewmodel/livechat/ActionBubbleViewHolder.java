/*
 * Extends the shared bubble holder with the action label and separator views that ActionBubble
 * reads; both are looked up once, when the holder is built.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;

import com.dordavia.betterplace.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class ActionBubbleViewHolder extends BubbleViewHolder {

    TextView tvActionLabel;
    View vActionSeparator;

    public ActionBubbleViewHolder(View itemView) {
        super(itemView);
        tvActionLabel = (TextView) itemView.findViewById(R.id.tvActionLabel);
        vActionSeparator = itemView.findViewById(R.id.vActionSeparator);
    }
}
