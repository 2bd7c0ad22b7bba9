package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;

import com.dordavia.betterplace.R;

/**
 * Views of an image bubble: the image above its caption.
 */
public class ImageBubbleViewHolder extends BubbleViewHolder {

    ImageView ivImage;

    public ImageBubbleViewHolder(View itemView) {
        super(itemView);
        ivImage = itemView.findViewById(R.id.ivImage);
    }
}
