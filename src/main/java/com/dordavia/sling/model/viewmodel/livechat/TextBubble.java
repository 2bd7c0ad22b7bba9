/*
 * Draws a text message. The shared render sets the side, text and time; then the text size is
 * applied and the status background chosen.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.util.TypedValue;

import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.BubbleEventListener;

/**
 * Chat bubble with a text message.
 */
public class TextBubble extends Bubble {

    public TextBubble(LiveChatConversation conversation, LiveChat liveChat, BubbleEventListener fragmentListener) {
        super(conversation, liveChat, fragmentListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder bubbleViewHolder, int position, boolean showAvatar) {
        super.render(context, bubbleViewHolder, position, showAvatar);
        // Uses dip units, so the text scales with screen density but not with the user's font-size
        // setting.
        bubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
    }
}
