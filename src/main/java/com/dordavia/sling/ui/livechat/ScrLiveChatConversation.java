/*
 * Runs a live chat screen that reads its settings from the launching intent, waits for the
 * required permissions, then registers with the EventBus and asks LiveChatController for the
 * active chat before showing FrgLiveChatConversation in flContainer. Bus events drive most of the
 * UI: they swap the fragment in, switch between the message input and the start-new-chat view,
 * update the title and typing text, and show a connection Snackbar. Holding the mic runs a
 * circular reveal whose end starts AudioRecorder; the stop, play, delete and send controls then
 * work on the recorded file through a shared MediaPlayer and two CountDownTimer subclasses. The
 * recording flag, releasedEarly, recAudioFilePath, mediaPlayer and both timers are shared by the
 * touch, click, lifecycle and event paths, so each path resets the ones it changes. Images and
 * video are picked, captured and captioned in other activities, and onActivityResult sends or
 * deletes the results.
 */
package com.dordavia.sling.ui.livechat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;
import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.Analytics;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.util.AppConfig;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.media.AudioRecorder;
import com.dordavia.sling.network.ConnectionManager;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.ui.BaseActivity;
import com.dordavia.sling.ui.BubbleEventListener;
import com.dordavia.sling.ui.ConfirmDialog;
import com.dordavia.sling.ui.ProgressDialog;
import com.dordavia.sling.ui.ScrAddCaption;
import com.dordavia.sling.ui.ScrCameraPreview;
import com.dordavia.sling.util.AudioFileCleaner;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.FileLimits;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.PermissionChecker;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.chat.ChatMessageManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class responsible for running the live chat conversation UI and lifecycle.
 *
 * <p>
 * The class acts as Listener for Keyboard status and Connection status as well.
 * </p>
 *
 * <p>
 * Accepts intent Extras
 * <ul>
 * <li>EXTRA_CHAT_ID - Id of the conversation.</li>
 * <li>EXTRA_TITLE - Title for the conversation.</li>
 * </ul>
 * </p>
 */
public class ScrLiveChatConversation extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextWatcher, View.OnClickListener, View.OnTouchListener, EventListener {

    /**
     * Class Logging Tag
     */
    private static String logTag = "ScrLiveChatConversation";


    /**
     * Controls of the recorded-clip layout, each wired to onClick in bindViews; recPlayView
     * switches between the play and stop icons as playback starts and stops.
     */
    private ImageView recPlayView, recDeleteView, recSendView;

    /**
     * recordingTimerView shows elapsed recording time and is updated once a second by
     * RecordingCountdownTimer; playingTimerView shows the playback position, or the saved
     * recording length once recording stops.
     */
    private TextView playingTimerView, recordingTimerView;

    /**
     * Tool tip shown when the mic button is released too early
     */
    private TextView recordingToolTip;

    /**
     * Active live chat flag, this is passed in the Intent extras, and defults to true
     */
    private boolean isActiveLiveChat = true;

    /**
     * Chat id string, this is passed in the Intent extras, defaults to ""
     */
    private String chatId;

    /**
     * Chat title from Intent extras
     */
    private String chatTitle;

    /**
     * Bot file name from EXTRA_BOT_FILE_NAME, passed to createLiveChat when no active chat exists;
     * it stays null if the intent has no extras at all.
     */
    private String botFileName;

    /**
     * Whether the screen was opened from a notification; changes what the back
     * button does.
     */
    private boolean arrivingFromNotification;

    /**
     * Chat progress dialog Used to show and hide
     * progress dialogs while chat loads etc.
     */
    private ProgressDialog progressDialog;

    /**
     * {@link BubbleEventListener} instance to send info regarding keyboard and recording status
     */
    private BubbleEventListener chatListener;

    /**
     * Layout for Recorded Audio actions
     */
    private RelativeLayout recordedLayout;

    /**
     * Container of the stop recording action.
     */
    private LinearLayout recStopContainer;

    /**
     * {@link TextView} displayed in place of the message input when the chat is closed.
     */
    private TextView startNewChatView;

    /**
     * Layout for Recording Audio actions
     */
    private RelativeLayout recordingLayout;

    /**
     * Layout holding the recording views
     */
    private RelativeLayout recordingContainer;
    /**
     * {@link ConfirmDialog} instance for recording delete
     * confirmation dialog
     */
    private ConfirmDialog deleteDialog;

    /**
     * Message input layout
     */
    private LinearLayout msgSendLayout;

    /**
     * Keyboard visibility status
     */
    private boolean keyboardVisible;

    /**
     * userNameView starts with the fixed expert label and is later overwritten with typing text on
     * event 251; chatTitleView starts with chatTitle and is replaced by the active chat's title
     * when it has one.
     */
    private TextView userNameView, chatTitleView;
    /**
     * Chat messages edit text
     */
    private EditText messageEditText;
    /**
     * Chat send image view
     */
    private ImageView sendButton, micButton;


    /**
     * {@link BottomSheetDialog} instance for media picker
     */
    private BottomSheetDialog mediaPickerSheet;

    /**
     * Audio playback progress bar
     */
    private ProgressBar audioProgressBar;

    /**
     * Snackbar to display network connection status
     */
    private Snackbar snackbar;

    /**
     * Recorded audio file path
     */
    private String recAudioFilePath;


    /**
     * Media player to play audio
     */
    private MediaPlayer mediaPlayer;

    /**
     * Flag to indicate if audio is being recorded
     */
    private boolean recording;

    /**
     * Wakelock used to prevent screen sleep when recording audio
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Reveal animator shown when audio recording button is pressed
     */
    private Animator revealAnimator;

    /**
     * Recording audio timer
     */
    private CountDownTimer recordingCountdown;

    /**
     * Play recording audio timer
     */
    private CountDownTimer playbackTimer;

    /**
     * Flag to indicate if audio is released early before timer ends
     */
    private boolean releasedEarly;

    /**
     * Start time of the reveal animation
     */
    private long revealStartTime;

    /**
     * Recording timer text shown once the recording stops
     */
    private String savedTimerText;

    /**
     * Output path handed to the camera screen; kept so that a cancelled capture (request 102) can
     * delete the file.
     */
    private String capturedImagePath;

