/*
 * Renders an audio message bubble with play/pause, retry, a loading spinner and a seek bar, and
 * reports user actions to the BubbleEventListener as numbered events. Playback state lives in
 * static fields shared by every AudioBubble: the adapter position of the active bubble, whether it
 * plays, its progress, its elapsed label and the last seek target. Only the bubble whose position
 * matches shows that shared progress; the others show their own duration. Rendering also checks
 * the local media file and starts an upload or download through LiveChatController by media
 * status, which decides the visible controls.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.ToastUtils;

import java.io.File;

public class AudioBubble extends Bubble implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static String TAG = AudioBubble.class.getSimpleName();
    /**
     * Static playback state, shared by all instances and set from outside through the static
     * setters. timeElapsed reads UtterApp.appContext when the class loads, so that context must
     * already be set.
     */
    private static boolean isPlaying = false;
    private static String timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
    private static int audioProgress = 0;
    private static int audioSeek = 0;
    /**
     * Adapter position of the active bubble; -1 means none.
     */
    private static int activeBubblePos = -1;
    /**
     * Set on each render by comparing the render position with activeBubblePos.
     */
    private boolean isActive;

    private AudioBubbleViewHolder audioBubbleViewHolder;

    public AudioBubble(LiveChatConversation learnosityMessage, LiveChat liveChat, BubbleEventListener fragmentListener) {
        super(learnosityMessage, liveChat, fragmentListener);
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void render(Context context, BubbleViewHolder bubbleViewHolder, int position, boolean showAvatar) {
        super.render(context, bubbleViewHolder, position, showAvatar);

        // A recycled bubble becomes active only when its current position equals the shared
        // position. That is why the position must be updated when rows shift.
        isActive = activeBubblePos == position;
        audioBubbleViewHolder = ((AudioBubbleViewHolder) bubbleViewHolder);
        setBackground();
        setMediaBackground();

        audioBubbleViewHolder.ivPlayPause.setTag(this);

        int progress = 0;
        String duration;
        // The active bubble shows the shared elapsed label and progress; any other bubble shows
        // its full duration and an empty bar.
        if(isActive) {
            duration = String.valueOf(timeElapsed);
            progress = audioProgress;
        } else {
            duration = TimeFormatter.formatDuration(conversation.getDuration());
        }

        audioBubbleViewHolder.sbAudioProgress.setOnSeekBarChangeListener(this);
        audioBubbleViewHolder.tvAudioTimeElapsed.setText(duration);
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);
    }

    private void setMediaBackground(){
        int mediaStatus = conversation.getMediaStatus();

        String relativePath = conversation.getMediaPath();
        // The file path depends on whether this message was sent by the user or received.
        String filePath = FileUtils.getMediaFilePath(isMine() ? FileUtils.MediaDirection.SENT : FileUtils.MediaDirection.RECEIVED, FileUtils.MediaType.AUDIO, relativePath);
        File mediaFile = new File(filePath);

        boolean isLoading;
        boolean isFileAvailable;
        if(mediaFile.exists()) {
            // With a local file present, play is clickable and retry is detached.
            audioBubbleViewHolder.ivPlayPause.setOnClickListener(this);

            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
            // status 2: local file still has to be uploaded
            if(mediaStatus == 2) {
                String serverFileName = TransferManager.getInstance().getBucketUrl() + conversation.getMediaPath();
                LiveChatController.getInstance().startUpload(conversation.getId(), filePath, serverFileName);
            }
            isLoading = false;
            isFileAvailable = true;
        } else if(mediaStatus == 3) {
            // status 3: remote file still has to be downloaded
            String mediaPath = FileUtils.getMediaFilePath(isMine() ? FileUtils.MediaDirection.SENT : FileUtils.MediaDirection.RECEIVED, FileUtils.MediaType.AUDIO, relativePath);
            String serverFileName = TransferManager.getInstance().getBucketUrl() + relativePath;
            LiveChatController.getInstance().startDownload(conversation.getId(), serverFileName, mediaPath);

            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
            isLoading = true;
            isFileAvailable = false;
        } else {
            isLoading = false;
            isFileAvailable = false;
        }

        boolean showRetry;
        // This switch can override the flags from above. For example, status 2 with the file
        // present sets isLoading, so the spinner shows and play stays hidden while the upload
        // runs. Status 1 shows retry whether or not the file exists.
        switch (mediaStatus) {
            case 1:
                audioBubbleViewHolder.ivAudioRetry.setOnClickListener(this);
                showRetry = true;
                break;
            case 2:
                audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
                showRetry = false;
                isLoading = true;
                break;
            default:
                showRetry = false;
                break;
        }

        ToastUtils.setVisible(audioBubbleViewHolder.pbAudioLoading, isLoading);
        ToastUtils.setVisible(audioBubbleViewHolder.ivAudioRetry, showRetry);
        // Play is shown, and the seek bar enabled, only when the file is present and neither
        // loading nor retry is showing.
        ToastUtils.setVisible(audioBubbleViewHolder.ivPlayPause, isFileAvailable && !isLoading && !showRetry);
        ToastUtils.setEnabled(audioBubbleViewHolder.sbAudioProgress, isFileAvailable && !isLoading && !showRetry);
    }

    @Override
    protected void setBackground(){
        // Computed before the switch because the play or pause icon depends on both the shared
        // isPlaying flag and this bubble's isActive.
        boolean showPlay = showPlay();

        int playPauseDrawable = -1;
        int mediaBackground = -1;
        int delimiterDrawable = -1;
        int backgroundRes = -1;

        // The status picks a matching set of drawables and colours. Any status other than 1 to 3
        // leaves every value at -1, so those views keep their current look.
        switch (conversation.getCorrectIncorrectStatus()){
            case 1:
                playPauseDrawable = showPlay ? R.drawable.chat_audioplay_correct : R.drawable.chat_audiopause_right;
                mediaBackground = R.drawable.audio_bubble_seekbar_progress_bg_correct;
                delimiterDrawable = R.color.pb_audio_play_correct_background;
                backgroundRes =  isMine() ? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                break;
            case 2:
                playPauseDrawable = showPlay ? R.drawable.chat_audioplay_wrong : R.drawable.chat_audiopause_wrong;
                mediaBackground = R.drawable.audio_bubble_seekbar_progress_bg_incorrect;
                delimiterDrawable = R.color.pb_audio_play_incorrect_background;
                backgroundRes = isMine() ? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                break;
            case 3:
                playPauseDrawable = showPlay ? R.drawable.chat_audioplay_normal : R.drawable.chat_audiopause_normal;
                mediaBackground = R.drawable.audio_bubble_seekbar_progress_bg;
                delimiterDrawable = R.color.pb_audio_play_tutor_background;
                backgroundRes = isMine() ? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                break;
        }

        if(backgroundRes != -1){
            audioBubbleViewHolder.rlBubble.setBackgroundResource(backgroundRes);
        }

        Resources resources = context.getResources();
        if(playPauseDrawable != -1) {
            audioBubbleViewHolder.ivPlayPause.setImageDrawable(resources.getDrawable(playPauseDrawable));
        }

        if(mediaBackground != -1) {
            audioBubbleViewHolder.sbAudioProgress.setProgressDrawable(resources.getDrawable(mediaBackground));
        }

        if(delimiterDrawable != -1) {
            audioBubbleViewHolder.tvAudioTimeElapsed.setTextColor(context.getResources().getColor(delimiterDrawable));
        }

        // The thumb is set outside the switch, because getSeekBarThumbRes has its own default for
        // other statuses.
        int idSeekBarThumb = getSeekBarThumbRes();
        Drawable thumb = context.getResources().getDrawable(idSeekBarThumb);
        audioBubbleViewHolder.sbAudioProgress.setThumb(thumb);
    }

    private boolean showPlay() {
        // The pause icon appears only on the active bubble while it plays; every other case shows
        // play.
        return !isActive || !isPlaying;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivPlayPause:
                // Play/pause taps are passed to the listener as event 6, with this bubble, for the
                // listener to handle playback.
                fragmentListener.onBubbleEvent(6, this);
                break;
            case R.id.ivAudioRetry:
                // Retry hands the whole message back to LiveChatController to sync its media
                // again.
                LiveChatController.getInstance().syncMedia(conversation);
                break;
        }
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void setPlaying(boolean isPlaying) {
        AudioBubble.isPlaying = isPlaying;
    }

    public static void setTimeElapsed(String timeElapsed) {
        AudioBubble.timeElapsed = timeElapsed;
    }

    public static void setAudioProgress(int audioProgress) {
        AudioBubble.audioProgress = audioProgress;
    }

    public static void setActiveBubblePos(int activeBubblePos) {
        AudioBubble.activeBubblePos = activeBubblePos;
    }

    /**
     * Returns the shared playback state to its startup values; audioSeek is left as it is.
     */
    public static void reset() {
        isPlaying = false;
        timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
        audioProgress = 0;
        activeBubblePos = -1;
    }

    public static int getAudioSeek() {
        return audioSeek;
    }

    public static void setAudioSeek(int audioSeek) {
        AudioBubble.audioSeek = audioSeek;
    }

    private int getSeekBarThumbRes() {
        // Reads the shared audioProgress, so the thumb is inactive whenever that value is 0.
        boolean isAtStart = (audioProgress == 0);
        int itemStat = conversation.getCorrectIncorrectStatus();

        int idSeekBarThumb;

        switch (itemStat) {
            case 1:
                idSeekBarThumb = isAtStart ? R.drawable.audio_bubble_thumb_deactive_correct : R.drawable.audio_bubble_thumb_active_correct;
                break;
            case 2:
                idSeekBarThumb = isAtStart ? R.drawable.audio_bubble_thumb_deactive_incorrect : R.drawable.audio_bubble_thumb_active_incorrect;
                break;
            case 3:
            //Tutor
            default:
                idSeekBarThumb = isAtStart ? R.drawable.audio_bubble_thumb_deactive : R.drawable.audio_bubble_thumb_active;
                break;
        }
        return idSeekBarThumb;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs when render calls setProgress, so the thumb is refreshed on programmatic
        // changes too.
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);

        if (fromUser) {
            // Treats progress as a percentage of the duration: progress 25 with a duration of
            // 80000 gives 25 * 80000 / 100 = 20000, in the same unit as getDuration().
            int progressMillis = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);

            AudioBubble.setTimeElapsed(TimeFormatter.formatDuration(progressMillis));
            AudioBubble.setAudioProgress(seekBar.getProgress());

            // Only drags by the user update the shared state and send event 9; programmatic
            // changes just redraw the thumb.
            fragmentListener.onBubbleEvent(9, this);
        }

        int idSeekBarThumb = getSeekBarThumbRes();

        Drawable thumb = context.getResources().getDrawable(idSeekBarThumb);
        audioBubbleViewHolder.sbAudioProgress.setThumb(thumb);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touch start stores the current position as the elapsed label and progress, and sends the
        // same event 9 as a drag.
        int progress = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);
        AudioBubble.setTimeElapsed(TimeFormatter.formatDuration(progress));
        AudioBubble.setAudioProgress(seekBar.getProgress());

        fragmentListener.onBubbleEvent(9, this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AudioBubble.setAudioProgress(seekBar.getProgress());
        // On release the same percentage conversion gives the seek target, which is stored in
        // audioSeek before event 10 is sent.
        int seek = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);
        AudioBubble.setAudioSeek(seek);

        fragmentListener.onBubbleEvent(10, this);
    }
}
