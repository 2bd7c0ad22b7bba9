/*
 * Renders a chat bubble that has a tappable action label under its text, and handles taps on that
 * label. render fills the common bubble parts through Bubble and sizes the text. It then picks a
 * background from the message's correct/incorrect status and wires the label; a posted pass after
 * layout widens the label and its separator. A tap runs the action coded in the message: it opens
 * either this app's store details page or a payment link. It then marks the action done in
 * ChatMessageManager, pushes the updated message and logs an analytics event.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dordavia.betterplace.R;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.chat.ChatMessageManager;

public class ActionBubble extends Bubble implements View.OnClickListener{

    /**
     * Holder from the latest render. setAction, setBackground, the posted runnable and onClick's
     * view checks all work on it, so render must run before any of them.
     */
    private ActionBubbleViewHolder actionBubbleViewHolder;

    public ActionBubble(LiveChatConversation learnosityMessage, LiveChat liveChat, BubbleEventListener fragmentListener) {
        super(learnosityMessage, liveChat, fragmentListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder bubbleViewHolder, int position, boolean showAvatar){
        super.render(context, bubbleViewHolder, position, showAvatar);
        // The adapter must hand this bubble an ActionBubbleViewHolder; any other holder type fails
        // here with a ClassCastException.
        actionBubbleViewHolder = ((ActionBubbleViewHolder) bubbleViewHolder);
        actionBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        // Both calls dereference actionBubbleViewHolder, so they must come after it is assigned
        // above.
        setBackground();
        setAction();
    }

    private void setAction() {
        actionBubbleViewHolder.tvActionLabel.setText(conversation.getActnLbl());
        final RelativeLayout.LayoutParams actionSeparatorLayoutParams = (RelativeLayout.LayoutParams) actionBubbleViewHolder.vActionSeparator.getLayoutParams();
        final RelativeLayout.LayoutParams tvActionLabelLayoutParams = (RelativeLayout.LayoutParams) actionBubbleViewHolder.tvActionLabel.getLayoutParams();
        // Widths are only known after layout, so the separator and label are matched to the wider view afterwards
        actionBubbleViewHolder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int tvtextWidth = actionBubbleViewHolder.tvText.getMeasuredWidth();
                int actionLabelWidth = actionBubbleViewHolder.tvActionLabel.getMeasuredWidth();

                // The separator and label take the larger width. For example, text 300 px and
                // label 200 px give both 300 px; with the label wider, they keep the label's
                // width.
                if(tvtextWidth > actionLabelWidth) {
                    actionSeparatorLayoutParams.width = actionBubbleViewHolder.tvText.getMeasuredWidth();
                    tvActionLabelLayoutParams.width = actionBubbleViewHolder.tvText.getMeasuredWidth();
                } else {
                    actionSeparatorLayoutParams.width = actionLabelWidth;
                    tvActionLabelLayoutParams.width = actionBubbleViewHolder.tvActionLabel.getMeasuredWidth();
                }
                actionBubbleViewHolder.vActionSeparator.setLayoutParams(actionSeparatorLayoutParams);
                actionBubbleViewHolder.tvActionLabel.setLayoutParams(tvActionLabelLayoutParams);
                // Changing layout params alone does not re-measure the row, so a new layout pass
                // is requested.
                actionBubbleViewHolder.itemView.requestLayout();
            }
        });

        // The label carries the message's action code as its tag, and this bubble is its click
        // listener.
        actionBubbleViewHolder.tvActionLabel.setTag(conversation.getAction());
        actionBubbleViewHolder.tvActionLabel.setOnClickListener(this);
    }

    @Override
    protected void setBackground(){
        // A value of -1 means no match. Statuses other than 1 to 3 leave rlBubble with whatever
        // background it already had. The right or left drawable follows isMine().
        int idLiveChatBubbleBackground = -1;
        switch (conversation.getCorrectIncorrectStatus()){
            case 1:
                idLiveChatBubbleBackground = isMine() ? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                break;
            case 2:
                idLiveChatBubbleBackground = isMine() ? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                break;
            case 3:
                idLiveChatBubbleBackground = isMine() ? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                break;
        }

        if(idLiveChatBubbleBackground != -1){
            actionBubbleViewHolder.rlBubble.setBackgroundResource(idLiveChatBubbleBackground);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.tvActionLabel) {
            boolean changeActionStatus = false;
            int anlRes = -1;
            switch (conversation.getAction()) {
                case 1:
                    // Builds a store details URL from this app's own package name. setPackage
                    // limits the intent to that store app, so it throws ActivityNotFoundException
                    // when that app is absent.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    intent.setPackage("com.android.vending");
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.showToast(R.string.error_something_went_wrong, Toast.LENGTH_SHORT);
                    }
                    // The action counts as done even when no activity could be started and only
                    // the error toast was shown.
                    changeActionStatus = true;
                    anlRes = R.string.anl_expert_chat_req_review_clicked;
                    break;
                case 2:
                    // An already subscribed user only gets a toast. The early return skips the
                    // status update and the analytics event.
                    if(PlanManager.getInstance().isSubscribed()) {
                        ToastUtils.showToast(context.getString(R.string.msg_lc_action_error_already_subscribed), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("helpshift://store.example/catalogue_payment")));
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showToast(R.string.error_something_went_wrong, Toast.LENGTH_SHORT);
                        }
                        anlRes = R.string.anl_expert_chat_req_payment_clicked;
                        changeActionStatus = true;
                    }
                    break;
            }

            // Only actions 1 and 2 set this flag, so any other action code changes nothing and
            // logs nothing.
            if (changeActionStatus) {
                ChatMessageManager.getInstance().updateActionStatus(conversation, true);
                // The updated message is sent through the remote LiveChatController, together with
                // the current chat from the livechat one.
                com.dordavia.sling.remote.LiveChatController.getInstance().updateMessage(conversation, LiveChatController.getInstance().getCurrentChat());
            }

            if(anlRes > -1) {
                Analytics.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Expert Chat", "BTN_CLICKED", context.getString(anlRes)).build());
            }
        }
    }
}