    /**
     * Set by initialize; onResume only calls initialize while this is still false, so permissions
     * granted after onCreate still lead to one initialization from onResume.
     */
    private boolean started = false;

    /**
     * Initialization waits for the required permissions; without them onResume opens the
     * permission screen, and initialize runs later from onResume or onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_live_chat_conversation);

        if (PermissionChecker.getInstance().hasRequiredPermissions(this)) {
            initialize();
        }

    }

    /**
     * Initializes the screen components and iniates chat
     */
    private void initialize() {
        Intent intent = getIntent();
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The defaults here only apply when a bundle exists; with no extras, chatId,
                // chatTitle and botFileName stay null while isActiveLiveChat keeps its true
                // default.
                isActiveLiveChat = bundle.getBoolean("EXTRA_IS_ACTIVE_LIVE_CHAT", true);
                chatId = bundle.getString("EXTRA_CHAT_ID", "");
                chatTitle = bundle.getString("EXTRA_TITLE", "EXPERT CHAT");
                botFileName = bundle.getString("EXTRA_BOT_FILE_NAME", "");
                arrivingFromNotification = bundle.getBoolean("EXTRA_ARRIVING_FROM_NOTIFICATION", false);

            }
        }
        // Setting started before the setup steps means a later onResume does not run initialize a
        // second time.
        started = true;
        // setupToolbar reads chatTitle, so the extras must be read first; it also creates the
        // MediaPlayer used by playback.
        setupToolbar();
        // bindViews must come before connectChat, because connectChat shows progressDialog, which
        // is created here.
        bindViews();


        // Registration happens before connectChat, so any event that fetchActiveChat posts finds
        // this screen already listening.
        subscribeEvents();
        connectChat();
        registerKeyboardListener();
        // A full wake lock with ON_AFTER_RELEASE, taken from the application context; onTouch
        // acquires it on mic press and releases it on release.
        PowerManager powerManager = (PowerManager) UtterApp.appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                logTag);
        // Without reference counting, one release frees the lock however many acquire calls came
        // before it.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Runs on every resume: screen analytics first, then the permission check, then the input
     * visibility from AppConfig.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().trackScreen(this, logTag,
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setLabel(getString(R.string.anl_scr_expert_chat)).build());

        if (!PermissionChecker.getInstance().hasRequiredPermissions(this)) {
            openPermissionScreen();
        } else if (!started) {
            initialize();
        }


        // This runs after any initialize call, so the config flag decides whether msgSendLayout is
        // visible each time the screen returns, whatever setChatInputState set earlier.
        setInputVisible(AppConfig.getInstance().isChatInputEnabled());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LiveChatController.conversationScreenStopped is false from onStart until onStop, which
        // sets it back to true.
        LiveChatController.conversationScreenStopped = false;
    }

    /**
     * Sets up the toolbar and the title views
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The action bar title is turned off because the custom tvUserName and tvChatTitle views
        // show the name and title instead.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);

        }

        userNameView = (TextView) findViewById(R.id.tvUserName);
        ToastUtils.setVisible(userNameView, true);
        userNameView.setText(getString(R.string.utter_expert));

        chatTitleView = (TextView) findViewById(R.id.tvChatTitle);
        ToastUtils.setVisible(chatTitleView, true);
        chatTitleView.setText(chatTitle);
        // Creating the player here means mediaPlayer exists from initialize on, until onError, a
        // play failure or onDestroy releases it.
        initMediaPlayer();
    }

    /**
     * Binds the view components to the activty
     */
    private void bindViews() {
        //Start chat view
        msgSendLayout = (LinearLayout) findViewById(R.id.llMsgSend);
        // Shown in place of msgSendLayout by setChatInputState(true) when the chat is closed.
        startNewChatView = (TextView) findViewById(R.id.tvStartNewChat);

        //Send message layout
        sendButton = (ImageView) msgSendLayout.findViewById(R.id.ivSend);
        sendButton.setOnClickListener(this);
        messageEditText = (EditText) msgSendLayout
                .findViewById(R.id.etChatMessage);
        // Each edit goes through onTextChanged, which sends typing status, and afterTextChanged,
        // which switches send mode.
        messageEditText.addTextChangedListener(this);

        micButton = (ImageView) msgSendLayout
                .findViewById(R.id.ivMic);

        // The mic uses a touch listener rather than a click listener, because hold-to-record needs
        // both the press and the release.
        micButton.setOnTouchListener(this);

        recordingContainer = (RelativeLayout) findViewById(R.id.rlRecordingContainer);
        recordingLayout = (RelativeLayout) findViewById(R.id.rlRecording);
        recordedLayout = (RelativeLayout) findViewById(R.id.rlRecorded);
        recordingTimerView = (TextView) findViewById(R.id.tvRecordingTimer);
        playingTimerView = (TextView) findViewById(R.id.tvPlayingTimer);
        audioProgressBar = (ProgressBar) findViewById(R.id.pbAudioProgress);

        recStopContainer = (LinearLayout) findViewById(R.id.ivRecStopContainer);
        // The four recording controls share this activity's onClick, which tells them apart by
        // view id.
        recStopContainer.setOnClickListener(this);
        recDeleteView = (ImageView) findViewById(R.id.ivRecDelete);
        recDeleteView.setOnClickListener(this);
        recPlayView = (ImageView) findViewById(R.id.ivRecPlay);
        recPlayView.setOnClickListener(this);
        recSendView = (ImageView) findViewById(R.id.ivRecSend);
        recSendView.setOnClickListener(this);
        recordingToolTip = (TextView) findViewById(R.id.tvRecordingToolTip);

        //Progress dialog
        progressDialog = ToastUtils
                .createProgressDialog(this, getString(R.string.str_progress_loading_msg));

    }

    /**
     * Sets the listener informed about keyboard and recording status changes
     *
     * @param listener the {@link BubbleEventListener}
     */
    public void setBubbleEventListener(BubbleEventListener listener) {
        // chatListener stays null until a caller sets it; onKeyboardVisibilityChanged and the
        // delayed pending-message handoff in onEvent check for null before using it.
        chatListener = listener;
    }

    /**
     * Adds the global layout listener to monitor keyboard visibility
     */
    private void registerKeyboardListener() {
        // The first child of the content frame is measured, because its window's visible frame
        // shrinks when the soft keyboard covers part of the screen.
        final View contentView = ((ViewGroup) findViewById(
                android.R.id.content)).getChildAt(0);
        final int baseHeight = 100;
        // The threshold is 100 dp, plus 48 dp on Lollipop and later, so 148 dp on those versions.
        final int thresholdDp = baseHeight
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

        // Global layout callbacks fire on many layout passes, not only on keyboard changes, so
        // onKeyboardVisibilityChanged filters out repeats.
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Less than the threshold is considered as no keyboard present
            final Rect visibleFrame = new Rect();

            public void onGlobalLayout() {
                // The dp threshold is converted to pixels on every callback using the current
                // display metrics. Example at density 2.0: 148 dp becomes 296 px.
                int thresholdPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, thresholdDp,
                        contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                // Hidden height is the root height minus the visible frame height. Example: root
                // 1920 px with a visible frame from 0 to 1200 gives 720 px, which is at least 296,
                // so the keyboard counts as visible.
                int keyboardHeight = contentView.getRootView().getHeight()
                        - (visibleFrame.bottom - visibleFrame.top);
                onKeyboardVisibilityChanged((keyboardHeight >= thresholdPx));
            }
        };

        contentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Sets up the keyboard visibility status ONLY on change. Also informs the
     * {@link BubbleEventListener} about the keyboard status change.
     *
     * @param visible Flag for setting keyboard visibility
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        // Only a real change passes this guard, so the listener hears each open and each close
        // once, not on every layout pass.
        if (keyboardVisible == visible) {
            return;
        }
        keyboardVisible = visible;


        if (chatListener != null) {
            // Action 1 carries the new keyboard state as a boolean.
            chatListener.onBubbleEvent(1, visible);
        }
    }

    /**
     * Connects chat
     */
    private void connectChat() {
        // When authorised, the loading dialog stays up until a later event handled in onEvent
        // dismisses it; otherwise a toast is shown and the screen finishes.
        if (LiveChatController.getInstance().isFirebaseAuthorised()) {
            progressDialog.show();
            LiveChatController
                    .getInstance().fetchActiveChat();
        } else {
            ToastUtils.showToast(R.string.msg_something_went_wrong,
                    Toast.LENGTH_SHORT);
            finish();
        }

    }

    /**
     * Subscribe to event changes
     */
    private void subscribeEvents() {
        // Five event codes are registered, each with the same value 1000; unsubscribeEvents must
        // list the same codes so that onDestroy removes every registration.
        EventBus.getInstance()
                .forEvent(19)
                .register(this, 1000);
        EventBus.getInstance()
                .forEvent(3).register(this,
                1000);
        EventBus.getInstance()
                .forEvent(8)
                .register(this, 1000);

        EventBus.getInstance()
                .forEvent(15)
                .register(this, 1000);

        EventBus.getInstance()
                .forEvent(4)
                .register(this, 1000);
    }

    /**
     * Unsubscribe the registered event changes
     */
    private void unsubscribeEvents() {
        // Mirrors subscribeEvents code for code; a code added there must also be removed here.
        EventBus.getInstance().forEvent(19)
                .unregister(this);
        EventBus.getInstance().forEvent(3).unregister(this);
        EventBus.getInstance().forEvent(8).unregister(this);
        EventBus.getInstance()
                .forEvent(15).unregister(this);
        EventBus.getInstance()
                .forEvent(4).unregister(this);
    }


    /**
     * On every pause, screen tracking ends, the typing indicator is cleared, and any playback is
     * stopped before the recording check below.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().endScreen(this, logTag);
        LiveChatController.getInstance().sendTypingStatus(UserSession.getInstance().getUserId(), false);
        // stopPlayback returns the player to idle, and stopTimer on the playback timer resets the
        // play icon, the label and the progress bar.
        stopPlayback();
        stopTimer(playbackTimer);
        // A recording still running when the screen pauses is discarded: the timers stop, the
        // listener gets action 5, the recorder stops and the file it recorded is deleted.
        if (recording) {
            recording = false;
            chatListener.onBubbleEvent(5, null);
            setRecordingUi(false);
            stopTimer(recordingCountdown);
            stopTimer(playbackTimer);
            // The recorder returns the recorded file's path, which is deleted at once;
            // recAudioFilePath keeps that path afterwards.
            recAudioFilePath = AudioRecorder.getInstance().stopRecording();
            AudioFileCleaner.deleteFile(recAudioFilePath);
        }

    }


    /**
     * Presence status 3 is sent and the static flag is set while the screen is not visible;
     * onStart clears the flag again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LiveChatController.getInstance().setPresenceStatus(3);
        LiveChatController.conversationScreenStopped = true;
    }

    /**
     * Listeners are removed and the controller is reset before the player is released, which also
     * sets mediaPlayer to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeEvents();
        LiveChatController.getInstance().reset();
        releaseMediaPlayer();
    }

    /**
     * Sets up the send button mode for the keyboard if text is present in the message field.
     *
     * @param shouldSend Flag for setting up the input mode for sending message
     */
    private void setSendMode(boolean shouldSend) {
        // Views are looked up by id on each call. In send mode the camera/mic group is gone and
        // the send button is aligned to the parent's right; otherwise the rule is cleared by
        // passing 0 and the send button is hidden.
        LinearLayout llCameraMic = (LinearLayout) findViewById(R.id.llCameraMic);
        ImageView sendView = (ImageView) findViewById(R.id.ivSend);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sendView.getLayoutParams();
        if (shouldSend) {
            llCameraMic.setVisibility(View.GONE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sendView.setLayoutParams(params);
            sendView.setVisibility(View.VISIBLE);
        } else {
            llCameraMic.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            sendView.setLayoutParams(params);
            sendView.setVisibility(View.GONE);
        }

    }

    /**
     * Set up UI based on whether audio is recording or not
     *
     * @param recording Flag for recording
     */
    private void setRecordingUi(boolean recording) {
        // true hides the mic and text field and shows the recording container and recording
        // layout; false reverses that and also hides the whole recording container, which is how
        // the screen returns to text input after a stop, send or delete.
        ToastUtils.setVisible(micButton, !recording);
        ToastUtils.setVisible(messageEditText, !recording);
        ToastUtils.setVisible(recordingContainer, recording);
        ToastUtils.setVisible(recordingLayout, recording);
        ToastUtils.setVisible(recordedLayout, !recording);
        if (!recording) {
            // The playback label is reset only when leaving recording mode, so the next recording
            // does not show a stale length.
            playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
        }
    }

    /**
     * Animates the reveal animation.
     * <P>
     * If reveal animation ends and {@link #releasedEarly} is true then the
     * recording is not started, this is possible if the recording
     * button is pressed and released before the animation ends.
     *
     * @param show Flag for showing  Reveal animation
     */
    private void animateReveal(boolean show) {
        // Starting the animation does not start recording: recording begins in onAnimationEnd, and
        // only if the press was not released first.
        if (show) {
            final View vRevealDummy = findViewById(R.id.vRevealDummy);
            final View revealView = findViewById(R.id.rvfReveal);
            View parentView = findViewById(R.id.rlBottomParent);
            // The circle is centred at the mic's distance from the parent's right edge and at the
            // parent's vertical middle.
            int cx = parentView.getRight() - micButton.getLeft();
            int cy = (parentView.getTop() + parentView.getBottom()) / 2;
            // The end radius reaches the farthest corner of the dummy view. Example: cx 100, width
            // 1080, cy 60, height 120 gives hypot(980, 60), about 981.8 px.
            float finalRadius = (float) Math.hypot(
                    Math.max(cx, vRevealDummy.getWidth() - cx),
                    Math.max(cy, vRevealDummy.getHeight() - cy));

            revealAnimator = ViewAnimationUtils.createCircularReveal(vRevealDummy, cx,
                    cy, 0f, finalRadius);
            revealAnimator
                    .setInterpolator(new AccelerateDecelerateInterpolator());
            // The user must hold the mic for this 300 ms before recording starts.
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ToastUtils.setVisible(recordingToolTip, false);
                    revealView.setVisibility(View.VISIBLE);
                    vRevealDummy
                            .setBackgroundResource(R.drawable.audio_rec_reveal_anim_bg);
                    // The start time lets onAnimationEnd tell a very short tap from a longer hold
                    // that was still released early.
                    revealStartTime = System.currentTimeMillis();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    revealView.setVisibility(View.GONE);
                    vRevealDummy.setBackgroundResource(R.color.white);
                    // releasedEarly is set by onTouch on ACTION_UP or ACTION_CANCEL before it
                    // calls animateReveal(false). Animator.end then runs this callback at once, so
                    // an early release shows the text field again and starts no recording.
                    if (releasedEarly) {
                        ToastUtils.setVisible(messageEditText, true);
                        // A tap released within 150 ms of the animation start shows the hint for
                        // 3000 ms. Example: released at 100 ms, hint shown; released at 200 ms,
                        // only the text field returns.
                        if (System.currentTimeMillis() - revealStartTime < 150) {
                            ToastUtils.setVisible(recordingToolTip, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.setVisible(recordingToolTip, false);
                                }
                            }, 3000);
                        }
                    } else {
                        ToastUtils.vibrate(150);
                        // recording is set before the recorder starts, so the later ACTION_UP sees
                        // true, does not mark releasedEarly, and the recording keeps running until
                        // the stop control or the 120 s limit ends it.
                        recording = true;
                        AudioRecorder.getInstance().startRecording(true);
                        // Action 4 reports the recording start to the listener; every stop path
                        // reports action 5.
                        chatListener.onBubbleEvent(4, null);
                        setRecordingUi(true);
                        startRecordingTimer();
                    }
                }
            });
            revealAnimator.start();
        } else {
            // Hiding only ends the running animation; the end listener decides what follows.
            cancelAnimator(revealAnimator);
        }

    }

    /**
     * Ends a running animation
     *
     * @param animator the {@link Animator}
     */
    private void cancelAnimator(Animator animator) {
        // A null or already finished animator is left alone; end() jumps a running one to its
        // final state and fires its end callbacks.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    /**
     * Starts the recording countdown timer
     */
    private void startRecordingTimer() {
        // The label is reset first so that a stop before the first tick still has a saved value.
        // The limit is 120000 ms with a tick every 1000 ms.
        savedTimerText = getString(R.string.lbl_audio_progress_start);
        recordingCountdown = new RecordingCountdownTimer(120000, 1000);
        recordingCountdown.start();
    }

    /**
     * Starts the playback countdown timer
     */
    private void startPlaybackTimer() {
        // The timer length is the player's duration, so this must run after playAudio has prepared
        // the clip.
        playbackTimer = new RecordingPlaybackTimer(mediaPlayer.getDuration(), 1000);
        playbackTimer.start();
    }

    /**
     * Stops a running countdown timer
     */
    private void stopTimer(CountDownTimer timer) {
        // A null timer, never started, is ignored. Cancelling the playback timer resets the play
        // icon, label and progress bar; cancelling the recording timer saves the elapsed time text
        // into savedTimerText.
        if (timer != null) {
            timer.cancel();
            if (timer instanceof RecordingPlaybackTimer) {
                recPlayView.setImageResource(R.drawable.ic_play);
                playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
                audioProgressBar.setProgress(0);
            } else {
                savedTimerText = recordingTimerView.getText().toString();
            }
        }
    }

    /**
     * Initializes music player.
     */
    private void initMediaPlayer() {
        // This activity handles both completion and errors for every player it creates.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

    }

    /**
     * This method is called when audio has to be played
     */
    public void playAudio(String filePath) {
        // The four exception types below all go to handlePlayException, which releases the player,
        // so a failed load leaves mediaPlayer null for the caller to check.
        Logger.log(Log.DEBUG, logTag, "MediaPlayer : Playing");


        // A player released after an error is built again. reset returns the player to the idle
        // state, so a new data source can follow an earlier playback.
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        mediaPlayer.reset();
        try {

            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });
        } catch (IllegalArgumentException e) {
            handlePlayException(e);
        } catch (SecurityException e) {
            handlePlayException(e);
        } catch (IllegalStateException e) {
            handlePlayException(e);
        } catch (IOException e) {
            handlePlayException(e);
        }
    }

    /**
     * Stops the music player
     */
    public void stopPlayback() {
        // stop is only called while playing; reset then returns the player to idle, so the same
        // player can be given a new data source by playAudio.
        Logger.log(Log.DEBUG, logTag,
                "MediaPlayer : Stopping");

        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
    }


    /**
     * This method is called when we wish to release resources associated with
     * media player.
     */
    private void releaseMediaPlayer() {
        // Setting the field to null lets the null checks elsewhere skip playback work, and lets
        // playAudio build a new player.
        Logger.log(Log.DEBUG, logTag,
                "MediaPlayer : Releasing resources");

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Handler for Exceptions thrown while playing audio
     *
     * @param e Exception instance
     */
    private void handlePlayException(Exception e) {
        // Any setup failure releases the player instead of trying to recover it.
        Logger.log(Log.ERROR, logTag, "handlePlayExceptions(): Exception: " + e.getMessage());

        releaseMediaPlayer();
    }

    /**
     * Completion only resets the player; the playback timer keeps its own clock, and its onFinish
     * resets the controls.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.log(Log.ERROR, logTag, "MediaPlayer: onError(): what: " + what + " extra: " + extra);

        // The player is released here; returning false makes MediaPlayer call onCompletion too,
        // which then finds mediaPlayer null and returns early.
        mediaPlayer.reset();
        releaseMediaPlayer();
        // The playback timer reads the player, so it stops with it.
        stopTimer(playbackTimer);
        return false;
    }

    /**
     * Stops any playing audio and its playback timer
     */
    public void pausePlayback() {
        // Stops and resets rather than pausing, so playing again starts the clip from the
        // beginning; it does nothing when no audio is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            stopTimer(playbackTimer);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled by request code: 106 rebuilds the screen, 101 is a gallery pick, and
        // 102 and 103 carry a finished capture or caption. On a cancel, 102 and 103 delete the
        // unused file.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 106:
                    // setIntent replaces the intent that getIntent returns; the fragments in
                    // flContainer are cleared before the screen is recreated.
                    setIntent(data);
                    clearFragments(R.id.flContainer);
                    recreate();
                    break;
                case 101:
                    Uri selectedMediaUri = data.getData();
                    // The picked item's file path is taken from its Uri; a missing file or one
                    // larger than FileLimits.MAX_FILE_SIZE stops here with a toast.
                    String imagePath = AudioRecorder.getPathFromUri(this, selectedMediaUri);
                    File mediaFile = new File(imagePath);
                    if (!mediaFile.exists()) {
                        ToastUtils.showToast(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    } else if (mediaFile.length() > FileLimits.MAX_FILE_SIZE) {
                        ToastUtils.showToast(getString(R.string.dlg_msg_file_size_is_too_large), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }
                    Intent addCaptionIntent = new Intent(this, ScrAddCaption.class);

                    // An encoded Uri path containing video marks the pick as video, so the caption
                    // screen and the later send use the video type.
                    if (selectedMediaUri.getEncodedPath().contains("video")) {
                        addCaptionIntent.putExtra("EXTRA_IS_VIDEO", true);
                    }
                    addCaptionIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    addCaptionIntent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.IMAGE));
                    // The caption screen returns through request 103 and is given a fresh output
                    // path for the compressed image.
                    startActivityForResult(addCaptionIntent, 103);
                    break;

                case 103:
                case 102:
                    Bundle bundle = data.getExtras();
                    if (bundle != null && !StringUtils.isEmpty(bundle.getString("EXTRA_IMAGE_PATH"))) {
                        String caption = bundle.getString("EXTRA_CAPTION");
                        boolean isVideo = bundle.getBoolean("EXTRA_IS_VIDEO");
                        // Video is sent as media type 4 and images as 3, with duration -1 and the
                        // caption from the result.
                        int mediaType = isVideo ? 4 : 3;
                        ChatMessageManager.getInstance().sendMediaMessage(
                                bundle.getString("EXTRA_IMAGE_PATH"), -1L, caption,
                                mediaType, true);
                    }

                    break;
                default:
                    break;
            }
        } else if (RESULT_CANCELED == resultCode) {
            switch (requestCode) {
                case 103:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        // The file named in the returned EXTRA_IMAGE_PATH is deleted when
                        // captioning is cancelled.
                        if (bundle != null && !StringUtils.isEmpty(bundle.getString("EXTRA_IMAGE_PATH"))) {
                            File mediaFile = new File(bundle.getString("EXTRA_IMAGE_PATH"));
                            mediaFile.delete();
                        }
                    }
                    break;
                case 102:
                    // The camera output path stored when the capture started is deleted when the
                    // capture is cancelled.
                    if (!StringUtils.isEmpty(capturedImagePath)) {
                        File mediaFile = new File(capturedImagePath);
                        mediaFile.delete();
                    }

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden first, and the back action runs 200 ms later.
            hideKeyboard();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScrLiveChatConversation.this.onBackPressed();
                }
            }, 200);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        // BaseActivity handles the click first; the switch below handles the ids this screen owns.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnCaptureImage:
                Intent cameraIntent = new Intent(this, ScrCameraPreview.class);
                // A fresh output path is stored in capturedImagePath so that a cancelled capture
                // can delete it in onActivityResult.
                capturedImagePath = FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.IMAGE);
                cameraIntent.putExtra("EXTRA_IMAGE_PATH", capturedImagePath);
                cameraIntent.putExtra("EXTRA_SHOW_CAPTION_SCREEN", true);
                startActivityForResult(cameraIntent, 102);
                mediaPickerSheet.dismiss();
                break;
            case R.id.btnFromImages:
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.title_select_media)), 101);
                dismissDialog(mediaPickerSheet);
                break;
            case R.id.btnNegative:
                // Dialog buttons share ids, so the Integer tag on the view says which dialog the
                // button belongs to; 1111 and 1112 leave the screen, and 1115 and 1116 just close
                // their dialog.
                int tag = (Integer) view.getTag();
                switch (tag) {
                    case 1111:
                    case 1112:
                        onBackPressed();
                        break;
                    case 1115:
                        dismissDialog(recordPermissionDialog);
                        break;
                    case 1116:
                        dismissDialog(permissionSettingsDialog);
                        break;
                }
                break;
            case R.id.btnPositive:
                tag = (Integer) view.getTag();
                switch (tag) {
                    case 1116:
                        // Settings only open when record permission is still missing; the dialog
                        // is closed either way.
                        if (!PermissionChecker.getInstance().hasRecordAudioPermission(this)) {
                            PermissionChecker.getInstance().openAppSettings(this);
                        }
                        dismissDialog(permissionSettingsDialog);
                        break;
                    case 1115:
                        if (!PermissionChecker.getInstance().hasRecordAudioPermission(this)) {
                            // Request code 3 reaches onRequestPermissionsResult, which only acts
                            // on code 1, so granting here does not call initialize.
                            ActivityCompat.requestPermissions(this, PermissionChecker.RECORD_AUDIO_PERMISSIONS, 3);
                        }
                        dismissDialog(recordPermissionDialog);
                        break;
                    // 104 is the id given to the delete-confirm dialog at ivRecDelete: it stops
                    // playback, returns to text input and deletes the recorded file.
                    case 104:
                        dismissDialog(deleteDialog);
                        stopTimer(playbackTimer);
                        stopPlayback();
                        setRecordingUi(false);
                        AudioFileCleaner.deleteFile(recAudioFilePath);
                        break;
                }
                break;
            case R.id.ivMedia:
                // A new sheet is built on each tap; its two buttons feed back into this onClick.
                mediaPickerSheet = new BottomSheetDialog(this);
                mediaPickerSheet.setContentView(R.layout.dlg_bs_media_picker);
                mediaPickerSheet.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
                mediaPickerSheet.findViewById(R.id.btnFromImages).setOnClickListener(this);
                mediaPickerSheet.show();
                break;


            case R.id.ivMic:
                ToastUtils.showToast(getString(R.string.lbl_coming_soon), Toast.LENGTH_SHORT);
                break;

            case R.id.ivRecDelete:
                // Playback is stopped before the confirm dialog, so audio does not keep playing
                // behind it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopPlayback();
                    stopTimer(playbackTimer);
                }
                // The dialog is created with id 104 and this activity as its listener, so its
                // positive button comes back here with tag 104.
                deleteDialog = new ConfirmDialog(this, 104,
                        getString(R.string.msg_cnf_del_rec_aud), getString(R.string.yes_cap), getString(R.string.no_cap), true, this);
                deleteDialog.show();
                break;
            case R.id.ivRecPlay:
                // Nothing happens before a recording has stopped and set recAudioFilePath.
                if (StringUtils.isEmpty(recAudioFilePath)) {
                    Logger.log(Log.DEBUG, logTag, "recAudioFilePath null");

                    return;
                }
                // A second tap while playing stops playback and resets the controls; otherwise
                // playback starts.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopPlayback();
                    stopTimer(playbackTimer);
                } else {
                    playAudio(recAudioFilePath);
                    // playAudio must run first so the player holds the clip whose duration the
                    // timer reads. A clip it can't load leaves no player, and nothing plays.
                    if (mediaPlayer != null) {
                        startPlaybackTimer();
                        recPlayView.setImageResource(R.drawable.ic_recording_stop);
                    }
                }
                break;
            case R.id.ivRecSend:
                // Playback stops and the UI returns to text input before sending, whether or not
                // the file exists.
                stopTimer(playbackTimer);
                stopPlayback();
                setRecordingUi(false);
                // Duration stays -1 if the path is empty, the metadata key is missing, or reading
                // fails.
                long duration = -1;
                if (StringUtils.isNotEmpty(recAudioFilePath)) {
                    MediaMetadataRetriever mediaMetadataRetriever = new
                            MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(recAudioFilePath);
                        // METADATA_KEY_DURATION is a string of milliseconds. Example: "12345"
                        // becomes 12345.
                        String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (StringUtils.isNotEmpty(durationString)) {
                            duration = Long.parseLong(durationString);
                        }


                    } catch (Exception e) {
                        Logger.log(Log.ERROR, logTag, "Exception in getting duration : " + e.getMessage());

                    } finally {
                        try {
                            // The retriever is released in finally so that it is freed whether or
                            // not reading failed.
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            Logger.log(Log.ERROR, logTag, "Exception in releasing the retriever : " + e.getMessage());
                        }
                    }
                    // The clip is sent as media type 2 with no caption, plus the measured duration
                    // or -1.
                    ChatMessageManager.getInstance().sendMediaMessage(
                            recAudioFilePath, duration, null,
                            2, true);
                } else {
                    ToastUtils.showToast(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT);
                }


                break;
            case R.id.ivRecStopContainer:
                // The recording layout is swapped for the recorded layout while the recording
                // container stays visible, so the play, delete and send controls appear in place
                // of the recording controls.
                ToastUtils.setVisible(recordingLayout, false);
                ToastUtils.setVisible(recordedLayout, true);
                // Stopping the countdown saves the elapsed time text, which is then shown as the
                // clip length.
                stopTimer(recordingCountdown);
                playingTimerView.setText(savedTimerText);
                // The recorder's returned path becomes the clip that play, delete and send use.
                // RecordingCountdownTimer.onFinish also runs this case at the 120 s limit.
                recAudioFilePath = AudioRecorder.getInstance().stopRecording();
                recording = false;
                chatListener.onBubbleEvent(5, null);
                break;

            case R.id.ivSend:
                // The send button only shows for non-blank text, so the trimmed message is
                // normally non-empty.
                String uMessage = messageEditText.getText().toString().trim();


                LiveChatController.getInstance().sendTypingStatus(UserSession.getInstance().getUserId(), false);
                LiveChatConversation message =
                        ChatMessageManager.getInstance().createTextMessage(uMessage, false);
                // Clearing the field fires the text watcher, which sends typing false and hides
                // the send button.
                messageEditText.setText("");

                LiveChatController
                        .getInstance().sendConversation(message);
                break;

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Other views, or the mic with record permission granted, go through the press handling; a
        // mic touch without permission falls through to the permission request below.
        if (view.getId() != R.id.ivMic || PermissionChecker.getInstance().hasRecordAudioPermission(this)) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recording = false;
                    releasedEarly = false;
                    // The wake lock is not reference counted (see initialize). Repeated presses do
                    // not stack acquisitions, and the single release on ACTION_UP or ACTION_CANCEL
                    // frees it even when it was not held.
                    wakeLock.acquire();
                    view.setPressed(true);
                    ToastUtils.setVisible(messageEditText, false);
                    animateReveal(true);
                    // Returning true for ACTION_DOWN is what makes the matching ACTION_UP or
                    // ACTION_CANCEL arrive here. All other actions return false.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!recording) {
                        releasedEarly = true;
                        animateReveal(false);
                    }
                    // Released on every ACTION_UP or ACTION_CANCEL, so a recording that goes on
                    // after the press no longer holds the screen awake.
                    wakeLock.release();
                    view.setPressed(false);
                    return true;
                default:
                    return false;
            }
        }
        // If the permission is blocked, the settings dialog is shown; otherwise the system request
        // is shown with code 3. Returning false means the rest of the gesture is not delivered
        // here.
        if (PermissionChecker.getInstance().isRecordAudioPermissionBlocked()) {
            showDialog(permissionSettingsDialog);
        } else {
            ActivityCompat.requestPermissions(this, PermissionChecker.RECORD_AUDIO_PERMISSIONS, 3);
        }
        return false;
    }

    @Override
    public int onEvent(final int pEvent, final Object pData) {
        // Returns 2 for some codes and 3 for the rest, including codes not listed here; the
        // EventBus receives that value.
        switch (pEvent) {
            case 249:
            case 250:
                // View changes are posted with runOnUiThread so they run on the main thread
                // whatever thread delivers the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        // Both codes hide the keyboard and show the closed-chat view with its
                        // default text.
                        setChatInputState(true, null);
                    }
                });
                return 2;
            case 36:
            case 37:
            case 70:
            case 74:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pData must be a ConnectionState for these four codes.
                        onConnectionStateChanged((ConnectionState) pData);
                    }
                });
                return 3;

            case 256:
                // The same clean-up as a paused recording, plus an error toast: timers stop, the
                // UI resets, the listener gets action 5 and the current file is deleted.
                stopTimer(recordingCountdown);
                stopTimer(playbackTimer);
                setRecordingUi(false);
                recording = false;
                chatListener.onBubbleEvent(5, null);

                AudioFileCleaner.deleteFile(recAudioFilePath);
                ToastUtils.showToast(R.string.msg_something_went_wrong_try_again, Toast.LENGTH_SHORT);
                return 3;


            case 253:
                Analytics.refresh(getApplicationContext());
                // falls through to opening the conversation
            case 254:
            case 255:
                // The event code is copied into a final local so the inner Runnables can read it.
                final int eventType = pEvent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The dialog text is reset to the loading message, because case 238 may
                        // have changed it to the starting message.
                        progressDialog.setMessage(ScrLiveChatConversation.this.getString(R.string.str_progress_loading_msg));
                        FrgLiveChatConversation frgLiveChatConversation = new FrgLiveChatConversation();
                        replaceFragment(frgLiveChatConversation, R.id.flContainer);

                        // false shows the message input and hides the start-new-chat view.
                        setChatInputState(false, null);

                        // After replaceFragment, the pending event is handed on 500 ms later. If
                        // chatListener is still null then, or the screen is gone, the event is
                        // dropped.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (chatListener != null && !isDestroyed()) {
                                    chatListener.onBubbleEvent(8, new PendingMessage(eventType, pData, chatTitle));
                                }
                            }
                        }, 500);
                    }
                });

                return 3;


            case 251:
                LiveChat liveChat = (LiveChat) pData;
                if (liveChat != null) {
                    // The typing text for the given chat replaces the expert label in the toolbar;
                    // a null chat leaves it unchanged.
                    userNameView.setText(LiveChatController.getInstance().getTypingText(this, liveChat));
                }
                return 2;

            case 248:
                return 2;

            case 238:
                final LiveChat activeChat = (LiveChat) pData;
                // Presence status 1 is sent as soon as the fetch answers, whether or not a chat
                // was found.
                LiveChatController.getInstance().setPresenceStatus(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (activeChat != null) {
                            Logger.log(Log.DEBUG, logTag, "Active Chat found : " + activeChat.getId());
                            LiveChatController.getInstance().setCurrentChat(activeChat);
                            ScrLiveChatConversation.this.progressDialog.dismiss();

                            FrgLiveChatConversation frgLiveChatConversation = new FrgLiveChatConversation();
                            replaceFragment(frgLiveChatConversation, R.id.flContainer);
                            // The chat's own title is used when it is not empty; otherwise
                            // chatTitle from the intent is kept.
                            ScrLiveChatConversation.this.chatTitleView.setText(StringUtils.isNotEmpty(activeChat.getTitle()) ? activeChat.getTitle() : ScrLiveChatConversation.this.chatTitle);

                            ScrLiveChatConversation.this.setChatInputState(false, null);
                        } else {


                            // With no active chat, a new one is created whose first message is the
                            // hand-off text formatted with chatTitle; the loading dialog switches
                            // to the starting message and stays up until a later event handled
                            // here dismisses it.
                            LiveChatConversation message =
                                    ChatMessageManager.getInstance()
                                            .createTextMessage(String.format(ScrLiveChatConversation.this.getString(R.string.msg_bot_handoff_prefill), chatTitle), false);
                            LiveChatController.getInstance().createLiveChat(message, PlanManager.getInstance().isPremium(), "Talk to an expert", new ArrayList<String>(), chatTitle, botFileName);
                            ScrLiveChatConversation.this.progressDialog.setMessage(ScrLiveChatConversation.this.getString(R.string.lbl_starting_your_chat));
                            ScrLiveChatConversation.this.progressDialog.show();
                        }
                    }
                });
                return 2;

        }

        return 3;
    }

    /**
     * Changes the input state
     * Sets up the views for the default chat input view.
     */
    public void setChatInputState(boolean start, String placeholder) {
        // start true hides the input and shows the start-new-chat view with the given text, or the
        // default text when it is null or empty; false shows only the input. Every call in this
        // class passes null.
        ToastUtils.setVisible(msgSendLayout, !start);
        ToastUtils.setVisible(startNewChatView, start);
        if (start) {
            startNewChatView.setText(StringUtils.isEmpty(placeholder) ? getString(R.string.msg_live_chat_chat_closed_start_new) : placeholder);
        }
    }

    public void setInputVisible(boolean visible) {
        // Only the input layout changes; startNewChatView is left as it is.
        ToastUtils.setVisible(msgSendLayout, visible);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before,
                                  int count) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing status goes out on every edit, true for any non-empty text. Example: three spaces
        // send true even though afterTextChanged keeps the send button hidden.
        LiveChatController.getInstance().sendTypingStatus(UserSession.getInstance().getUserId(), StringUtils.isNotEmpty(s.toString()));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The send button replaces the camera and mic buttons while the field holds more than
        // spaces.
        setSendMode(StringUtils.isNotBlank(editable.toString()));
    }


    @Override
    public void onBackPressed() {
        // Opened from a notification, back goes to the home screen instead of the previous
        // activity.
        if (arrivingFromNotification) {
            ToastUtils.openHomeScreen(this);
        } else {

            super.onBackPressed();
        }
    }


    /**
     * Creates the connection status Snackbar, dismissing any previous one
     */
    private void createConnectionSnackbar() {
        // The old snackbar is dismissed so that two never show at once.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = ToastUtils.createSnackbar(this, findViewById(R.id.rlRootLayout));
    }


    /**
     * Handle connection state change ui changes
     *
     * @param connectionState {@link ConnectionState} enum for tracking the changed state
     */
    public void onConnectionStateChanged(ConnectionState connectionState) {
        // The snackbar is created on first use and updated for every state. Example: DISCONNECTED
        // while hidden shows it; a later CONNECTED while shown updates it and schedules the
        // clean-up below.
        if (snackbar == null) {
            createConnectionSnackbar();
        }
        ToastUtils.updateSnackbar(this, snackbar, connectionState);

        // CONNECTED or RECONNECTED with the snackbar hidden returns here without scheduling the clean-up
        // below.
        if (!snackbar.isShown()) {
            if (connectionState == ConnectionState.CONNECTED
                    || connectionState == ConnectionState.RECONNECTED) {
                return;
            }
            snackbar.show();

        }

        if (connectionState == ConnectionState.CONNECTED
                || connectionState == ConnectionState.RECONNECTED) {
            // After 2500 ms the snackbar is dismissed and cleared only if ConnectionManager still
            // reports a connection; a drop during that time keeps it on screen.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScrLiveChatConversation.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ConnectionManager.getInstance().isConnected() && ScrLiveChatConversation.this.snackbar != null) {
                                ScrLiveChatConversation.this.snackbar.dismiss();
                                ScrLiveChatConversation.this.snackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 leads to initialize, and only once all required permissions are
        // present.
        if (requestCode == 1) {
            if (PermissionChecker.getInstance().hasRequiredPermissions(this)) {
                initialize();
            }
        }
    }

    /**
     * Class for recording timer countdown
     */
    public class RecordingCountdownTimer extends CountDownTimer {

        /**
         * Constructor
         *
         * @param millisInFuture    max time
         * @param countDownInterval interval per tick
         */
        RecordingCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Runs when the 120000 ms limit ends without a manual stop: the stop click path runs, then
         * the final text is saved and the recording label is reset.
         */
        public void onFinish() {
            //This ensures that the recording stops automatically when time reaches maximum
            ScrLiveChatConversation.this.onClick(recStopContainer);
            ScrLiveChatConversation.this.savedTimerText = recordingTimerView.getText().toString();
            recordingTimerView.setText(getString(R.string.lbl_audio_progress_start));
        }

        public void onTick(long millisUntilFinished) {

            // Elapsed time is the fixed 120000 minus the time left, which must match the length
            // used in startRecordingTimer. Example: 95000 left gives 25000 ms elapsed.
            String sDuration = TimeFormatter.formatDuration(120000 - millisUntilFinished);
            recordingTimerView.setText(sDuration);

        }
    }

    /**
     * Class responsible for playback timer
     */
    public class RecordingPlaybackTimer extends CountDownTimer {


        /**
         * Built with the prepared clip's duration, so the timer ends when the clip should.
         */
        RecordingPlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            playingTimerView.setText(getString(R.string.lbl_audio_progress_start));
            // The bar shows full for 300 ms, then resets to zero and the play icon returns.
            audioProgressBar.setProgress(100);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioProgressBar.setProgress(0);
                    recPlayView.setImageResource(R.drawable.ic_play);
                }
            }, 300);
        }

        public void onTick(long millisUntilFinished) {
            // Position and length come from the player on each tick; onError stops this timer when
            // it releases the player.
            int currentPosition = mediaPlayer.getCurrentPosition();
            int totalDuration = mediaPlayer.getDuration();
            String sDuration = TimeFormatter.formatDuration(currentPosition);
            playingTimerView.setText(sDuration);
            // Progress is a whole percentage, and a zero length gives 0. Example: 3000 ms of 12000
            // ms gives 25; the int product stays in range for positions below 21474836 ms.
            int progress = totalDuration > 0 ? (currentPosition * 100) / totalDuration : 0;
            audioProgressBar.setProgress(progress);
        }
    }

    /**
     * Carries the event code, the raw event data and the chat title that onEvent passes to
     * chatListener with action 8 after swapping in the conversation fragment.
     */
    public class PendingMessage {
        private final int type;
        private final String title;
        private Object payload;


        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }


        /**
         * The parameter order is code, payload, title, which differs from the field order above.
         */
        public PendingMessage(int what, Object payload, String title) {
            this.type = what;
            this.payload = payload;
            this.title = title;
        }

        public Object getPayload() {
            return payload;
        }
    }
}
