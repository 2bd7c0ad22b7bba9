/*
 * Shows one live chat conversation as a list fed by a Firebase query, builds a bubble for each
 * message by its type, and plays audio messages with one shared MediaPlayer. Bubbles and the host
 * screen report user actions through onBubbleEvent, which routes them to scrolling, image preview,
 * recording flags or audio control. Playback state lives partly here (currentAudioBubble,
 * progressTimer) and partly in static fields on AudioBubble, so each audio path updates both and
 * then refreshes the affected row. Lifecycle callbacks pair up: onAttach/onDetach register and
 * unregister bus listeners and the chat subscription, onStart/onStop start and stop the adapter
 * and a one-minute refresh timer, and onDestroyView releases the player.
 */
package com.dordavia.sling.ui.livechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.betterplace.R;
import com.shared.core.logging.Logger;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubble;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubble;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.Bubble;
import com.dordavia.sling.model.viewmodel.livechat.BubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubble;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.TextBubble;
import com.dordavia.sling.model.viewmodel.livechat.TextBubbleViewHolder;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.ui.ConfirmDialog;
import com.dordavia.sling.ui.ProgressDialog;
import com.dordavia.sling.ui.ScrMediaPreview;
import com.dordavia.sling.ui.utils.LinearLayoutManagerWithSmoothScroller;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is both the player's completion and error listener and the listener for bus events
 * and bubble events, so all four kinds of callback act on the same fields below.
 */
public class FrgLiveChatConversation extends BaseFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, EventListener, BubbleEventListener {
    private RecyclerView recyclerView;
    private LiveChatAdapter chatAdapter;
    private ProgressDialog progressDialog;
    private MediaPlayer mediaPlayer;
    private View rootView;

    private Timer refreshTimer;
    private RefreshTask refreshTask;
    /**
     * The audio bubble whose row is being played, paused or seeked; null when no row owns the
     * player, and its positionInList is the row refreshed on every progress tick.
     */
    private AudioBubble currentAudioBubble;
    /**
     * Counts down the clip's duration and polls the player once a second; null while nothing
     * plays.
     */
    private AudioProgressTimer progressTimer;

