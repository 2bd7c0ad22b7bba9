/*
 * Draws an image message: the shared bubble render runs first, then the caption size, the status
 * background and the image. setImage chooses the local file by whether the message is the user's
 * own (sent) or received. The remote name is the bucket URL plus the same relative path. Whether
 * the file exists decides between loading it and showing a placeholder, and the media status
 * decides whether an upload or a download is started.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.betterplace.R;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.util.FileUtils;

import java.io.File;

/**
 * Chat bubble with an image and its caption. A tap on a stored image asks the listener to preview
 * it (event 7, with the message).
 */
public class ImageBubble extends Bubble implements View.OnClickListener {

    private ImageBubbleViewHolder imageBubbleViewHolder;

    public ImageBubble(LiveChatConversation conversation, LiveChat liveChat, BubbleEventListener fragmentListener) {
        super(conversation, liveChat, fragmentListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder bubbleViewHolder, int position, boolean showAvatar) {
        super.render(context, bubbleViewHolder, position, showAvatar);
        // The adapter must pair this bubble with an ImageBubbleViewHolder; any other holder type
        // fails this cast.
        imageBubbleViewHolder = (ImageBubbleViewHolder) bubbleViewHolder;
        imageBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
        setImage();
    }

    /**
     * Shows the stored image; as in the audio bubble, status 2 uploads a stored file and status 3
     * downloads a missing one, which shows once the message is redrawn.
     */
    private void setImage() {
        String relativePath = conversation.getMediaPath();
        String filePath = FileUtils.getMediaFilePath(isMine() ? FileUtils.MediaDirection.SENT : FileUtils.MediaDirection.RECEIVED, FileUtils.MediaType.IMAGE, relativePath);
        // Uses the same relative path as the local file, so an upload and a later download address
        // the same object.
        String serverFileName = TransferManager.getInstance().getBucketUrl() + relativePath;
        if (new File(filePath).exists()) {
            if (conversation.getMediaStatus() == 2) {
                LiveChatController.getInstance().startUpload(conversation.getId(), filePath, serverFileName);
            }
            Glide.with(context).load(new File(filePath))
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.product_image_placeholder))
                    .into(imageBubbleViewHolder.ivImage);
            imageBubbleViewHolder.ivImage.setOnClickListener(this);
        } else {
            imageBubbleViewHolder.ivImage.setImageResource(R.drawable.product_image_placeholder);
            // Cleared because a recycled view may still hold the listener from an earlier image
            // bubble. A tap would then ask to preview a file that is not stored.
            imageBubbleViewHolder.ivImage.setOnClickListener(null);
            if (conversation.getMediaStatus() == 3) {
                LiveChatController.getInstance().startDownload(conversation.getId(), serverFileName, filePath);
            }
        }
    }

    @Override
    public void onClick(View view) {
        fragmentListener.onBubbleEvent(7, conversation);
    }
}
