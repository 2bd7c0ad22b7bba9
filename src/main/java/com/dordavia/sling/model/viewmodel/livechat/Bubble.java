package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dordavia.betterplace.R;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.util.TimeFormatter;

/**
 * One message of the chat list, drawn into a recycled {@link BubbleViewHolder}. render fills what
 * every bubble shares (side, text, time); each bubble type then sets its size, background and own
 * views.
 */
public abstract class Bubble {

    public LiveChatConversation conversation;
    public int positionInList;
    protected LiveChat liveChat;
    protected BubbleEventListener fragmentListener;
    protected Context context;
    /** Message text size, in dip. */
    protected int mTextSize = 16;
    private BubbleViewHolder viewHolder;

    public Bubble(LiveChatConversation conversation, LiveChat liveChat, BubbleEventListener fragmentListener) {
        this.conversation = conversation;
        this.liveChat = liveChat;
        this.fragmentListener = fragmentListener;
    }

    /**
     * @param showAvatar unused: the bubble layouts have no avatar
     */
    public void render(Context context, BubbleViewHolder bubbleViewHolder, int position, boolean showAvatar) {
        this.context = context;
        this.viewHolder = bubbleViewHolder;
        positionInList = position;
        conversation.setPos(position);
        // The learner's messages sit on the right, the tutor's on the left.
        ((LinearLayout) bubbleViewHolder.itemView).setGravity(isMine() ? Gravity.END : Gravity.START);
        if (bubbleViewHolder.tvText != null) {
            bubbleViewHolder.tvText.setText(conversation.getText());
        }
        bubbleViewHolder.tvDateTime.setText(TimeFormatter.format("h:mm aa", conversation.getCreationTS()));
    }

    protected boolean isMine() {
        return conversation.isMine();
    }

    /**
     * Gives the bubble the background of its status: 1 correct, 2 wrong, 3 normal. Any other status
     * leaves the background the recycled view already had.
     */
    protected void setBackground() {
        int background = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1:
                background = isMine() ? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                break;
            case 2:
                background = isMine() ? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                break;
            case 3:
                background = isMine() ? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                break;
        }
        if (background != -1) {
            viewHolder.rlBubble.setBackgroundResource(background);
        }
    }
}