    /**
     * Last value carried by bubble event 1; when true, the list jumps to the bottom if the user
     * was already there.
     */
    private boolean hasIncomingScroll;
    /**
     * True when the list can't scroll any further down, updated only when scrolling settles, so
     * incoming messages auto-scroll only for a user who was already at the end.
     */
    private boolean isAtBottom = true;
    /**
     * While true, every play, select and seek request is refused with a toast.
     */
    private boolean isRecording;
    /**
     * Row to return to after the image preview; -1 means none, so the next added-message scroll
     * goes to the last row.
     */
    private int pendingScrollPos = -1;
    /**
     * Passed to every bubble's render call; it is set only here, so it stays true.
     */
    private boolean showAvatar = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the player before the views and the adapter, so any bubble bound from the first data
     * already has a player to use.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_live_chat_conversation, container, false);
        createMediaPlayer();
        initViews();
        setupChatIfReady();

        return rootView;
    }

    /**
     * The loading dialog shown here stays up until the adapter's first onDataChanged, or until
     * bubble event 8 reports type 255 or 254.
     */
    private void initViews() {
        recyclerView = rootView.findViewById(R.id.rvFBChatConversation);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
        progressDialog = ToastUtils.createProgressDialog(getContext(), getString(R.string.str_progress_loading_msg));
        progressDialog.show();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Any positive argument asks about downward scrolling, so this is true once
                    // nothing lies below the visible rows.
                    isAtBottom = !recyclerView.canScrollVertically(130);
                }
            }
        });
    }

    /**
     * The adapter is null when no chat was current in onCreateView, so only the refresh timer
     * starts then.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (chatAdapter != null) {
            chatAdapter.startListening();
        }

        startRefreshTimer();
    }

    /**
     * Stopping the timer here matters because a Timer can't be restarted once cancelled; onStart
     * builds a fresh one each time.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (chatAdapter != null) {
            chatAdapter.stopListening();
        }

        stopRefreshTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView builds a player for each view.
        releaseMediaPlayer();
    }

    /**
     * Listener registration here pairs with unregistration in onDetach, so one attach/detach cycle
     * leaves no registration behind.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host returned by getActivity() must be a ScrLiveChatConversation, or this cast throws.
        registerListeners();
        ((ScrLiveChatConversation) getActivity()).setBubbleEventListener(this);
    }

    private void registerListeners() {
        EventBus.getInstance().forEvent(19).register(this, 1000);
        EventBus.getInstance().forEvent(1).register(this, 1000);
        EventBus.getInstance().forEvent(8).register(this, 1000);
    }

    private void unregisterListeners() {
        EventBus.getInstance().forEvent(19).unregister(this);
        EventBus.getInstance().forEvent(1).unregister(this);
        EventBus.getInstance().forEvent(8).unregister(this);
    }

    /**
     * Nothing is built when the controller has no current chat, leaving chatAdapter null; every
     * later use of the adapter in the lifecycle checks for that.
     */
    private void setupChatIfReady() {
        LiveChat currentChat = LiveChatController.getInstance().getCurrentChat();

        if (currentChat != null) {
            createChatAdapter();
            LiveChatController.getInstance().subscribeToChat();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LiveChatController.getInstance().unsubscribeFromChat();
        unregisterListeners();
    }

    /**
     * The query comes from the controller's chat reference, and each child under it becomes one
     * row of type LiveChatConversation.
     */
    private void createChatAdapter() {
        FirebaseRecyclerOptions<LiveChatConversation> options = new FirebaseRecyclerOptions.Builder<LiveChatConversation>()
                .setQuery(LiveChatController.getInstance().getChatReference(), LiveChatConversation.class).build();

        chatAdapter = new LiveChatAdapter(options);
        chatAdapter.startListening();
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(chatAdapter);
    }

    /**
     * Bus events may arrive off the main thread, so the UI work for event 68 and event 26 is sent
     * to the activity's UI thread; event 26 is dropped when the fragment has no activity or is no
     * longer added.
     */
    @Override
    public int onEvent(int eventType, Object eventObj) {
        switch (eventType) {
            case 68:
                showErrorDialog(getString(R.string.msg_not_connected_to_internet));
                break;
            case 26:
                Activity activity = getActivity();
                if (activity != null && isAdded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
                break;
        }

        return 3;
    }

    /**
     * Replaces the live list with fixed dummy bubbles: the input and the list are hidden at once,
     * and the message bubble follows 750 ms later.
     */
    private void showBotHandoff(String agentName, String message) {
        ((ScrLiveChatConversation) getActivity()).setInputVisible(false);
        ToastUtils.setVisible(recyclerView, false);

        View botDummyBubblesLL = rootView.findViewById(R.id.llMsgDummyBubbles);
        ToastUtils.setVisible(botDummyBubblesLL, true);

        // Both shown timestamps use one value ten seconds before now, so the title and the delayed
        // message bubble show the same time.
        String formattedTS = LiveChatController.getInstance().formatTimestamp(getContext(), System.currentTimeMillis() - 10000);
        TextView titleTV = rootView.findViewById(R.id.tvText);
        titleTV.setText(String.format(getString(R.string.msg_bot_handoff_prefill), agentName));

        TextView timeTV = rootView.findViewById(R.id.tvDateTime);
        timeTV.setText(formattedTS);

        //show the message bubble after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The learner may have left the screen during the delay.
                if (getActivity() == null) return;
                // The same rootView is looked up later, so the delayed runnable fills in the
                // message bubble that the first half of this method left hidden.
                View msgBubble = rootView.findViewById(R.id.rlMSGBubble);
                ToastUtils.setVisible(msgBubble, true);

                TextView tvMSG = rootView.findViewById(R.id.tvMsgText);
                tvMSG.setText(message);

                TextView timeMSGTV = rootView.findViewById(R.id.tvMsgDateTime);
                timeMSGTV.setText(formattedTS);

                ((ScrLiveChatConversation) getActivity()).setChatInputState(true,
                        getString(R.string.msg_live_chat_chat_closed));
            }
        }, 750);
    }

    /**
     * Posting delays the scroll until the current message finishes, so rows added in this pass are
     * counted; -9999 means the last row, e.g. with 12 items it becomes 11.
     */
    public void scrollToPosition(final int position, final boolean smoothScroll) {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) return;

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int pos = position;
                if (pos == -9999) {
                    pos = adapter.getItemCount() - 1;
                }

                // An empty list turns -9999 into -1, so this return also covers the case of no
                // rows.
                if (pos < 0) return;

                if (smoothScroll) {
                    recyclerView.smoothScrollToPosition(pos);
                } else {
                    recyclerView.getLayoutManager().scrollToPosition(pos);
                }
            }
        });
    }

    /**
     * Events 2 and 3 scroll to a given row, 4 and 5 start and end recording, 6, 9 and 10 play,
     * select or seek an audio bubble, 7 opens the image preview and 8 carries a pending message
     * from the host.
     */
    @Override
    public void onBubbleEvent(int eventId, Object eventObject) {
        switch (eventId) {
            case 1:
                hasIncomingScroll = (boolean) eventObject;
                if (hasIncomingScroll) {
                    // Posting runs the check after the new row's layout pass, and the scroll
                    // happens only when the user was at the bottom, so reading older messages
                    // isn't interrupted.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isAtBottom) {
                                scrollToPosition(-9999, false);
                            }
                        }
                    });
                }
                break;

            case 3:
                int pos = (Integer) eventObject;
                scrollToPosition(pos, true);
                break;
            case 2:
                int position = (Integer) eventObject;
                scrollToPosition(position, false);
                break;
            case 4:
                // Any audio playing is stopped before recording starts, so the player and the
                // recorder never run together.
                resetAudioState();
                isRecording = true;
                break;
            case 5:
                isRecording = false;
                break;
            case 7:
                LiveChatConversation imgConv = (LiveChatConversation) eventObject;
                // The image's row is kept so the list returns to it when new rows arrive after the
                // preview closes, instead of jumping to the end.
                pendingScrollPos = imgConv.getPos();
                openMediaPreview(imgConv);
                break;
            case 6:
                playAudioBubble(eventObject);
                break;
            case 8:
                // Type 255 turns the screen into the bot handoff view, with a null payload shown
                // as an empty message; type 254 shows an error toast and leaves the screen; other
                // types are ignored.
                ScrLiveChatConversation.PendingMessage pm =(ScrLiveChatConversation.PendingMessage) eventObject;
                switch (pm.getType()) {
                    case 255:
                        dismissDialog(progressDialog);
                        String message = pm.getPayload() == null ? "" : (String) pm.getPayload();
                        showBotHandoff(pm.getTitle(), message);
                        break;
                    case 254:
                        dismissDialog(progressDialog);
                        ToastUtils.showToast(R.string.msg_something_went_wrong, Toast.LENGTH_SHORT);
                        Activity act = getActivity();
                        if (act != null) {
                            act.onBackPressed();
                        }
                }
                break;

            case 9:
                // When a bubble is selected during recording, its row is refreshed and then select
                // itself shows the refusal toast.
                if (isRecording) {
                    clearAudioBubble((AudioBubble) eventObject);
                }

                pauseAudio();
                selectAudioBubble((AudioBubble) eventObject);
                break;

            case 10:
                seekAudioBubble((AudioBubble) eventObject);
                break;
        }
    }

    /**
     * Passes the local file path, caption and formatted creation time to the preview screen, and
     * starts it for a result under request code 105.
     */
    private void openMediaPreview(LiveChatConversation conversation) {
        Intent i = new Intent(getActivity(), ScrMediaPreview.class);
        i.putExtra("EXTRA_IMAGE_PATH", conversation.getLocalMediaPath());
        i.putExtra("EXTRA_CAPTION", conversation.getText());
        i.putExtra("EXTRA_TIME_TEXT", TimeFormatter.format("h:mm aa", conversation.getCreationTS()));
        startActivityForResult(i, 105);
    }

    private void showErrorDialog(final String msg) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog cd = new ConfirmDialog(activity, 0, msg,
                            getString(R.string.dlg_btn_ok),
                            true, null);
                    cd.show();
                }
            });
        }
    }

    /**
     * Toggles play and pause on a tapped audio bubble; a tap on another row first stops the old
     * one and rebinds its row in full, which resets its progress bar.
     */
    private void playAudioBubble(Object eventObject) {
        if (isRecording) {
            ToastUtils.showToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        AudioBubble audioBubble = (AudioBubble) eventObject;
        boolean hasSameSource;
        //Check if we are changing the selected audio bubble
        if (currentAudioBubble != null && audioBubble.positionInList != currentAudioBubble.positionInList) {
            stopAudio();
            //reset the old progress bar
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList);
            currentAudioBubble = null;
        }

        // After a row switch currentAudioBubble is null here, so this is true only when the same
        // row, or a row with the same media path, is tapped again, letting playback resume instead
        // of reloading.
        hasSameSource = currentAudioBubble != null &&
                audioBubble.conversation.getMediaPath().
                        equals(currentAudioBubble.conversation.getMediaPath());

        currentAudioBubble = audioBubble;
        // The static playing flag and active position on AudioBubble are shared by all audio rows,
        // so each row can tell whether it is the one playing.
        AudioBubble.setActiveBubblePos(currentAudioBubble.positionInList);

        // The payload 0 refresh rebinds only part of the row, so the pause shows without a full
        // rebind.
        if (AudioBubble.isPlaying()) {
            pauseAudio();
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList, 0);
        } else {
            startPlayback(hasSameSource);
            ((ScrLiveChatConversation) getActivity()).pausePlayback();
        }
    }

    /**
     * Plays the local copy of the current bubble's audio; a missing or empty path shows an error
     * toast and returns before any state changes.
     */
    public void startPlayback(boolean hasSameSource) {
        String localMediaPath = currentAudioBubble.conversation.getLocalMediaPath();
        if (StringUtils.isEmpty(localMediaPath) || !new File(localMediaPath).exists()) {
            ToastUtils.showToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
            return;
        }

        if (currentAudioBubble != null) {
            AudioBubble.setPlaying(true);
            Logger.log(Log.DEBUG, "FrgLiveChatConversation", "MediaPlayer : Playing");

            // With the same source and a live player, playback resumes from where it was paused
            // without reloading the file.
            if (hasSameSource && mediaPlayer != null) {
                mediaPlayer.start();
                startProgressTimer();
            } else {
                // Resetting a player in the error state throws IllegalStateException, and after
                // releaseMediaPlayer the field is null, so either case builds a new player
                // instead.
                boolean needToRecreate = false;
                try {
                    mediaPlayer.reset();
                } catch (IllegalStateException | NullPointerException e) {
                    needToRecreate = true;
                }
                try {
                    if (needToRecreate) {
                        createMediaPlayer();
                    }

                    mediaPlayer.setDataSource(localMediaPath);
                    // prepare() loads the file on the calling thread before returning; any load
                    // error goes to handlePlaybackError, which clears the playing flag and
                    // releases the player.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                            startProgressTimer();
                        }
                    });
                } catch (IllegalArgumentException ex) {
                    handlePlaybackError(ex);
                } catch (SecurityException ex) {
                    handlePlaybackError(ex);
                } catch (IllegalStateException ex) {
                    handlePlaybackError(ex);
                } catch (IOException ex) {
                    handlePlaybackError(ex);
                }
            }
        }
    }

    /**
     * Clears the shared playing flag even when the player is already gone, and stops the progress
     * timer so ticks no longer poll the player.
     */
    public void pauseAudio() {
        if (currentAudioBubble != null) {
            Logger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Pausing");
            AudioBubble.setPlaying(false);

            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            stopProgressTimer();
        }
    }

    /**
     * Points currentAudioBubble at the bubble just long enough to rebind its row in full, then
     * leaves no current bubble.
     */
    private void clearAudioBubble(@NonNull AudioBubble bubble) {
        currentAudioBubble = bubble;
        chatAdapter.notifyItemChanged(currentAudioBubble.positionInList);
        currentAudioBubble = null;
    }

    /**
     * Makes a bubble the active audio row without starting playback, and after the partial refresh
     * leaves currentAudioBubble null again.
     */
    private void selectAudioBubble(@NonNull AudioBubble bubble) {
        if (isRecording) {
            ToastUtils.showToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        //Reset the Audiobubble state if we are moving between bubbles
        if (currentAudioBubble != null && bubble.positionInList != currentAudioBubble.positionInList) {
            stopAudio();
            //reset the old progress bar
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList);
            currentAudioBubble = null;
        }

        currentAudioBubble = bubble;
        AudioBubble.setActiveBubblePos(currentAudioBubble.positionInList);

        if (currentAudioBubble != null) {
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList, 0);
            currentAudioBubble = null;
        }
    }

    /**
     * Moves playback to the seek position stored on AudioBubble; a playing clip is paused, seeked
     * and resumed, while a stopped one is started and then seeked.
     */
    private void seekAudioBubble(@NonNull AudioBubble bubble) {
        if (isRecording) {
            ToastUtils.showToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        //Reset the Audiobubble state if we are moving between bubbles
        if (currentAudioBubble != null && bubble.positionInList != currentAudioBubble.positionInList) {
            stopAudio();
            //reset the old progress bar
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList);
            currentAudioBubble = null;
        }

        // As in playAudioBubble, this is true only for a seek within the same row or the same
        // media path, so startPlayback resumes the player instead of reloading the file.
        boolean hasSameSource = currentAudioBubble != null &&
                bubble.conversation.getMediaPath().
                        equals(currentAudioBubble.conversation.getMediaPath());
        currentAudioBubble = bubble;
        AudioBubble.setActiveBubblePos(currentAudioBubble.positionInList);

        if (AudioBubble.isPlaying()) {
            pauseAudio();
            mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            startPlayback(hasSameSource);
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList, 0);
        } else {
            startPlayback(hasSameSource);
            // A file the player can't load leaves no player to seek.
            if (mediaPlayer != null) mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            ((ScrLiveChatConversation) getActivity()).pausePlayback();
        }
    }

    /**
     * Does nothing when no bubble is current; otherwise the shared AudioBubble state is cleared
     * before the player check, so the rows reset even when the player is gone.
     */
    public void stopAudio() {
        if (currentAudioBubble != null) {

            Logger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Stopping");
            AudioBubble.reset();
            if (mediaPlayer == null) return;

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Reset returns the player to its idle state, which setDataSource needs before the
            // next clip can load.
            mediaPlayer.reset();

            stopProgressTimer();
        }
    }

    /**
     * Each new player reports completion and errors back to this fragment, so finished or failed
     * clips reset the active row.
     */
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    private void releaseMediaPlayer() {
        Logger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Releasing resources");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Setting the field to null lets later calls see that no player exists; startPlayback then
        // builds a new one when reset throws.
        mediaPlayer = null;
    }

    /**
     * Releases the player on any load failure, so the next play builds a fresh one instead of
     * reusing a failed one.
     */
    private void handlePlaybackError(Exception ex) {
        Logger.log(Log.ERROR, "FrgLiveChatConversation", "AudioBubble : handlePlayExceptions(): " + "Exception: " + ex.getMessage());
        AudioBubble.setPlaying(false);
        releaseMediaPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        resetAudioState();
    }

    /**
     * A playback error shows a toast, resets the active row and releases the player.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.log(Log.ERROR, "FrgLiveChatConversation", "AudioBubble: onError(): what: " + what + " extra: " + extra);
        ToastUtils.showToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
        resetAudioState();
        releaseMediaPlayer();
        return false;
    }

    private void startProgressTimer() {
        // The countdown runs for the clip's length and ticks every 1000 ms, e.g. a 45000 ms clip
        // gives about 45 ticks before it ends.
        progressTimer = new AudioProgressTimer(mediaPlayer.getDuration(), 1000);
        progressTimer.start();
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Rows mirror the chat query's children; each view type comes from the model's type and picks
     * both the layout and the bubble class that renders it.
     */
    class LiveChatAdapter extends FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder> {

        Handler handler = new Handler();
        /**
         * Scrolls to the row saved before the image preview if one is set, otherwise to the last
         * row, and clears the saved row so it is used only once.
         */
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToPosition(pendingScrollPos != -1 ? pendingScrollPos : -9999, false);

                if (pendingScrollPos != -1) {
                    pendingScrollPos = -1;
                }
            }
        };


        public LiveChatAdapter(@NonNull FirebaseRecyclerOptions<LiveChatConversation> options) {
            super(options);
        }

        @Override
        public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
            super.onChildChanged(type, snapshot, newIndex, oldIndex);
            // Each added child restarts a 200 ms delay, so a burst such as the first load of 50
            // messages ends in one scroll, 200 ms after the last add.
            if (type == ChangeEventType.ADDED) {
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, 200);
            }
        }

        /**
         * The first full delivery of data from the query closes the loading dialog opened in
         * initViews.
         */
        @Override
        public void onDataChanged() {
            super.onDataChanged();
            dismissDialog(progressDialog);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A text holder is the fallback, so a view type with no case of its own, such as 6,
            // still gets a text bubble layout, matching createBubble's default.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_bubble_text, parent, false);
            BubbleViewHolder viewHolder = new TextBubbleViewHolder(v);
            View cV;

            switch (viewType) {
                case 3:
                    cV = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_bubble_image, parent, false);
                    viewHolder = new ImageBubbleViewHolder(cV);
                    break;

                case 2:
                    cV = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_bubble_audio, parent, false);
                    viewHolder = new AudioBubbleViewHolder(cV);
                    break;

                case 1:
                    cV = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_bubble_text, parent, false);
                    viewHolder = new TextBubbleViewHolder(cV);
                    break;

                case 8:
                    cV = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_chat_bubble_action, parent, false);
                    viewHolder = new ActionBubbleViewHolder(cV);
                    break;
            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            LiveChatConversation model = getItem(position);
            return model.getType();
        }

        @Override
        protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull LiveChatConversation model) {
            // Binding can still run after the fragment has left its activity; rendering then would
            // need a context, so the row is skipped.
            if (FrgLiveChatConversation.this.getActivity() == null) return;
            // Each model gets its database key before rendering, so a bubble can refer to its own
            // message.
            model.setId(getRef(position).getKey());
            Bubble baseBubble = createBubble(model);
            baseBubble.render(FrgLiveChatConversation.this.getContext(), (BubbleViewHolder) holder, position, showAvatar);
        }
    }

    /**
     * Acts as a one-second poller for the active audio row, pushing elapsed time and percent
     * progress into AudioBubble's shared state.
     */
    public class AudioProgressTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        AudioProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();

            String timeText = TimeFormatter.formatDuration(currentPosition);
            AudioBubble.setTimeElapsed(timeText);

            // Progress is a whole percent of the clip played, e.g. 15000 ms into a 45000 ms clip
            // gives 1500000 / 45000 = 33; a zero duration gives 0 to avoid dividing by zero.
            int progress = duration > 0 ? (currentPosition * 100) / duration : 0;
            AudioBubble.setAudioProgress(progress);

            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList, 0);
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Picks the bubble class from the model type with TextBubble as the default, so types 6 and
     * any unknown type render as text; the classes must match onCreateViewHolder because render
     * casts the holder.
     */
    public Bubble createBubble(LiveChatConversation model) {
        LiveChat currentChat = LiveChatController.getInstance().getCurrentChat();
        Bubble bubble = new TextBubble(model, currentChat, this);

        switch (model.getType()) {
            case 3:
                bubble = new ImageBubble(model, currentChat, this);
                break;
            case 2:
                bubble = new AudioBubble(model, currentChat, this);
                break;

            case 1:
                bubble = new TextBubble(model, currentChat, this);
                break;
            case 6:
                break;

            case 8:
                bubble = new ActionBubble(model, currentChat, this);
                break;

            default:
                break;
        }

        return bubble;
    }

    /**
     * Any playing audio is stopped when the screen loses focus, so it doesn't keep going in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        resetAudioState();
    }

    /**
     * Stops playback and refreshes the active row, then leaves no current bubble; with no current
     * bubble this does nothing.
     */
    private void resetAudioState() {
        if (currentAudioBubble != null) {
            stopAudio();
            chatAdapter.notifyItemChanged(currentAudioBubble.positionInList, 0);
            currentAudioBubble = null;
        }
    }

    /**
     * Both the timer and its task are cancelled and cleared, so the next onStart makes new ones.
     */
    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // The first run happens at once, then every 60000 ms, on the Timer's own background
        // thread.
        refreshTimer.schedule(refreshTask, 0, 1 * 60 * 1000);
    }

    /**
     * Redraws all rows once a minute, so values that change with the clock are drawn again without
     * new data.
     */
    public class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if (chatAdapter != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Adapter notifications have to run on the main thread, so the call is sent
                    // there, and it is skipped once the fragment has no activity.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
