/*
 * Drives the voice-memo panel. It maps a six-value State (stop, record, record pause, play, play
 * pause, play stop) to which button layouts are visible, and sends panel clicks, seek-bar drags,
 * notification-button broadcasts and media keys to the VoiceRecorderBase. The recorder reports
 * back through mRecordListener, mSoundListener and the MediaPlayer listeners, which move mState
 * and rebuild the layout. While recording or playing, updateTimerView posts itself on mHandler to
 * refresh the time labels, the seek bar and an ongoing notification, and a daemon thread makes the
 * notification icon blink. Receivers for battery, user switch, save requests, alarm, earphone and
 * headset events are registered when recording or playback starts and released on stop or discard.
 * registerMediaSession must run before any path that touches mMediaSession, and the caller's
 * handler is told about saves, deletes, keypad changes and panel removal through message codes.
 */
package com.samsung.android.app.memo.view.editor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.common.FragmentActionInterface;
import com.samsung.android.app.memo.control.core.common.Session;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.core.voice.VRUtils;
import com.samsung.android.app.memo.control.core.voice.VoiceInfo;
import com.samsung.android.app.memo.control.core.voice.VoiceRecorderBase;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 *
 * This class handle rendering of voice memo.
 *
 */
public class VoiceViewLayout {

    /**
     * Serves as the log tag for receiver failures and as the MediaSession tag in
     * createMediaSession.
     */
    public static final String TAG = "VoiceViewLayout";

    /**
     * Fixed id used by every notify and cancel call in this class, so each update replaces the one
     * voice notification instead of adding another.
     */
    public static final int MEMO_VOICE_NOTIFICATION_ID = 88150289;

    /**
     * Broadcast actions fired by the notification buttons' PendingIntents and handled by the
     * receiver built in updateControlReceiver. In createRemoteView the delete button is wired to
     * the RECORDING_STOP action.
     */
    public static final String RECORDING_PAUSE = "com.samsung.android.app.memo.voicerecorder.pause";
    public static final String RECORDING_RESUME = "com.samsung.android.app.memo.voicerecorder.resume";
    public static final String RECORDING_STOP = "com.samsung.android.app.memo.voicerecorder.stop";
    public static final String RECORDING_PLAY = "com.samsung.android.app.memo.voicerecorder.play";
    public static final String RECORDING_DELETE = "com.samsung.android.app.memo.voicerecorder.delete";
    /**
     * Message codes posted with sendEmptyMessage to mContentHandler. VOICE_SAVE follows a kept
     * recording and VOICE_DELETE a removed file. KEYPAD_HIDE and KEYPAD_SHOW bracket the delete
     * dialog. DISABLE_VOICE_BUTTON is sent when recording or playback starts, and
     * VOICE_LAYOUT_INVISIBLE after the panel is discarded.
     */
    public static final int VOICE_DELETE = 4037;
    public static final int VOICE_SAVE = 4038;
    public static final int VOICE_CLEAR = 4039;
    public static final int ENABLE_VOICE_BUTTON = 4040;
    public static final int DISABLE_VOICE_BUTTON = 4041;
    public static final int KEYPAD_HIDE = 4042;
    public static final int KEYPAD_SHOW = 4043;
    public static final int VOICE_LAYOUT_INVISIBLE = 4044;
    /**
     * The control receiver handles this action exactly like RECORDING_STOP: it stops recording or
     * playback and hides the notification.
     */
    public static final String EASY_MODE_CHANGED = "com.samsung.launcher.action.EASY_MODE_CHANGE";

    /**
     * Range of the seek bar. The playback position is scaled to 0..1000, so one step is a
     * thousandth of the voice length.
     */
    private final int MAX_PROGRESS = 1000;
    /**
     * Static lock held while mRemoteViewUpdateThread is created in UpdateStart or interrupted in
     * UpdateStop, so a start and a stop cannot interleave. Because it is static, all instances
     * share it.
     */
    private final static Object mSynchronizedObj = new Object();
    /**
     * Static so it outlives a single instance. When initialize finds it true, it reopens the
     * delete dialog. It is set once a dialog actually shows, and cleared by cancel, back, dismiss,
     * discard and initLayout.
     */
    private static boolean isDeleteDialogShowing = false;
    /**
     * Compared with the recording duration label in showDialog. A recording that still shows this
     * text has no whole second yet, so it is discarded without asking.
     */
    public static final String ZERO_SECOND = "00:00:00";

    private Context mContext;
    private VoiceRecorderBase mVoiceManger;
    private VoiceInfo mVoiceinfo;
    private Handler mContentHandler;
    /**
     * The completion listener sets this before calling stopSoundPlay, so onStopPlaying runs the
     * stop animation instead of resetting the layout a second time. It is cleared when playback
     * starts again from the stopped state.
     */
    private boolean isCompletioning = false;
    private View mMainView;
    Toast mToast;
    /**
     * True while discardVoice stops a running recording, so that onStopRecording does not build
     * the ready-to-play layout for a file that is about to be deleted. It is cleared when the
     * slide-down animation ends.
     */
    private boolean isRemoving = false;
    /**
     * Current panel state. initialize switches on it to pick the layout, and the listeners, click
     * handlers and receivers move it between the six State values.
     */
    private State mState;
    private Handler mHandler;
    private Dialog mDialog;
    private FragmentActionInterface mFragmentAction;
    private LinearLayout mOpenedView;
    private LinearLayout mSingleRecordLayout;
    private LinearLayout mAnimationLayout;
    private ImageButton mRecordButton;
    private TextView mStartRecordDuration;
    private ImageView minimemo_imageview;
    private LinearLayout mPlayingButtonsLayout;
    /**
     * Length in milliseconds of the recorded file, as read by getVoiceRecordingTime. In
     * updateTimerView a non-zero value that differs from mVoiceinfo.mTotalTime overwrites it, and
     * a value above 20000 slows the refresh from 30 ms to 100 ms.
     */
    private long voiceRecordingTime = 0L;
    private LinearLayout mMultiPlayingLayout;
    private SeekBar mPlayingSeekbar;
    private boolean isFluidEnabled;
    private View mPlayingOutter1;
    private View mPlayingOutter2;
    private View mStoppedOutter;
    private ImageButton mPlayingButton;
    private ImageButton mPlayingPauseButton;
    private TextView mplayingStartDuration;
    private TextView mplayingEndDuration;
    private LinearLayout mMultiRecordingLayout;
    private ImageButton mRecordingPauseButton;
    private ImageButton mRecordingStopButton;
    private TextView mRecordingDuration;
    private TextView mStopRecordingDuration;
    private TextView mAnimatedStopRecordingText;
    private FrameLayout mStoppingAnimationView;
    /**
     * Time of the last delete click or notification broadcast. The click listener ignores delete
     * clicks within 500 ms of it, and the control receiver ignores broadcasts within 300 ms.
     */
    private long lastNewButtonClickTime = 0L;
    private ImageButton mVoiceDeleteButton;
    private LinearLayout mPauseButtonLayout;
    // Recording View
    private FrameLayout mViRecordingLayout1;
    private FrameLayout mViRecordingLayout2;
    private ImageButton mViRecordingButton;
    private ImageView mViRecordingOuter1;
    private ImageView mViRecordingOuter2;
    private ImageButton mViRecordingPauseButton;
    private ImageButton mViRecordingStopButton;
    private TextView mViRecordingDuration;
    // Stop View
    private ImageView mStoppingOuter1;
    private ImageView mStoppingOuter2;
    private ImageView mStoppingPlayButton;
    private ImageView mStoppingPauseButton;
    private View mStoppingDivider;
    private int CurrentSystemVolume = 0;
    /**
     * Ringer mode saved when sounds are muted and restored on unmute. Both steps happen only on
     * devices where Utils.isVoiceCapable returns false.
     */
    private int mRingerMode = AudioManager.RINGER_MODE_SILENT;
    private int CurrentNotificationVolume = 0;

    /**
     * Asks onStopPlaying to run the play-to-stop animation once. The stop-playback button sets it,
     * and a stop that arrives while isCompletioning is set also sets it. It is cleared after use
     * and in initialize.
     */
    private boolean needStoppingViEffect;
    /**
     * The camera receiver sets this when it forces a stop, so the next setReadyToPlayLayout keeps
     * the stop duration hidden. That same call clears it.
     */
    private boolean isCameraAppLaunch = false;
    /**
     * Seek-bar progress written on the previous refresh; setCurrentProgress uses it to damp
     * backward steps. onStartPlaying resets it to -1, so the first value of a playback is taken as
     * it is.
     */
    private int backProgress;
    /**
     * Set when a notification is shown or a recording is about to start, and cleared by save. Read
     * through isNotificationStart.
     */
    public boolean mIsNotificationStart = false;

    /**
     * Battery charge as a fraction, level divided by scale, so 0.01 means one percent. It is -1
     * until the first reading.
     */
    public float batteryPercentage = -1;
    /**
     * Records whether the running recording was stopped from the notification, so onStopRecording
     * can choose the layout without the in-app stop animation. onStopRecording clears it.
     */
    private boolean mIsFromNotification;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver cameraReceiver;
    private BroadcastReceiver mKnoxUserSwitchReceiver;
    private BroadcastReceiver earphoneReceiver;
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver headsetConnectedReceiver;

    // remote view
    private RemoteViews mRemoteViews;
    /**
     * Background thread that calls updateNotification every 400 ms. It is only created or ended
     * while holding mSynchronizedObj.
     */
    private RemoteViewUpdateThread mRemoteViewUpdateThread = null;
    /**
     * The ongoing notification, and the public version that Android shows in its place on a secure
     * lock screen.
     */
    private Notification mVoiceNotification, mPublicNotification;
    /**
     * Whole seconds last shown in the notification. createRemoteView and showVoiceNotification
     * redo the views only when the current second differs, so the 30 ms timer posts a notification
     * about once per second unless forced. The value -1 makes the first check pass.
     */
    private long notificationTime;
    /**
     * Toggled on each updateNotification call. The mini memo icon is set when true and cleared
     * when false, so it blinks every 400 ms while recording.
     */
    private boolean mFlicker = true;
    private NotificationManager mNotificationManager;
    private AudioManager mAudioManager;
    private BroadcastReceiver mBroadcastReceiverLocale;
    private BroadcastReceiver mBroadcastReceiverControl;

    /**
     * Session that receives headset and media keys. registerMediaSession must create it before any
     * path that calls setActive on it, since those calls have no null check.
     */
    private MediaSession mMediaSession;
    /**
     * Builder reused for every playback-state update. It is null after releaseMediasession, which
     * turns updateMediaSessionState into a no-op.
     */
    private PlaybackState.Builder mMediaStateBuilder;

    /**
     * Recorder callbacks that move mState and rebuild the panel as a recording starts, pauses,
     * stops, fails or is forced to stop.
     */
    public VoiceRecorderBase.RecordListener mRecordListener = new VoiceRecorderBase.RecordListener() {

        @Override
        public void onStopRecording() {
            // Undoes the muting that disableSystemSound applied when recording started.
            enableSystemSound();
            hideNotification();
            if (mVoiceinfo != null) {
                // The stop time, formatted by Utils.getTimeString, becomes the voice title.
                Long time = Calendar.getInstance().getTimeInMillis();
                mVoiceinfo.mTitle = Utils.getTimeString(mContext, time);
                mState = State.STATE_PLAY_STOP;
                // When discardVoice is removing the recording, the layout is left alone because
                // the panel is about to slide away.
                if (!isRemoving) {
                    // A stop from the notification has no in-app stop animation, so false shows
                    // the duration label at once. A stop from the app has already run
                    // handleRecordingStop's play-to-stop animation, whose end reveals the label,
                    // so true keeps it hidden for now.
                    if (mIsFromNotification) {
                        setReadyToPlayLayout(false);
                    } else {
                        setReadyToPlayLayout(true);
                    }
                    mIsFromNotification = false;
                }
            } else {
                // Without a VoiceInfo there is nothing to play, so the panel goes back to the
                // empty state.
                mState = State.STATE_STOP;
            }

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // handleRecordButtonClick registered these three receivers, and they are only needed
            // while recording.
            updateBatteryReceiver(false);
            updateCameraReceiver(false);
            updateKnoxSwitchReceiver(false);
        }

        @Override
        public void onStartRecording(VoiceInfo voiceInfo) {
            // Marks the session as playing so that media buttons reach MediaSessionCallback during
            // the recording.
            updateMediaSessionState(PlaybackState.STATE_PLAYING, 0, 0);
            // Mutes the notification and system streams for the length of the recording.
            // onStopRecording and onForceStop undo this.
            disableSystemSound();
            mVoiceinfo = voiceInfo;
            mState = State.STATE_RECORD;
            // Posting defers the first timer refresh to a later pass of this thread's looper,
            // after this callback returns. From then on, updateTimerView reschedules itself.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    updateTimerView();
                }
            });
        }

        @Override
        public void onForceStop() {
            // Reached after the camera or user-switch receivers have stopped a recording.
            // refreshForceStopTimeFormat then deletes a take shorter than one second, or reports
            // it as saved.
            enableSystemSound();
            mMediaSession.setActive(false);
            mState = State.STATE_PLAY_STOP;
            setReadyToPlayLayout(false);
            refreshForceStopTimeFormat();
        }

        @Override
        public void onFailRecording() {
            // The session is deactivated, the notification removed, and the partial recording
            // thrown away through discardVoice.
            mMediaSession.setActive(false);
            hideNotification();
            mState = State.STATE_STOP;
            showToast(R.string.recording_failed);
            discardVoice();

        }

        @Override
        public void onPauseRecording() {
            // setRecordingLayout puts the record icon on the pause button and updates the
            // notification buttons.
            mState = State.STATE_RECORD_PAUSE;
            setRecordingLayout();
        }

    };

    public VoiceRecorderBase.SoundListener mSoundListener = new VoiceRecorderBase.SoundListener() {

        @Override
        public void onStopPlaying() {
            mState = State.STATE_PLAY_STOP;
            updateMediaSessionState(PlaybackState.STATE_NONE, 0, 0);
            mMediaSession.setActive(false);
            // A stop that comes from reaching the end of the file finds isCompletioning set. The
            // completion listener has already laid out the panel, so only the stop animation is
            // requested here.
            if (!isCompletioning) {
                setReadyToPlayLayout(false);
            } else {
                needStoppingViEffect = true;
            }

            // Clearing the length makes updateTimerView fall back to mVoiceinfo.mTotalTime, and
            // because nothing is playing it does not reschedule itself.
            voiceRecordingTime = 0;
            updateTimerView();
            if (mPlayingSeekbar != null) {
                mPlayingSeekbar.setProgress(0);
            }
            hideNotification();
            // Runs the play-to-stop animation once, for a playback that completed or was stopped
            // with the button.
            if (needStoppingViEffect) {
                RecordAnimation t = new RecordAnimation(false,false);
                t.animate();
                needStoppingViEffect = false;
            }
        }

        @Override
        public void onStartPlaying() {
            mMediaSession.setActive(true);
            updateMediaSessionState(PlaybackState.STATE_PLAYING, 0, 0);
            mPlayingButton.setImageResource(R.drawable.record_icon_pause);
            mState = State.STATE_PLAY;
            // The notification swaps play for pause because playback is running. The forced call
            // posts the change even within the same second.
            if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                    showVoiceNotification(true);
            }
            // -1 turns off the backward damping in setCurrentProgress for the first refresh of
            // this playback.
            backProgress = -1;
            updateTimerView();
        }

        @Override
        public void onFailPlaying() {
            mState = State.STATE_PLAY_STOP;
            hideNotification();
        }

        @Override
        public void onPausePlaying() {
            mState = State.STATE_PLAY_PAUSE;
            updateMediaSessionState(PlaybackState.STATE_PAUSED, 0, 0);
            // The notification swaps pause for play and shows the paused time text before the
            // forced repost.
            if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
                statePause();
                showVoiceNotification(true);
            }
            // The player itself is paused only after the state, session and notification have been
            // updated.
            mVoiceManger.pauseSoundPlay();
            mPlayingButton.setImageResource(R.drawable.record_icon_play);
            mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
        }

    };

    /**
     * Called by MediaPlayer at the end of the file. The bar and labels are pinned to the full
     * length, the player is stopped, the ready-to-play layout is shown, and the bar is cleared.
     */
    public MediaPlayer.OnCompletionListener playerCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mVoiceManger == null) {
                return;
            }
            // Focus moves to the delete button, so it stays on a visible control once the play
            // layout changes.
            mVoiceDeleteButton.requestFocus();
            mState = State.STATE_PLAY_STOP;
            // This flag tells onStopPlaying that the layout is handled here, leaving it only the
            // stop animation.
            isCompletioning = true;
            // Must run before stopSoundPlay and before the bar is reset, while progress is still
            // below MAX_PROGRESS. It writes the total length into both labels.
            updateCompletionTimerView();
            mVoiceManger.stopSoundPlay();
            setReadyToPlayLayout(true);
            mPlayingSeekbar.setProgress(0);
        }
    };

    public MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            showToast(R.string.SS_AUDIO_FORMAT_NOT_SUPPORTED_ABB);
            // Returning false lets MediaPlayer go on to call the completion listener, so an
            // unsupported file still resets the panel after the toast.
            return false;
        }
    };

    /**
     * Single click handler for the panel buttons. It does nothing until both the recorder and the
     * context are set.
     */
    View.OnClickListener mVoiceClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long currentTouchTime;
            int id = v.getId();
            if (mVoiceManger == null || mContext == null) {
                return;
            }
            switch (id) {
                case R.id.recording_button_pause:
                    // Toggles a recording between paused and running. It is refused during a phone
                    // call, in communication audio mode, or while the video chat process check
                    // finds a started service.
                    if (callCheck() || isGoogleTalkVideoChatRunning()) {
                        showToast(R.string.cannot_recording_incalling);
                        return;
                    }
                    handleRecordPause();
                    if (mRemoteViews != null) {
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                    }
                    break;
                case R.id.recording_button_stop:
                    // Stops recording from the panel. handleRecordingStop(false) runs the in-app
                    // stop animation and then saves or deletes the take.
                    mVoiceDeleteButton.requestFocus();
                    mMediaSession.setActive(false);
                    updateMediaSessionState(PlaybackState.STATE_NONE, 0, 0);
                    handleRecordingStop(false);
                    VRUtils.isRecording = false;
                    break;
                case R.id.tv_record_button:
                    handleRecordButtonClick();
                    break;
                case R.id.button_play:
                    handlePlayButtonClick();
                    break;
                case R.id.button_pause:
                    // Despite the id, this button stops playback completely. The layout returns to
                    // ready-to-play, the bar is cleared and hidden, and needStoppingViEffect
                    // requests the stop animation.
                    needStoppingViEffect = true;
                    mVoiceDeleteButton.requestFocus();
                    mMediaSession.setActive(false);
                    updateMediaSessionState(PlaybackState.STATE_PAUSED, 0, 0);
                    setReadyToPlayLayout(false);
                    mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                    mPlayingButton.requestFocus();
                    mVoiceManger.stopSoundPlay();
                    mPlayingSeekbar.setProgress(0);
                    mPlayingSeekbar.setVisibility(View.GONE);
                    VRUtils.isRecording = false;
                    break;
                case R.id.voice_delete_btn:
                    mMediaSession.setActive(false);
                    currentTouchTime = System.currentTimeMillis();
                    // Debounce: a click within 500 ms of the previous one is ignored. Because the
                    // timestamp updates after every click, clicks at 0, 400 and 800 ms leave only
                    // the first one handled.
                    if (currentTouchTime - lastNewButtonClickTime > 500) {
                        // A VoiceInfo without a URI has no file yet. The panel slides down and is
                        // cleaned up without asking for confirmation.
                        if (mVoiceinfo != null && mVoiceinfo.mUri == null) {
                            mMainView.setVisibility(View.GONE);
                            Animation mRemoveLayoutAnimation = AnimationUtils.loadAnimation(mContext,
                                    R.anim.slide_down);
                            mRemoveLayoutAnimation.setAnimationListener(new AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mMainView.setVisibility(View.GONE);
                                    if (mContentHandler != null) {
                                        // Sent when the slide-down ends, so the handler learns of
                                        // it after the panel is gone. cleanUp then stops any
                                        // recorder activity and resets to the initial layout.
                                        mContentHandler.sendEmptyMessage(VOICE_LAYOUT_INVISIBLE);
                                    }
                                    cleanUp();
                                }
                            });
                            mMainView.startAnimation(mRemoveLayoutAnimation);
                            if (mContentHandler != null) {
                                // Sent right away, while the slide-down is still running.
                                mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                            }

                            VRUtils.isRecording = false;
                        } else {
                            // Dropping the reference to a showing dialog lets showDialog build a
                            // new one instead of returning early on its isShowing check.
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog = null;
                            }
                            showDialog();
                        }
                    }
                    lastNewButtonClickTime = System.currentTimeMillis();

                    break;
            }
        }
    };

    /**
     * Seek-bar listener. Touching the bar pauses playback and the timer, dragging moves the start
     * label with the thumb, and releasing seeks, then resumes only if playback was running when
     * the touch began.
     */
    private SeekBar.OnSeekBarChangeListener timeBarListener = new SeekBar.OnSeekBarChangeListener() {
        State state;
        final String hourFormat = "%02d:%02d:%02d";
        String timeString_played;
        long progressTime;
        long selectedTime;
        final String format = "%02d:%02d:%02d";

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the millisecond position that the last drag computed in onProgressChanged.
            mVoiceManger.playerSeekTo((int) progressTime);
            if (State.STATE_PLAY == state) {
                mVoiceManger.startSound();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The state captured at touch start decides, on release, whether playback resumes.
            state = mState;
            // Stops the timer loop so that setCurrentProgress does not move the thumb during the
            // drag.
            mHandler.removeCallbacks(updateTime);
            mVoiceManger.pauseSound(true);
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int progress, boolean fromuser) {
            // Only drags by the user while the bar is pressed change the label. The timer's own
            // setProgress calls are ignored here.
            if (fromuser && mPlayingSeekbar.isPressed()) {
                if (mVoiceinfo != null) {
                    long totalTime = mVoiceinfo.mTotalTime;

                    // progressTime is in milliseconds and selectedTime in whole seconds. For a
                    // 90000 ms voice at progress 500, progressTime is 45000 and selectedTime is
                    // 500 * 90 / 1000 = 45, shown as 00:00:45. totalTime / 1000 is truncated
                    // first, so 90999 ms gives the same 45.
                    progressTime = progress * totalTime / 1000;
                    selectedTime = progress * (totalTime / 1000) / 1000;
                    timeString_played = String.format(format, (selectedTime / 60 / 60) % 60, (selectedTime / 60) % 60,
                            selectedTime % 60);

                    mplayingStartDuration.setText(timeString_played);
                }

            }
        }

    };


    /**
     * Posted by handleRecordButtonClick. It starts recording into mVoiceinfo and runs the
     * stop-to-record animation. If the recorder reports failure, cleanUp returns the panel to the
     * initial layout.
     */
    private Runnable startRecording = new Runnable() {

        @Override
        public void run() {
            boolean res;
            if (mVoiceManger != null) {
                mIsNotificationStart = true;
                if (mVoiceinfo != null) {
                    res = mVoiceManger.startRecording(mVoiceinfo, mRecordListener);
                    RecordAnimation t = new RecordAnimation(false,true);
                    t.animate();
                    if (!res) {
                        cleanUp();
                    }
                }
            }
        }
    };

    /**
     * Timer tick that updateTimerView reposts every 30 or 100 ms while recording or playing.
     */
    private Runnable updateTime = new Runnable() {

        @Override
        public void run() {
            updateTimerView();
        }
    };

    /**
     * Runs 20 ms after a mute or unmute to check that it took effect. Message 0 follows
     * enableSystemSound and unmutes again if the system stream still reads 0. Message 1 follows
     * disableSystemSound and mutes again if the stream still reads above 0.
     */
    private Handler mMute = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
                    setAudioManagerStatus(false);
                }
            } else {
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 0) {
                    setAudioManagerStatus(true);
                }
            }
        }
    };

    /**
     * initNotification needs mContext, which initialize sets, so it must run after initialize.
     */
    public VoiceViewLayout(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
            boolean isNewCreated, Handler mContentHandler, NotificationManager notificationManager) {
        this.mContentHandler = mContentHandler;
        mNotificationManager = notificationManager;
        initialize(context, manager, vInfo, mainView, isNewCreated);

        initNotification();
    }


    /**
     * Constructor variant. With isUseForPreview, the state is preset to STATE_PLAY_STOP, so
     * initialize shows the ready-to-play layout unless isNewCreated forces STATE_STOP. Here the
     * notification manager is assigned after initialize.
     */
    public VoiceViewLayout(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
                           boolean isNewCreated, boolean isUseForPreview, Handler mContentHandler, NotificationManager notificationManager) {
        if (isUseForPreview) {
            mState = State.STATE_PLAY_STOP;
        }
        this.mContentHandler = mContentHandler;
        initialize(context, manager, vInfo, mainView, isNewCreated);
        mNotificationManager = notificationManager;
        initNotification();

    }

    public boolean isNotificationStart() {
        return mIsNotificationStart;
    }

    /**
     * Prepares the ongoing, non-clearable, low-priority notification. notificationTime -1 and a
     * null mRemoteViews make the first createRemoteView call build its content.
     */
    private void initNotification() {
        mVoiceNotification = getNewNotification();
        mVoiceNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationTime = -1;
        mVoiceNotification.priority = Notification.PRIORITY_LOW;
        mVoiceNotification.when = System.currentTimeMillis();
        mRemoteViews = null;
    }

    /**
     * Base notification; tapping it launches Main the way the launcher does.
     */
    private Notification getNewNotification() {
        Notification.Builder builder = new Notification.Builder(mContext);
        Intent intent = new Intent(mContext, Main.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        builder.setContentIntent(PendingIntent.getActivity(mContext, 1, intent, 0));
        return builder.build();
    }

    /**
     * Builds the lock-screen public version: a bare notification whose content view shows only the
     * application icon, loaded through the package manager.
     */
    private Notification makePublicNotification() {
      Notification.Builder builder = new Notification.Builder(mContext);
      RemoteViews hRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.voice_notification_hidden);
      // The application icon must load as a BitmapDrawable for this cast to succeed.
      BitmapDrawable drawable = (BitmapDrawable) mContext.getApplicationInfo().loadIcon(mContext.getPackageManager());
      if (drawable != null) {
        Bitmap icon = drawable.getBitmap();
        hRemoteViews.setImageViewBitmap(R.id.hidden_quickpanel_icon, icon);
      }
      Notification publicVersion = builder.build();
      publicVersion.contentView = hRemoteViews;
      return publicVersion;
    }

    /**
     * Rebuilds mRemoteViews from the recording or playback layout when the current second differs
     * from notificationTime; otherwise it reuses the previous views. It returns null only while no
     * views have been built. For example, with notificationTime 5 and 5400 ms recorded, 5400 /
     * 1000 is 5, so the old views are kept and then rewired.
     */
    private RemoteViews createRemoteView() {
        if ((mVoiceManger.isNowRecording() || getState() == // check to set notification's mRemoteViews
                State.STATE_RECORD_PAUSE)
                && notificationTime != mVoiceManger.getCurRecordingTime() / 1000) {
            mRemoteViews =
                    new RemoteViews(mContext.getPackageName(), R.layout.voice_notification_recording);
        } else if ((mVoiceManger.isNowPlaying() || getState() == State.STATE_PLAY_PAUSE)
                && notificationTime != mVoiceManger.getCurrentPlayPosition() / 1000) {
            mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.voice_notification);
        }

        if (mRemoteViews == null) {
            return null;
        }

        // The stop button is made visible whenever a recording runs, on new and reused views
        // alike.
        if (mVoiceManger.isNowRecording()) {
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoStopBtn, View.VISIBLE);
        }

        Intent intent = new Intent(mContext, Main.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // All five intents share request code 1 but differ in action, so each button gets its own
        // PendingIntent. The delete button reuses the RECORDING_STOP action.
        PendingIntent intent_recBtn =
                PendingIntent.getBroadcast(mContext, 1, new Intent(RECORDING_RESUME), 0);
        PendingIntent intent_pauseBtn =
                PendingIntent.getBroadcast(mContext, 1, new Intent(RECORDING_PAUSE), 0);
        PendingIntent intent_stopBtn =
                PendingIntent.getBroadcast(mContext, 1, new Intent(RECORDING_STOP), 0);
        PendingIntent intent_playBtn =
                PendingIntent.getBroadcast(mContext, 1, new Intent(RECORDING_PLAY), 0);
        PendingIntent intent_deleteBtn =
                PendingIntent.getBroadcast(mContext, 1, new Intent(RECORDING_STOP), 0);

        mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoRecBtn,
                intent_recBtn); // when pressing rec btn
        mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoPauseBtn,
                intent_pauseBtn); // when pressing pause btn
        mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoStopBtn,
                intent_stopBtn); // when pressing stop btn
        mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoPlayBtn,
                intent_playBtn); // when pressing play btn
        mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoDeleteBtn,
                intent_deleteBtn);
        // Hidden by default. showVoiceNotification reveals it while playback runs or is paused.
        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoDeleteBtn, View.GONE);

        // The public version is rebuilt every time the content view is attached.
        if (mVoiceNotification != null) {
            mVoiceNotification.contentView = mRemoteViews;
            mVoiceNotification.icon = R.drawable.stat_notify_voicerecorder;
            mPublicNotification = makePublicNotification();
            mVoiceNotification.publicVersion = mPublicNotification;
        }

        return mRemoteViews;
    }

    /**
     * Binds the context, root view, recorder and voice. It looks up the views on first use, slides
     * the panel in, and lays it out for mState. The context must implement
     * FragmentActionInterface, because it is cast to that type below.
     */
    private void initialize(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
            boolean isNewCreated) {
        mContext = context;
        mMainView = mainView;
        mVoiceManger = manager;
        mVoiceinfo = vInfo;
        // Views are found once per instance, and later calls such as setDioVoiceViewStatus reuse
        // them.
        if (mOpenedView == null) {
            initView();
        }
        mOpenedView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up));

        // A newly created panel starts in STATE_STOP, whatever mState held before.
        if (isNewCreated) {
            mState = State.STATE_STOP;
        }
        // mState must be set before this switch: by isNewCreated, by the preview constructor, or
        // by an earlier call on this instance.
        switch (mState) {
            case STATE_STOP:
                initLayout();
                updateTimerView();
                break;
            case STATE_RECORD:
                setRecordingLayout();
                updateTimerView();
                break;
            case STATE_PLAY_STOP:
                // Reloads the file length from its URI so the stopped and paused layouts show the
                // real duration.
                voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
                setReadyToPlayLayout(false);
                updateTimerView();
                break;
            case STATE_PLAY:
                setPlayingLayout(false);
                updateTimerView();
                break;
            case STATE_RECORD_PAUSE:
                voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
                setRecordingLayout();
                updateTimerView();
                break;
            case STATE_PLAY_PAUSE:
                setPlayingLayout(false);
                updateTimerView();
                break;
            default:
                initLayout();
                updateTimerView();
                break;
        }
        mFragmentAction = (FragmentActionInterface) mContext;
        // Reopens the delete dialog that was showing on an earlier instance.
        if (isDeleteDialogShowing) {
            showDialog();
        }
        // Any pending stop animation from the previous binding is dropped.
        needStoppingViEffect = false;
    }

    public void setContentHandler(Handler mhandler) {
        mContentHandler = mhandler;
    }

    /**
     * voice view's states.
     */
    public static enum State {
        /**
         * Stopped state.
         */
        STATE_STOP,
        /**
         * Recording.
         */
        STATE_RECORD,
        /**
         * Playback stopped, ready to play.
         */
        STATE_PLAY_STOP,
        /**
         * Playing the file.
         */
        STATE_PLAY,
        /**
         * Recording paused.
         */
        STATE_RECORD_PAUSE,
        /**
         * Playback paused, ready to resume.
         */
        STATE_PLAY_PAUSE;
    }

    public State getState() {
        return mState;
    }

    /**
     * Rebinds this instance to a recorder and voice and replays initialize with the current
     * mState. The completion flag is cleared first.
     */
    public void setDioVoiceViewStatus(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView) {
        mVoiceManger = manager;
        mVoiceinfo = vInfo;
        isCompletioning = false;
        initialize(context, manager, vInfo, mainView, false);
    }

    /**
     * Looks up the panel views under mMainView, sets the initial time labels, and attaches the
     * shared click and seek listeners. It also creates mHandler, which the timer, the recording
     * start and the delayed state changes all post to.
     */
    private void initView() {
        mHandler = new Handler();
        /** get views and setting listeners */

        mOpenedView = (LinearLayout) mMainView.findViewById(R.id.linear_expandable_opened);

        mSingleRecordLayout = (LinearLayout) mMainView.findViewById(R.id.button_with_sigle_icon_record);
        mAnimationLayout = (LinearLayout) mMainView.findViewById(R.id.animation_layout);
        mRecordButton = (ImageButton) mMainView.findViewById(R.id.tv_record_button);
        mStartRecordDuration = (TextView) mMainView.findViewById(R.id.tv_record_duration);
        minimemo_imageview = (ImageView) mMainView.findViewById(R.id.quick_panle_mini_memo);
        mPlayingButtonsLayout = (LinearLayout) mMainView.findViewById(R.id.playing_buttons_layout);
        String timeString =
                String.format("%02d:%02d:%02d", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        mStartRecordDuration.setText(timeString);
        mRecordButton.setOnClickListener(mVoiceClickListner);

        // /////////////////////////////////////////////////
        // /-----------------REC ZONE--------------------/*/
        // /////////////////////////////////////////////////
        mMultiRecordingLayout =
                (LinearLayout) mMainView.findViewById(R.id.button_with_multi_icon_recording);
        mRecordingPauseButton = (ImageButton) mMainView.findViewById(R.id.recording_button_pause);
        mRecordingPauseButton.setOnClickListener(mVoiceClickListner);
        mRecordingStopButton = (ImageButton) mMainView.findViewById(R.id.recording_button_stop);
        mRecordingStopButton.setOnClickListener(mVoiceClickListner);
        mRecordingDuration = (TextView) mMainView.findViewById(R.id.tv_recording_duration);
        mRecordingDuration.setText(timeString);
        mRecordingDuration.setFocusable(false);

        // /////////////////////////////////////////////////
        // /-------------------PLAY ZONE-----------------/*/
        // /////////////////////////////////////////////////
        mMultiPlayingLayout = (LinearLayout) mMainView.findViewById(R.id.button_with_sigle_icon_play);
        mPlayingSeekbar = (SeekBar) mMainView.findViewById(R.id.vr_progress);
        // The thumb tint is a single-state list, so the same color applies in every view state.
        ColorStateList tint = colorToColorStateList(Color.parseColor("#78cdea"));
        mPlayingSeekbar.setThumbTintList(tint);

        // With MAX_PROGRESS as the maximum, progress counts thousandths of the voice length.
        mPlayingSeekbar.setMax(MAX_PROGRESS);
        // The bar gets focus and accessibility only while playing, in setPlayingLayout.
        mPlayingSeekbar.setFocusable(false);
        mPlayingSeekbar.setOnSeekBarChangeListener(timeBarListener);

        mPlayingOutter1 = mMainView.findViewById(R.id.playing_outter1);
        mPlayingOutter2 = mMainView.findViewById(R.id.playing_outter2);
        mStoppedOutter = mMainView.findViewById(R.id.playing_stopped_outter);

        mPlayingButton = (ImageButton) mMainView.findViewById(R.id.button_play);
        mPlayingButton.setOnClickListener(mVoiceClickListner);
        mPlayingPauseButton = (ImageButton) mMainView.findViewById(R.id.button_pause);
        mPlayingPauseButton.setOnClickListener(mVoiceClickListner);
        mplayingStartDuration = (TextView) mMainView.findViewById(R.id.timeText_playtime);

        mplayingEndDuration = (TextView) mMainView.findViewById(R.id.timeText_endtime);
        mStopRecordingDuration = (TextView) mMainView.findViewById(R.id.stop_recording_duration);
        mAnimatedStopRecordingText = (TextView) mMainView.findViewById(R.id.record_animation_text);
        mStoppingAnimationView = (FrameLayout) mMainView.findViewById(R.id.stopping_buttons_layout);
        mVoiceDeleteButton = (ImageButton) mMainView.findViewById(R.id.voice_delete_btn);
        mVoiceDeleteButton.setOnClickListener(mVoiceClickListner);

        // Recording View
        mViRecordingLayout1 = (FrameLayout) mMainView.findViewById(R.id.recording_buttons_layout1);
        mViRecordingLayout2 = (FrameLayout) mMainView.findViewById(R.id.recording_buttons_layout2);
        mViRecordingButton = (ImageButton) mMainView.findViewById(R.id.record_button_recording);
        mViRecordingOuter1 = (ImageView) mMainView.findViewById(R.id.recording_buttons_outer1);
        mViRecordingOuter2 = (ImageView) mMainView.findViewById(R.id.recording_buttons_outer2);
        mViRecordingPauseButton = (ImageButton) mMainView.findViewById(R.id.button_play_recording);
        mViRecordingStopButton = (ImageButton) mMainView.findViewById(R.id.button_stop_recording);
        mViRecordingDuration = (TextView) mMainView.findViewById(R.id.duration_recording);
        // Stop view

        mStoppingOuter1 = (ImageView) mMainView.findViewById(R.id.stopping_buttons_outer1);
        mStoppingOuter2 = (ImageView) mMainView.findViewById(R.id.stopping_buttons_outer2);
        mStoppingPlayButton = (ImageView) mMainView.findViewById(R.id.button_play_stopping);
        mStoppingPauseButton = (ImageView) mMainView.findViewById(R.id.button_pause_stopping);
        mPauseButtonLayout = (LinearLayout) mMainView.findViewById(R.id.pause_layout_stopping);

    }

    /**
     * Called every 400 ms by RemoteViewUpdateThread. While recording, it alternates the mini memo
     * icon and reposts the notification. Exceptions are caught and ignored so the thread's loop
     * keeps running.
     */
    public void updateNotification() {
        RemoteViews remoteViews = createRemoteView();
        boolean update = false;
        try {
            if (mVoiceManger.isNowRecording()) {
                if (mFlicker) {
                    remoteViews.setImageViewResource(R.id.quick_panle_mini_memo,
                            R.drawable.quick_panel_icon_mini_memo);
                } else {
                    remoteViews.setImageViewResource(R.id.quick_panle_mini_memo, 0);
                }
                mFlicker = !mFlicker;
                update = true;
            }
            if (update) {
                mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the time shown for the current activity and reschedules itself. While recording it
     * updates the duration label and the notification. While playing it updates the notification,
     * the labels and the seek bar. Otherwise it updates the stopped or paused labels.
     */
    public void updateTimerView() {

        if (mVoiceinfo != null) {
            // A known file length replaces the stored total. A value of 0 means no length was
            // read, and mTotalTime is kept.
            if (voiceRecordingTime != mVoiceinfo.mTotalTime && voiceRecordingTime != 0) {
                mVoiceinfo.mTotalTime = voiceRecordingTime;
            }
        }
        String timeString_played = null, timeString_end = null;
        String minFormat = "%02d:%02d:%02d";
        int delayTime;
        // Voices longer than 20 s refresh every 100 ms and shorter ones every 30 ms. The threshold
        // uses the file length, which stays 0 until a length has been read.
        if (voiceRecordingTime > 20000L) {
            delayTime = 100;
        } else {
            delayTime = 30;
        }
        if (mVoiceManger.isNowRecording()) {
            setRecordingDuration(minFormat, timeString_played);
            if (MemoApp.isShowNotificationEnabled()) {
                showVoiceNotification(false);
            }
        } else if (mVoiceManger.isNowPlaying() && mVoiceinfo != null) {
            if (MemoApp.isShowNotificationEnabled()) {
                showVoiceNotification(false);
            }
            setCurrentProgress(minFormat, timeString_played, timeString_end);
        } else {
            {
                timeString_played =
                        String.format("%02d:%02d:%02d", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                setPlayingDuration(timeString_played, minFormat, timeString_end);
            }
        }
        // The loop ends by itself once neither recording nor playback is running.
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowRecording()) {
            mHandler.postDelayed(updateTime, delayTime);
        }
    }

    /**
     * Posts the ongoing notification for the current activity. It needs views from
     * createRemoteView, registers the control and locale receivers on first use, and updates only
     * when the shown second changes or forced is true.
     */
    public void showVoiceNotification(boolean forced) {
        if (createRemoteView() == null) {
            return;
        }

        updateControlReceiver(true);
        updateLocaleChanged(true);
        mIsNotificationStart = true;
        // Example: with notificationTime 12 and 12800 ms recorded, 12800 / 1000 is 12, so an
        // unforced call posts nothing.
        if (mVoiceManger.isNowRecording()
                && (notificationTime != mVoiceManger.getCurRecordingTime() / 1000 || forced)) {
            notificationTime = mVoiceManger.getCurRecordingTime() / 1000;
            setTimeFormat();
            // In a recording pause, the record button replaces pause, the time text switches to
            // the paused form, and the updater thread stops. Otherwise the updater thread is
            // started so the icon blinks.
            if (getState() == State.STATE_RECORD_PAUSE) { // recording paused
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.VISIBLE);
                mRemoteViews.setViewVisibility(
                        R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemosave_text, View.VISIBLE);
                if (Utils.isShowBtnBg()) {
                    mRemoteViews.setInt(R.id.memo_quickpanel_voiceMemoStopBtn, "setBackgroundResource",
                            R.drawable.voice_notification_save_button_background);
                }
                statePause(); // change text to paused
                UpdateStop();
                mRemoteViews.setImageViewResource(R.id.quick_panle_mini_memo,
                        R.drawable.quick_panel_icon_mini_memo);
            } else { // recording
                UpdateStart();
            }
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn,
                    View.GONE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoStopBtn,
                    View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemosave_text, View.VISIBLE);
            if (Utils.isShowBtnBg()) {
                mRemoteViews.setInt(R.id.memo_quickpanel_voiceMemoStopBtn, "setBackgroundResource",
                        R.drawable.voice_notification_save_button_background);
            }
            if (mNotificationManager != null) {
                mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
            }
        } else if ((mVoiceManger.isNowPlaying() || getState() == State.STATE_PLAY)
                && (notificationTime != mVoiceManger.getCurrentPlayPosition() / 1000 || forced)) {
            // Playback branch: it shows the close button and the running time, and records the
            // shown second.
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoDeleteBtn, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemosave_text, View.GONE);
            notificationTime = mVoiceManger.getCurrentPlayPosition() / 1000;
            mRemoteViews.setContentDescription(R.id.memo_quickpanel_voiceMemoDeleteBtn,
                    mContext.getResources().getString(R.string.string_close));
            stateNotPause();
            setTimeFormat();
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
        } else if (mVoiceManger.isNowPaused()) {
            // Paused playback shows the play button, the paused time text and the close button.
            notificationTime = mVoiceManger.getCurrentPlayPosition() / 1000;
            statePause();
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoDeleteBtn, View.VISIBLE);
            mRemoteViews.setContentDescription(R.id.memo_quickpanel_voiceMemoDeleteBtn,
                    mContext.getResources().getString(R.string.string_close));
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
        } else if (forced) {
            // A forced call that matches no other branch reposts the notification unchanged.
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
        }
    }

    /**
     * Starts the blinking thread only while recording or playing, and only if none is already
     * held.
     */
    public void UpdateStart() {
        if (mVoiceManger.isNowRecording() || mVoiceManger.isNowPlaying()) {
            synchronized (mSynchronizedObj) {
                if (mRemoteViewUpdateThread == null) {
                    mRemoteViewUpdateThread = new RemoteViewUpdateThread();
                    mRemoteViewUpdateThread.setDaemon(true);
                    mRemoteViewUpdateThread.start();
                }
            }
        }
    }

    /**
     * Ends the updater. Its interrupt clears the isStarted flag, so the thread leaves its loop
     * after the current 400 ms sleep.
     */
    public void UpdateStop() {
        synchronized (mSynchronizedObj) {
            if (mRemoteViewUpdateThread != null && mRemoteViewUpdateThread.isAlive()) {
                mRemoteViewUpdateThread.interrupt();
                mRemoteViewUpdateThread = null;
            }
        }
    }

    /**
     * Writes notificationTime as HH:MM:SS; for example, 3725 s gives 01:02:05. The hour field
     * wraps at 60 because of the modulo.
     */
    private void setTimeFormat() {
        mRemoteViews.setTextViewText(
                R.id.notification_time,
                String.format("%02d:%02d:%02d", (notificationTime / 60 / 60) % 60,
                        (notificationTime / 60) % 60, notificationTime % 60));
    }

    /**
     * Paused form: the same time with a trailing line break, plus the localized paused text in its
     * own view.
     */
    private void setTimeFormatOnPause() {
        mRemoteViews.setTextViewText(R.id.notification_time_pause, String.format("%02d:%02d:%02d\n",
                (notificationTime / 60 / 60) % 60, (notificationTime / 60) % 60,
                notificationTime % 60));
        mRemoteViews.setTextViewText(R.id.notification_pause,
                mContext.getResources().getString(R.string.string_paused));
    }

    /**
     * Switches the notification to the paused time text. It does nothing before the views exist.
     */
    private void statePause() {
        if (mRemoteViews != null) {
            mRemoteViews.setViewVisibility(R.id.notification_time, View.GONE);
            mRemoteViews.setViewVisibility(R.id.notification_time_pause, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            setTimeFormatOnPause();
        }
    }

    /**
     * Switches back to the running time text and rewrites it from notificationTime.
     */
    private void stateNotPause() {
        if (mRemoteViews != null) {
            mRemoteViews.setViewVisibility(R.id.notification_time, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.notification_time_pause, View.GONE);
            mRemoteViews.setViewVisibility(R.id.notification_pause, View.GONE);
            setTimeFormat();
        }
    }

    /**
     * While notification views exist, a locale change stops recording or playback and removes the
     * notification. The receiver is registered only once and is dropped when register is false.
     */
    private void updateLocaleChanged(boolean register) {
        if (register) {
            if (mBroadcastReceiverLocale == null) {

                mBroadcastReceiverLocale = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent intent) {
                        if (mRemoteViews != null) {
                            stateNotPause();

                            if (getState() == State.STATE_RECORD || getState() == State.STATE_RECORD_PAUSE) {
                                // Recording states stop through handleRecordingStop without the
                                // notification flag, so the in-app stop animation runs.
                                handleRecordingStop(false);
                            } else {
                                handleStopPlaying();
                            }
                            hideNotification();
                        }
                    }
                };

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                mContext.registerReceiver(mBroadcastReceiverLocale, iFilter);
            }
        } else {
            if (mBroadcastReceiverLocale != null) {
                mContext.unregisterReceiver(mBroadcastReceiverLocale);
                mBroadcastReceiverLocale = null;
            }
        }
    }

    /**
     * Registers, only once, the receiver for the notification button actions and
     * EASY_MODE_CHANGED; with register false it unregisters it. Broadcasts within 300 ms of the
     * previous one are dropped.
     */
    private void updateControlReceiver(boolean register) {
        if (register) {

            if (mBroadcastReceiverControl == null) {

                mBroadcastReceiverControl = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        long currentTouchTime;
                        currentTouchTime = System.currentTimeMillis();
                        if (currentTouchTime - lastNewButtonClickTime > 300) {
                            if (intent.getAction().equals(RECORDING_STOP) || intent.getAction().equals(EASY_MODE_CHANGED)) {
                                // Stop: a recording ends through handleRecordingStop(true), which
                                // skips the in-app animation, and playback stops through
                                // handleStopPlaying.
                                if (mRemoteViews != null) {
                                    stateNotPause();
                                    if (getState() == State.STATE_RECORD || getState() == State.STATE_RECORD_PAUSE) {
                                        handleRecordingStop(true);
                                    } else {
                                        handleStopPlaying();
                                    }
                                    hideNotification();
                                }
                            } else if (intent.getAction().equals(RECORDING_PAUSE)) {
                                // Pause: a running recording is paused. Otherwise playback is
                                // paused, but a true result from requestAudioFocus is treated as
                                // not being able to play.
                                if (mRemoteViews != null) {
                                    statePause();
                                    if (mVoiceManger.isNowRecording()) {
                                        handleRecordPause();
                                    } else {
                                        if (mVoiceManger.requestAudioFocus()) {
                                            showToast(R.string.unable_play);
                                        } else {
                                            mVoiceManger.pauseSound(false);
                                            showVoiceNotification(true);
                                        }
                                    }
                                }
                            } else if (intent.getAction().equals(RECORDING_RESUME)) {
                                // Resume: the recording is toggled back on, and this is refused
                                // during a call just like the panel button.
                                if (mRemoteViews != null) {
                                    stateNotPause();
                                }
                                if (callCheck() || isGoogleTalkVideoChatRunning()) {
                                    showToast(R.string.cannot_recording_incalling);
                                } else {
                                    handleRecordPause();
                                }
                            } else if (intent.getAction().equals(RECORDING_PLAY)) {
                                // Play: the focus check only shows a toast. Playback of mVoiceinfo
                                // then starts unless a recording is active or playback is already
                                // running.
                                if (mRemoteViews != null) {
                                    stateNotPause();
                                }
                                if (mVoiceManger.requestAudioFocus()) {
                                    showToast(R.string.unable_play);
                                }
                                if (mVoiceManger.isRecordingActive()) {
                                    showToast(R.string.unable_to_play_audio);
                                } else if (!isNowPlaying()) {
                                    if (mRemoteViews != null) {
                                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn,
                                                View.GONE);
                                        mRemoteViews.setViewVisibility(
                                                R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                View.VISIBLE);
                                    }
                                    mVoiceManger.playSound(mVoiceinfo, playerCompletionListener,
                                            playerErrorListener, mSoundListener);
                                    showVoiceNotification(true);

                                }
                            } else if (intent.getAction().equals(RECORDING_DELETE)) {
                                // Delete: during a recording, the updater stops and Main is
                                // brought to the front before the confirmation dialog is shown.
                                // Otherwise playback stops.
                                stateNotPause();
                                if (getState() == State.STATE_RECORD || getState() == State.STATE_RECORD_PAUSE) {
                                    UpdateStop();
                                    Intent i = new Intent(mContext, Main.class);
                                    i.setAction(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    context.startActivity(i);
                                    showDialog();
                                } else {
                                    handleStopPlaying();
                                }
                                hideNotification();
                            }
                        }
                        // Updated for every broadcast, handled or not, so a burst keeps being
                        // dropped until 300 ms pass without one.
                        lastNewButtonClickTime = System.currentTimeMillis();
                    }
                };

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(RECORDING_PAUSE);
                iFilter.addAction(RECORDING_RESUME);
                iFilter.addAction(RECORDING_STOP);
                iFilter.addAction(RECORDING_PLAY);
                iFilter.addAction(RECORDING_DELETE);
                iFilter.addAction(EASY_MODE_CHANGED);
                mContext.registerReceiver(mBroadcastReceiverControl, iFilter);
            }

        } else {
            if (mBroadcastReceiverControl != null) {
                try {
                    mContext.unregisterReceiver(mBroadcastReceiverControl);
                    mBroadcastReceiverControl = null;
                } catch (IllegalArgumentException e) {
                    // If unregistering fails, the error is logged and the field keeps the
                    // receiver.
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    private ColorStateList colorToColorStateList(int color){
    // An empty state set matches every state, so the list holds one color for all states.
    int[][] EMPTY = new int[][]{new int[0]};
    return new ColorStateList(EMPTY, new int[]{color});
  }

    /**
     * Notification updater thread. SystemClock.sleep ignores interrupts, so interrupt() also
     * clears isStarted, and the loop ends after the current sleep.
     */
    private class RemoteViewUpdateThread extends Thread {
        private boolean isStarted = false;

        @Override
        public synchronized void start() {
            isStarted = true;
            super.start();
        }

        @Override
        public void interrupt() {
            isStarted = false;
            super.interrupt();
        }

        @Override
        public void run() {
            while (isStarted) {
                updateNotification();
                SystemClock.sleep(400);
            }
        }
    }

    /**
     * Used when an alarm or noisy-audio event arrives. Without the file on disk, it resets to the
     * initial layout. Otherwise it stops a running recording and pauses playback, where player
     * state 1 means playing.
     */
    private void pauseDuringAlarm() {
        if (!fileCheck()) {
            initLayout();
        } else {
            if (mVoiceManger.isNowRecording()) {
                mVoiceManger.stopRecording();
            }
            switch (mVoiceManger.getPlayerState()) {
                case 1: // playing
                    if (mRemoteViews != null) {
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                View.GONE);
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn,
                                View.VISIBLE);
                    }
                    mVoiceManger.pauseSound(false);
                    mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                    mPlayingButton.setImageResource(R.drawable.record_icon_play);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered while recording or playing. It stops both when the charge is below 1% and the
     * device is not charging, or when power is disconnected below 1%. Example: level 0 of scale
     * 100 gives 0.0 and stops; level 1 of 100 gives exactly 0.01 and continues.
     */
    private void updateBatteryReceiver(boolean register) {
        if (register) {
            if (batteryReceiver == null) {
                batteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                                int level = intent.getIntExtra("level", -1);
                                int scale = intent.getIntExtra("scale", -1);

                                batteryPercentage = ((float) level / (float) scale);
                                int chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                boolean mCharging =
                                        chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                                                || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
                                if (batteryPercentage < 0.01 && mCharging == false) {
                                    handleRecordingStop(false);
                                    handleStopPlaying();
                                }
                            }
                            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                                // Uses the fraction stored by the last battery-changed event.
                                if (batteryPercentage < 0.01) {
                                    handleRecordingStop(false);
                                    handleStopPlaying();
                                }
                            }
                        }
                    }
                };
                IntentFilter batteryfilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
                batteryfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                mContext.registerReceiver(batteryReceiver, batteryfilter);
            }
        } else {
            if (batteryReceiver != null) {
                try {
                    mContext.unregisterReceiver(batteryReceiver);
                    batteryReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver BatteryReceiver", e);
                }
            }
        }
    }

    /**
     * Listens for the fixed rec_save action. A recording running here is stopped and sent through
     * the force-stop path, and isCameraAppLaunch keeps the duration label hidden in the layout
     * that follows.
     */
    private void updateCameraReceiver(boolean register) {
        if (register) {
            if (cameraReceiver == null) {
                cameraReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (intent != null && intent.getAction().equals("com.sec.android.app.voicerecorder.rec_save")) {
                            if (mVoiceManger != null && mVoiceManger.isNowRecording()) {
                                handleRecordingStop(false);
                                isCameraAppLaunch = true;
                                mRecordListener.onForceStop();
                            }
                        }
                    }
                };
                IntentFilter camerafilter = new IntentFilter("com.sec.android.app.voicerecorder.rec_save");
                mContext.registerReceiver(cameraReceiver, camerafilter);
            }
        } else {
            if (cameraReceiver != null) {
                try {
                    mContext.unregisterReceiver(cameraReceiver);
                    // Unregistering also clears isCameraAppLaunch.
                    isCameraAppLaunch = false;
                    cameraReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Intent.ACTION_USER_BACKGROUND arrives when this user is switched away. A recording running
     * here is stopped and sent through the force-stop path.
     */
    private void updateKnoxSwitchReceiver(boolean register) {
        if (register) {
            if (mKnoxUserSwitchReceiver == null) {
                mKnoxUserSwitchReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
                            if (mVoiceManger != null
                                    && mVoiceManger.isNowRecording()) {
                                handleRecordingStop(false);
                                mRecordListener.onForceStop();
                            }
                        }
                    }
                };

                IntentFilter knoxSwitchFilter = new IntentFilter();
                knoxSwitchFilter.addAction(Intent.ACTION_USER_BACKGROUND);
                try {
                    // A NullPointerException during registration is logged, and the field stays
                    // set.
                    mContext.registerReceiver(mKnoxUserSwitchReceiver, knoxSwitchFilter);
                } catch (NullPointerException e) {
                    Logger.e(TAG, "registerReceiver", e);
                }
            }
        } else {
            if (mKnoxUserSwitchReceiver != null) {
                try {
                    mContext.unregisterReceiver(mKnoxUserSwitchReceiver);
                    mKnoxUserSwitchReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * On the fixed becoming-noisy action, an active, unpaused recording is paused, and running
     * playback is paused through pauseDuringAlarm.
     */
    private void updateEarphoneReceiver(boolean register) {
        if (register) {
            if (earphoneReceiver == null) {
                earphoneReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (intent != null && intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY_SEC")) {

                            if (mVoiceManger != null && mVoiceManger.isRecording()) {
                                handleRecordPause();
                            } else if (mVoiceManger != null && mVoiceManger.isNowPlaying()) {
                                pauseDuringAlarm();
                            }
                        }
                    }
                };
                IntentFilter receiverFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY_SEC");
                mContext.registerReceiver(earphoneReceiver, receiverFilter);
            }
        } else {
            if (earphoneReceiver != null) {
                try {
                    mContext.unregisterReceiver(earphoneReceiver);
                    earphoneReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    private void updateConnectHeadsetReceiver(boolean register) {
        if (register) {
            if (headsetConnectedReceiver == null) {
                headsetConnectedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (intent != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                            // A state extra of 1 means a headset was plugged in, and the toast
                            // tells the user that the earphone microphone records.
                            if (intent.getIntExtra("state", 0) == 1) {
                                showToast(R.string.recording_using_earphone_mic);
                            }
                        }
                    }
                };
                IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                mContext.registerReceiver(headsetConnectedReceiver, receiverFilter);
            }
        } else {
            if (headsetConnectedReceiver != null) {
                try {
                    mContext.unregisterReceiver(headsetConnectedReceiver);
                    headsetConnectedReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Reacts to the fixed voice-command action the same way as the earphone receiver: it pauses an
     * active recording, or pauses playback through pauseDuringAlarm.
     */
    private void updateAlarmReceiver(boolean register) {
        if (register) {
            if (alarmReceiver == null) {
                alarmReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        if (intent != null && intent.getAction().equals("com.sec.android.app.voicecommand")) {
                            if (mVoiceManger != null && mVoiceManger.isRecording()) {
                                handleRecordPause();
                            } else if (mVoiceManger != null && mVoiceManger.isNowPlaying()) {
                                pauseDuringAlarm();
                            }
                        }
                    }
                };
                IntentFilter alarmfilter = new IntentFilter("com.sec.android.app.voicecommand");
                mContext.registerReceiver(alarmReceiver, alarmfilter);
            }
        } else {
            if (alarmReceiver != null) {
                try {
                    mContext.unregisterReceiver(alarmReceiver);
                    alarmReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Stops playback and resets the bar. The notification views show pause and hide play.
     */
    public void handleStopPlaying() {
        mVoiceManger.stopSoundPlay();
        mPlayingSeekbar.setProgress(0);
        if (mRemoteViews != null) {
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
        }
    }

    /**
     * Removes the notification, unregisters the control receiver, and turns off the app-wide
     * MemoApp flag that updateTimerView checks before touching the notification.
     */
    public void hideNotification() {
    if (mRemoteViews != null) {
      stateNotPause();
    }
    updateControlReceiver(false);
    MemoApp.setShowNotificationEnabled(false);
    if (mNotificationManager != null) {
      mNotificationManager.cancel(MEMO_VOICE_NOTIFICATION_ID);
    }
  }

    /**
     * Releases only the alarm, earphone and headset receivers. The battery, camera and user-switch
     * receivers are released in onStopRecording.
     */
    private void unregisterAllBroadcast() {
        updateAlarmReceiver(false);
        updateEarphoneReceiver(false);
        updateConnectHeadsetReceiver(false);
    }

    /**
     * In STATE_PLAY_STOP it writes the total length to the stop labels. In STATE_PLAY_PAUSE it
     * writes the current position and the total to the play labels. In other states it changes
     * nothing. For example, a total of 125000 ms prints 00:02:05.
     */
    private void setPlayingDuration(String timeString_played, String minFormat, String timeString_end) {
         if (mState == State.STATE_PLAY_STOP) {
            if (mVoiceinfo != null) {
                long totalTime = mVoiceinfo.mTotalTime;
                String timeText =
                        String.format(minFormat,
                                ((totalTime / 1000 / 60 / 60) % 60),
                                (totalTime / 1000 / 60) % 60,
                                (totalTime / 1000) % 60);
                mStopRecordingDuration.setText(timeText);
                mAnimatedStopRecordingText.setText(timeText);

            }
        } else if (mState == State.STATE_PLAY_PAUSE) {
            if (mVoiceinfo != null) {
                long curTime = mVoiceManger.getCurrentPlayPosition() / 1000;
                String timeText =
                        String.format(minFormat, (curTime / 60 / 60) % 60, (curTime / 60) % 60, curTime % 60);
                long totalTime = mVoiceinfo.mTotalTime;
                String totalTimeText =
                        String.format(minFormat,
                                (totalTime / 1000 / 60 / 60) % 60,
                                (totalTime / 1000 / 60) % 60,
                                (totalTime / 1000) % 60);
                mplayingStartDuration.setText(timeText);
                mplayingEndDuration.setText(totalTimeText);
            }
        }

    }


    /**
     * Shows the position and the total, then scales the position to the bar: 30000 of 60000 ms
     * gives 1000 * 0.5 = 500.
     */
    private void setCurrentProgress(String minFormat, String timeString_played, String timeString_end) {

        long totalTime = mVoiceinfo.mTotalTime;
        long curTime = mVoiceManger.getCurrentPlayPosition() / 1000;
        long curProgressTime = mVoiceManger.getCurrentPlayPosition();
        String timeText =
                String.format(minFormat, (curTime / 60 / 60) % 60, (curTime / 60) % 60, curTime % 60);
        String totalTimeText =
                String.format(minFormat,
                        (totalTime / 1000 / 60 / 60) % 60,
                        (totalTime / 1000 / 60) % 60,
                        (totalTime / 1000) % 60);

        mplayingStartDuration.setText(timeText);
        mplayingEndDuration.setText(totalTimeText);

        int progress = (int) (MAX_PROGRESS * ((float) curProgressTime / (float) totalTime));
        // A backward step is moved forward instead: a previous value of 520 and a new value of 500
        // give 520 + (520 - 500) / 2 = 530.
        if (progress < backProgress) {
            progress = backProgress + (backProgress - progress) / 2;
        }
        backProgress = progress;
        // An end position equal to the total pins the bar at its maximum.
        if (curProgressTime == totalTime) {
            progress = MAX_PROGRESS;
        }
        mPlayingSeekbar.setProgress(progress);
    }


    /**
     * Shows the elapsed recording time. At 3600 s, one hour, it stops the recording, stores a
     * total of 3600000 ms, shows the ready-to-play layout and sends VOICE_SAVE.
     */
    private void setRecordingDuration(String hourFormat, String timeString_played) {
        long curTime = mVoiceManger.getCurRecordingTime() / 1000;
        if (curTime >= 3600) {
            mVoiceManger.stopRecording();
            if (mVoiceinfo != null) {
                mVoiceinfo.mTitle = Utils.getTimeString(mContext, Calendar.getInstance().getTimeInMillis());
            }
            setReadyToPlayLayout(false);
                if (mVoiceinfo != null) {
                    mVoiceinfo.mTotalTime = curTime * 1000;
                }

            updateTimerView();
            mContentHandler.sendEmptyMessage(VOICE_SAVE);
        }
        String timeText =
                String.format(hourFormat, (curTime / 60 / 60) % 60, (curTime / 60) % 60, curTime % 60);
        mRecordingDuration.setText(timeText);
    }


    /**
     * Shows the single play button with the stopped outline and hides the recording views, the bar
     * and the time labels. isStopping true keeps the stop duration hidden so an animation can
     * reveal it. false shows it unless the camera receiver forced the stop.
     */
    public void setReadyToPlayLayout(boolean isStopping) {
        mPlayingOutter1.setVisibility(View.GONE);
        mPlayingOutter2.setVisibility(View.GONE);
        mStoppedOutter.setVisibility(View.VISIBLE);

        mVoiceDeleteButton.setImageResource(R.drawable.memo_record_ic_delete);
        mVoiceDeleteButton.setContentDescription(mContext.getResources().getString(R.string.delete));
        mVoiceDeleteButton.setNextFocusLeftId(R.id.button_play);

        mMultiPlayingLayout.setVisibility(View.VISIBLE);
        mMultiPlayingLayout.setNextFocusDownId(R.id.button_play);
        mMultiRecordingLayout.setVisibility(View.GONE);
        mSingleRecordLayout.setVisibility(View.GONE);
        mPlayingPauseButton.setVisibility(View.GONE);
        mPlayingButton.setImageResource(R.drawable.record_icon_play);
        mPlayingButton.setVisibility(View.VISIBLE);
        mPlayingButton.requestFocus();
        mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
        mplayingStartDuration.setVisibility(View.GONE);
        mplayingEndDuration.setVisibility(View.GONE);
        mPlayingSeekbar.setVisibility(View.GONE);
        if (!isStopping && !isCameraAppLaunch) {
            mStopRecordingDuration.setVisibility(View.VISIBLE);
        }
        isCameraAppLaunch = false;

    }


    /**
     * Shows the play layout and sends DISABLE_VOICE_BUTTON, so mContentHandler must be set. While
     * playback runs, it swaps in the pause icon and reveals the seek bar; with isClicked it also
     * animates from stop to play.
     */
    public void setPlayingLayout(boolean isClicked) {
        mAnimationLayout.setVisibility(View.GONE);
        mVoiceDeleteButton.setImageResource(R.drawable.memo_record_ic_delete);
        mVoiceDeleteButton.setNextFocusLeftId(R.id.button_pause);
        mMultiPlayingLayout.setVisibility(View.VISIBLE);
        mMultiRecordingLayout.setVisibility(View.GONE);
        mSingleRecordLayout.setVisibility(View.GONE);

        mStopRecordingDuration.setVisibility(View.GONE);
        mplayingStartDuration.setVisibility(View.VISIBLE);
        mplayingEndDuration.setVisibility(View.VISIBLE);
        if (mVoiceManger.isNowPlaying()) {
            mPlayingButton.setImageResource(R.drawable.record_icon_pause);
            mPlayingPauseButton.setVisibility(View.VISIBLE);
            mPlayingSeekbar.setVisibility(View.VISIBLE);
            ViewCompat.setImportantForAccessibility(mPlayingSeekbar, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mPlayingSeekbar.setFocusable(true);
            if (isClicked) {
                RecordAnimation t = new RecordAnimation(true,false);
                t.animate();
            }
        } else {
            mPlayingButton.setImageResource(R.drawable.record_icon_play);
            mPlayingPauseButton.setVisibility(View.VISIBLE);
        }
        mContentHandler.sendEmptyMessage(DISABLE_VOICE_BUTTON);

    }

    /**
     * Empty state: only the record button shows, the delete button becomes cancel, and the dialog
     * flag is cleared.
     */
    private void initLayout() {
        mVoiceDeleteButton.setImageResource(R.drawable.record_icon_cancel);
        mVoiceDeleteButton.setContentDescription(mContext.getResources().getString(R.string.cancel_tts));
        mVoiceDeleteButton.setNextFocusLeftId(R.id.button_with_sigle_icon_record);
        mMultiPlayingLayout.setVisibility(View.GONE);
        mMultiRecordingLayout.setVisibility(View.GONE);
        mAnimationLayout.setVisibility(View.GONE);
        mSingleRecordLayout.setVisibility(View.VISIBLE);
        isDeleteDialogShowing = false;
    }


    public boolean isNowPlaying() {
        return mVoiceManger.isNowPlaying();
    }

    /**
     * Shows the recording controls. The pause button appears only when
     * VoiceRecorderBase.isSecMediaLibraryEnabled is true, and its icon and the notification
     * buttons follow whether the recording is paused.
     */
    public void setRecordingLayout() {
        mVoiceDeleteButton.setNextFocusLeftId(R.id.recording_button_stop);
        mMultiPlayingLayout.setVisibility(View.GONE);
        mMultiRecordingLayout.setVisibility(View.VISIBLE);
        mSingleRecordLayout.setVisibility(View.GONE);
        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            mRecordingPauseButton.setVisibility(View.VISIBLE);
          if (mState == State.STATE_RECORD_PAUSE) {
            mRecordingPauseButton.setImageResource(R.drawable.record_icon_rec);
            if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
              mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
              mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.VISIBLE);
              showVoiceNotification(true);
            }
          } else {
            mRecordingPauseButton.setImageResource(R.drawable.record_icon_pause);
            if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
              mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
              mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
              showVoiceNotification(true);
            }
          }
        } else {
            mRecordingPauseButton.setVisibility(View.GONE);
        }
    }

    public void updateCompletionTimerView() {
        // On completion, pins the bar at its maximum and writes the total to both labels; for
        // example, 125000 ms gives 00:02:05. It is skipped when the bar is already full.
        if (mVoiceinfo != null && mPlayingSeekbar != null && mPlayingSeekbar.getProgress() < MAX_PROGRESS) {
            long totalTime = mVoiceinfo == null ? 0 : mVoiceinfo.mTotalTime;
            totalTime = totalTime / 1000;
            String timeStringStart;
            String timeStringEnd;
            timeStringStart =
                    String.format("%02d:%02d:%02d", totalTime / 60 / 60 % 60, totalTime / 60 % 60, totalTime % 60);
            timeStringEnd =
                    String.format("%02d:%02d:%02d", totalTime / 60 / 60 % 60, totalTime / 60 % 60, totalTime % 60);
            mPlayingSeekbar.setProgress(mPlayingSeekbar.getMax());
            mplayingStartDuration.setText(timeStringStart);
            mplayingEndDuration.setText(timeStringEnd);

        }
    }

    /**
     * One-shot transition started with animate(). isPlaying selects stop-to-play; otherwise
     * isRecording selects stop-to-record; otherwise play-to-stop runs.
     */
    private class RecordAnimation {
        Boolean isPlaying;
        Boolean isRecording;
        public RecordAnimation(Boolean inPlaying,Boolean inRecording) {
            isPlaying = inPlaying;
            isRecording = inRecording;
        }

        protected void animate() {
            // transition animations: stop->play, stop->record, play->stop
            if (isPlaying) {
                //stop->play
                mPlayingButtonsLayout.setVisibility(View.VISIBLE);
                // The playing outlines replace the stopped ones. The listener below applies this
                // again and hides the stopping overlay when the scale animation ends.
                mStoppingOuter1.setVisibility(View.GONE);
                mStoppingOuter2.setVisibility(View.GONE);
                mPlayingOutter1.setVisibility(View.VISIBLE);
                mPlayingOutter2.setVisibility(View.VISIBLE);
                Animation mPlayButtonAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_recordbutton_tosmall);
                mPlayButtonAnimation.setFillAfter(true);
                mStoppingPlayButton.startAnimation(mPlayButtonAnimation);
                Animation mOuterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_outer_tobigger);
                mOuterAnimation.setFillAfter(true);
                mOuterAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPlayingOutter1.setVisibility(View.VISIBLE);
                        mPlayingOutter2.setVisibility(View.VISIBLE);
                        mStoppingOuter1.setVisibility(View.GONE);
                        mStoppingOuter2.setVisibility(View.GONE);
                        mPlayingPauseButton.setClickable(true);
                        mPlayingButtonsLayout.setVisibility(View.VISIBLE);
                        mStoppingAnimationView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // One outer animation object is started on four views, and its single listener
                // settles the layout.
                mStoppingOuter1.startAnimation(mOuterAnimation);
                mStoppingOuter2.startAnimation(mOuterAnimation);
                mPlayingButton.startAnimation(mOuterAnimation);
                mPlayingPauseButton.startAnimation(mOuterAnimation);


            } else if (isRecording) {
                //stop->record
                mMultiPlayingLayout.setVisibility(View.GONE);
                // The play and idle layouts are hidden, and the two animated recording frames are
                // shown with the stop button hidden until the end.
                mSingleRecordLayout.setVisibility(View.GONE);

                mViRecordingStopButton.setVisibility(View.GONE);
                mViRecordingLayout1.setVisibility(View.VISIBLE);
                mViRecordingLayout2.setVisibility(View.VISIBLE);
                mViRecordingDuration.setVisibility(View.VISIBLE);
                Animation mRecordButtonAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_recordbutton_tosmall);
                mRecordButtonAnimation.setFillAfter(true);
                mViRecordingButton.startAnimation(mRecordButtonAnimation);
                Animation mRecordOuterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_outer_tobigger);
                mRecordOuterAnimation.setFillAfter(true);
                mRecordOuterAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mPlayingOutter1.setVisibility(View.GONE);
                        mPlayingOutter2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // At the end, setRecordingLayout lays out the real recording controls and
                        // the animated frames are hidden.
                        mPlayingOutter1.setVisibility(View.VISIBLE);
                        mPlayingOutter2.setVisibility(View.VISIBLE);
                        setRecordingLayout();
                        mViRecordingStopButton.setVisibility(View.VISIBLE);
                        mViRecordingPauseButton.setVisibility(View.VISIBLE);
                        mViRecordingLayout1.setVisibility(View.GONE);
                        mViRecordingLayout2.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                Animation mRecordPauseButtonAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_pausebutton_tobigger);
                mRecordPauseButtonAnimation.setFillAfter(true);
                mViRecordingPauseButton.startAnimation(mRecordPauseButtonAnimation);
                mViRecordingOuter2.startAnimation(mRecordOuterAnimation);
                mViRecordingStopButton.startAnimation(mRecordOuterAnimation);

            } else {
                //play->stop
                mStoppingAnimationView.setVisibility(View.VISIBLE);
                // The stopping overlay shows the pause control shrinking and the play button
                // growing, while a copy of the duration text runs the recording_slide_left
                // animation.
                mPlayingPauseButton.setVisibility(View.GONE);
                mStoppingPauseButton.setBackgroundResource(R.drawable.record_stop_play);
                mStoppingPauseButton.setAlpha(1);
                mStoppingPauseButton.setImageResource(0);
                Animation mPauseButtonAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_recordbutton_tosmall);
                mPauseButtonAnimation.setFillAfter(true);
                mStoppingPlayButton.startAnimation(mPauseButtonAnimation);
                Animation mRecordPlayButtonAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_pausebutton_tobigger);
                mRecordPlayButtonAnimation.setFillAfter(true);
                mPlayingButton.startAnimation(mRecordPlayButtonAnimation);
                Animation mOuterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_outer_tosmall);
                mOuterAnimation.setFillAfter(true);
                mOuterAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mStoppingOuter1.setVisibility(View.GONE);
                        mStoppingOuter2.setVisibility(View.GONE);
                        mStoppingAnimationView.setVisibility(View.GONE);
                        mPlayingButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mStoppingOuter1.startAnimation(mOuterAnimation);
                mStoppingOuter2.startAnimation(mOuterAnimation);
                // The real duration label stays hidden until the slide ends, and then it replaces
                // the animated copy.
                mStopRecordingDuration.setVisibility(View.GONE);
                mAnimationLayout.setVisibility(View.VISIBLE);
                mAnimatedStopRecordingText.setVisibility(View.VISIBLE);
                mAnimatedStopRecordingText.setTextColor(Color.BLACK);
                mAnimatedStopRecordingText.setPadding(12, 0, 0, 0);
                Animation mDurationAnimation = AnimationUtils.loadAnimation(mContext, R.anim.recording_slide_left);
                mDurationAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mStopRecordingDuration.setVisibility(View.VISIBLE);
                        mAnimatedStopRecordingText.setVisibility(View.GONE);
                        mAnimationLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mAnimatedStopRecordingText.startAnimation(mDurationAnimation);
                // The real play button is hidden during the transition, and the outer animation's
                // end shows it again.
                mPlayingButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * After a forced stop, reads the file length. Under one second, the file is deleted by
     * attachment id, VOICE_DELETE is sent, the state becomes STOP after 200 ms, and the voice is
     * discarded. Otherwise a saved toast and VOICE_SAVE follow.
     */
    protected void refreshForceStopTimeFormat() {
        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
            voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
            if (voiceRecordingTime / 1000 < 1) {
                // The attachment id is the second path segment of the voice URI; for a path /a/b
                // it is b.
                String attachmentId = mVoiceinfo.mUri.getPathSegments().get(1);
                try {
                    mFragmentAction.getSession().deletevoiceFile(attachmentId);
                } catch (Session.SessionException e) {
                    Logger.e("VoiceMemo", "refreshForceStopTimeFormat", e);

                }
                mContentHandler.sendEmptyMessage(VOICE_DELETE);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mState = State.STATE_STOP;
                    }
                }, 200);
                showToast(R.string.cancel_recording);
                discardVoice();
            } else {
                showToast(R.string.voice_recorded);
                mContentHandler.sendEmptyMessage(VOICE_SAVE);
            }
        }
    }


    /**
     * Looks at up to 50 running services and returns true when one with the fixed video chat
     * process name is started.
     */
    public boolean isGoogleTalkVideoChatRunning() {
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> info = activityManager
                .getRunningServices(50);

        if (info != null) {
            for (int i = 0, size = info.size(); i < size; i++) {
                ActivityManager.RunningServiceInfo service = info.get(i);
                if ("com.google.android.talk:videoChat".equals(service.process)) {
                    if (service.started) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when a call is ringing or active, when the audio mode is MODE_IN_COMMUNICATION,
     * or when there is no context. Callers refuse to record or play in each of those cases.
     */
    private boolean callCheck() {
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            final int state = tm.getCallState();

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * True only for MODE_NORMAL; a missing AudioManager counts as normal.
     */
    private static boolean isCommunicationIdle(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = AudioManager.MODE_NORMAL;
        if (am != null) {
            mode = am.getMode();
        }
        return mode == AudioManager.MODE_NORMAL;
    }

    /**
     * Checks, in order: battery, calls, another app recording, audio focus, the enterprise
     * microphone policy, and the recorder's own state. Only then does it create the voice file,
     * post startRecording and register the receivers used while recording.
     */
    private void handleRecordButtonClick() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        batteryPercentage = ((float) level / (float) scale);
        int chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean mCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
        // block recording when the battery is below 1% and not charging
        if ((batteryPercentage < 0.01) && (mCharging == false)) {
            Utils.showToast(mContext, R.string.low_batt_msg);
        } else if (callCheck() || isGoogleTalkVideoChatRunning() || !isCommunicationIdle(mContext)) {
            showToast(R.string.cannot_recording_incalling);
        } else {
            AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Another recording configuration already active on the device blocks a new recording.
            if (mAudioManager != null && !mAudioManager.getActiveRecordingConfigurations().isEmpty()) {
                showToast(R.string.string_unable_to_start_new_recording_desc);
                return;
            }
            // A true result is treated as failure to get audio focus.
            if (mVoiceManger.requestAudioFocus()) {
                showToast(R.string.recording_failed);
                return;
            }
            String url = "content://com.sec.knox.provider/RestrictionPolicy2";
            String[] selectionArgs = { "true" };
            // Queries an enterprise restriction-policy provider. A result of 0, or restricted
            // audio, ends the click without a message.
            int isMicrophoneEnabled = Utils.getEnterprisePolicyEnabled(mContext, url,
                    "isMicrophoneEnabled", selectionArgs);
            // Check audio muted by Enterprise
            if (Utils.isAudioRestricted(mContext) || isMicrophoneEnabled == 0) {
                return;
            }
            // If the recorder is busy, its own running recording is stopped to make room. Any
            // other recorder activity is refused with a toast.
            if (mVoiceManger.isRecordActive(mContext)) {
                if (mVoiceManger.isNowRecording()) {
                    mVoiceManger.stopRecording();
                } else {
                    showToast(R.string.recording_failed_popup_text);
                    return;
                }
            }

            String timeString =
                    String.format("%02d:%02d:%02d", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            mRecordingDuration.setText(timeString);

            if (mRemoteViews != null) {
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
            }

            // Any playback or paused playback is stopped before recording begins.
            if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                mVoiceManger.stopSoundPlay();
            }

            try {
                // The session creates a new voice file and returns its URI. An existing VoiceInfo
                // is pointed at it; otherwise a new one is made. A SessionException is logged and
                // the steps below still run.
                if (mFragmentAction.getSession() != null) {
                    if (mVoiceinfo != null) {
                        mVoiceinfo.mUri = mFragmentAction.getSession().setVoiceRecordedFile(null);
                    }
                    if (mVoiceinfo == null) {
                        mVoiceinfo = new VoiceInfo(mFragmentAction.getSession().setVoiceRecordedFile(null));
                    }
                }
            } catch (Session.SessionException se) {
                Logger.e("Voice","recording fail",se);
            }

            // Without RECORD_AUDIO, the soft keyboard is hidden and the activity is finished. The
            // context must be an Activity for these casts.
            if (!hasVoiceRecordPermission()){
                InputMethodManager imm = (InputMethodManager) ((Activity)mContext).getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null && imm.getInputMethodWindowVisibleHeight() > 0) {
                    imm.hideSoftInputFromWindow(mMainView.getWindowToken(), 0);
                }
                ((Activity)mContext).finish();
            }

            // Recording starts on a later pass of mHandler, after this click returns.
            mHandler.post(startRecording);
            mRecordingPauseButton.requestFocus();
            mContentHandler.sendEmptyMessage(DISABLE_VOICE_BUTTON);
            mMediaSession.setActive(true);

            // Register battery state receiver, block recording if battery level below 1% (0.01f)
            if (batteryPercentage > 0.0f) {
                updateBatteryReceiver(true);
            }
            updateCameraReceiver(true);
            updateKnoxSwitchReceiver(true);
            updateAlarmReceiver(true);
            updateConnectHeadsetReceiver(true);
            updateEarphoneReceiver(true);

            // Static flag set here and cleared when the recording is paused, stopped or discarded.
            VRUtils.isRecording = true;
        }

    }

    /**
     * Checks the battery first, then registers the alarm and earphone receivers. It refuses while
     * a recorder is active and resets the layout if the file is gone. Then it acts on the player
     * state: 1 pauses, 2 resumes, and -1 starts from the beginning.
     */
    private void handlePlayButtonClick() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_SCALE, -1);
        batteryPercentage = ((float) level / (float) scale);
        int chargingStatus = batteryStatus.getIntExtra(
                BatteryManager.EXTRA_STATUS, -1);
        boolean mCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;

        if ((batteryPercentage < 0.01) && (!mCharging)) {
            Utils.showToast(mContext, R.string.low_batt_msg);
        } else {
            // Register battery state receiver, block playing if battery level below 1% (0.01f)
            if (batteryPercentage > 0.0f) {
                updateBatteryReceiver(true);
            }
            updateAlarmReceiver(true);
            updateEarphoneReceiver(true);
            if (mVoiceManger.isRecordActive(mContext)) {
                showToast(R.string.unable_to_play_audio);
            } else if (!fileCheck()) {
                initLayout();
            } else {

                if (mVoiceManger.isNowRecording()) {
                    mVoiceManger.stopRecording();
                }
                // An ongoing call blocks playback.
                if (callCheck()) {
                    showToast(R.string.unable_play);
                } else {
                    switch (mVoiceManger.getPlayerState()) {
                        case 1: // playing
                            if (mRemoteViews != null) {
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                        View.GONE);
                            }
                            mVoiceManger.pauseSound(false);
                            mMediaSession.setActive(true);
                            updateMediaSessionState(PlaybackState.STATE_PLAYING, 0, 0);
                            mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                            mPlayingButton.setImageResource(R.drawable.record_icon_play);
                            mPlayingButton.requestFocus();
                            break;
                        case 2: // paused
                            if (mRemoteViews != null) {
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                        View.VISIBLE);
                                mRemoteViews.setViewVisibility(
                                        R.id.memo_quickpanel_voiceMemoPlayBtn,
                                        View.GONE);
                            }
                            // In the paused case, a true focus result refuses with a toast before
                            // anything else changes.
                            if (mVoiceManger.requestAudioFocus()) {
                                showToast(R.string.unable_play);
                                return;
                            }
                            mMediaSession.setActive(true);
                            mPlayingButton.setImageResource(R.drawable.record_icon_pause);
                            updateMediaSessionState(PlaybackState.STATE_PAUSED, 0, 0);
                            mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                            mPlayingButton.requestFocus();
                            // playSound runs only when nothing is recording or playing.
                            if (!mVoiceManger.isNowRecording() && !mVoiceManger.isNowPlaying()) {

                                mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener,
                                        mSoundListener);
                            }

                            break;
                        case -1: // stopped
                            // From the stopped state, a true focus result shows the call toast if
                            // a call is on, or a generic toast otherwise, and returns.
                            if (mVoiceManger.requestAudioFocus()) {
                                if (callCheck()) {
                                    showToast(R.string.unable_play);
                                    return;
                                }
                                showToast(R.string.unable_to_play_audio);
                                return;
                            }
                            mMediaSession.setActive(true);
                            updateMediaSessionState(PlaybackState.STATE_NONE, 0, 0);
                            if (mRemoteViews != null) {
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                        View.VISIBLE);
                                mRemoteViews.setViewVisibility(
                                        R.id.memo_quickpanel_voiceMemoPlayBtn,
                                        View.GONE);
                                mRemoteViews.setViewVisibility(
                                        R.id.memo_quickpanel_voiceMemoRecBtn,
                                        View.GONE);
                            }

                            // Clears the completion flag so that the next stop resets the layout
                            // normally.
                            isCompletioning = false;
                            mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener,
                                    mSoundListener);
                            mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                            mPlayingPauseButton.setContentDescription(mContext.getResources().getString(R.string.string_stop));
                            mPlayingButton.requestFocus();
                            setPlayingLayout(true);
                            break;
                    }
                    VRUtils.isRecording = false;
                }
            }
        }

    }

    /**
     * Toggles a recording between running and paused, only when isSecMediaLibraryEnabled is true.
     * A pause is applied 200 ms later on mHandler and restores system sounds; a resume happens at
     * once and mutes them again.
     */
    public void handleRecordPause() {
        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            if (mVoiceManger.isRecording()) {
                VRUtils.isRecording = false;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingPauseButton.setImageResource(R.drawable.record_icon_rec);
                        mRecordingPauseButton.setContentDescription(mContext.getResources().getString(R.string.recording));
                        mVoiceManger.pauseRecording();
                        mState = State.STATE_RECORD_PAUSE;
                        if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                    View.GONE);
                            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.VISIBLE);
                            showVoiceNotification(true);
                        }
                        enableSystemSound();
                    }
                }, 200);
            } else {
                mRecordingPauseButton.setImageResource(R.drawable.record_icon_pause);
                mRecordingPauseButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                disableSystemSound();
                mVoiceManger.resumeRecording();
                mState = State.STATE_RECORD;
                if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                            View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                    showVoiceNotification(true);
                }
                VRUtils.isRecording = true;
            }
        }
    }

    /**
     * Common stop path. isFromNotification true skips the in-app animation and is stored for
     * onStopRecording. A paused player is stopped and its timer reset. A playing player is stopped
     * without saving. In every other case the headset receiver is released and save runs.
     */
    public void handleRecordingStop(boolean isFromNotification) {
        mMediaSession.setActive(false);
        mPlayingButton.requestFocus();
        if(!isFromNotification){
            RecordAnimation t = new RecordAnimation(false,false);
            t.animate();
        }
        if (mVoiceManger.isNowRecording()) {
            mIsFromNotification = isFromNotification;
            mVoiceManger.stopRecording();
        }

        // player paused
        if (mVoiceManger.getPlayerState() == 2) {
            mVoiceManger.stopSoundPlay();
            mPlayingSeekbar.setProgress(0);
            voiceRecordingTime = 0;
            updateTimerView();

        }

        // player playing
        if (mVoiceManger.getPlayerState() == 1) {
            mVoiceManger.stopSoundPlay();
            mPlayingSeekbar.setProgress(0);

        } else {
            updateConnectHeadsetReceiver(false);
            save();
        }
    }

    /**
     * Ends recording and playback, then keeps or deletes the file when there is a voice URI. Under
     * one second, the file is deleted, VOICE_DELETE is sent, the panel slides away and STOP is set
     * after 200 ms. Otherwise, with mState at STATE_RECORD, a saved toast and VOICE_SAVE follow.
     * Both paths then stop the updater and close the dialog.
     */
    public void save() {
        mIsNotificationStart = false;
        // If the recording is going...
        if (mVoiceManger.isNowRecording()) {
            mVoiceManger.stopRecording();
        }
        // If the playing is playing ...
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
            mVoiceManger.stopSoundPlay();
        }
        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
            voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
            // Example: 800 ms gives 800 / 1000 = 0, which is below 1, so the file is deleted; 1500
            // ms gives 1, so it is kept.
            if (voiceRecordingTime / 1000 < 1) {
                String attachmentId = mVoiceinfo.mUri.getPathSegments().get(1);
                try {
                    mFragmentAction.getSession().deletevoiceFile(attachmentId);
                } catch (Session.SessionException e) {
                    Logger.e("save", "", e);
                }
                mContentHandler.sendEmptyMessage(VOICE_DELETE);
                Animation mRemoveLayoutAnimation = AnimationUtils.loadAnimation(mContext,
                        R.anim.slide_down);
                mRemoveLayoutAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMainView.setVisibility(View.GONE);
                    }
                });
                mMainView.startAnimation(mRemoveLayoutAnimation);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mState = State.STATE_STOP;
                    }
                }, 200);
                showToast(R.string.cancel_recording);
            } else {
                if (getState() == State.STATE_RECORD) {
                    showToast(R.string.voice_recorded);
                    mContentHandler.sendEmptyMessage(VOICE_SAVE);
                }
            }
            UpdateStop();
            removeDialogIfshowing();
        }
    }

    /**release voice recorder resources*/
    public void releaseVoiceViewResources() {
        mHandler.removeCallbacks(updateTime);
        updateTimerView();

        if (mVoiceinfo != null) {
            mVoiceinfo = null;
        }

        if (mVoiceManger.isNowRecording()) {
            mVoiceManger.stopRecording();
        }
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
            mVoiceManger.stopSoundPlay();
        }
        UpdateStop();
    }

    /**
     * Resets to the empty state: it stops the timer, drops the voice, stops the recorder, shows
     * the initial layout and ends the updater.
     */
    public void cleanUp() {
        mHandler.removeCallbacks(updateTime);

        if (mVoiceinfo != null) {
            mVoiceinfo = null;
        }

        if (mVoiceManger.isNowRecording()) {
            mVoiceManger.stopRecording();
        }
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
            mVoiceManger.stopSoundPlay();
        }
        initLayout();
        UpdateStop();
    }

    /**
     * True only when mVoiceinfo has a URI whose real path, as resolved by the recorder, exists on
     * disk.
     */
    private boolean fileCheck() {
        boolean isFileExist = false;
        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
            File f = new File(mVoiceManger.getRealPathFromURI(mVoiceinfo.mUri));
            isFileExist = f.exists();
        }
        return isFileExist;
    }

    /**
     * Reuses one Toast so that a new message replaces the one on screen. It logs an error instead
     * when there is no context to load the text.
     */
    public void showToast(int resId) {
        String text = null;

        if (mContext != null) {
            text = mContext.getString(resId);
        }
        if (text == null) {
            Logger.e(getClass().getName(), "showEmptyToast, resourceNotFound exception");
        } else {
            if (mToast == null) {
                mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
            } else {
                if (mContext != null) {
                    mToast.setText(mContext.getString(resId));
                }
            }
            mToast.show();
        }

    }

    /**
     * Suppresses status-bar notification alerts, ignoring a SecurityException when that is not
     * permitted. It then mutes the notification and system streams and checks again after 20 ms
     * through mMute.
     */
    public void disableSystemSound() {
        try {
            StatusBarManager statusBar =
                    (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
            if (statusBar != null) {
                statusBar.disable(StatusBarManager.DISABLE_NOTIFICATION_ALERTS);
            }
        } catch (java.lang.SecurityException e) {
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        setAudioManagerStatus(true);
        mMute.sendEmptyMessageDelayed(1, 20);
    }

    /**
     * true mutes both streams, saves the ringer mode and, on devices that are not voice capable,
     * turns a normal ringer silent. false unmutes both streams and restores the saved mode on
     * those devices.
     */
    private void setAudioManagerStatus(boolean status) {
        if (mAudioManager != null) {
            if (status) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        AudioManager.ADJUST_MUTE, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                        AudioManager.ADJUST_MUTE, 0);
                mRingerMode = mAudioManager.getRingerMode();
                if (!Utils.isVoiceCapable(mContext)) {
                    if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }
            } else {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        AudioManager.ADJUST_UNMUTE, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                        AudioManager.ADJUST_UNMUTE, 0);
                if (!Utils.isVoiceCapable(mContext)) {
                    mAudioManager.setRingerMode(mRingerMode);
                }
            }
        }
    }

    /**
     * Restores sounds only when the current or saved ringer mode is above vibrate, which means
     * normal. If the ringer is still silent afterwards, the streams are muted again.
     */
    public void enableSystemSound() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioManager.getRingerMode() > AudioManager.RINGER_MODE_VIBRATE
                || mRingerMode > AudioManager.RINGER_MODE_VIBRATE) {
            try {
                StatusBarManager statusBar =
                        (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
                if (statusBar != null) {
                    statusBar.disable(StatusBarManager.DISABLE_NONE);
                }
            } catch (java.lang.SecurityException e) {
            }

            setAudioManagerStatus(false);
            mMute.sendEmptyMessageDelayed(0, 20);
        }

        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            setAudioManagerStatus(true);
        }
    }

    /**
     * Stops recorder activity and removes the voice file: it deletes the file for a draft session
     * and removes it otherwise. The panel then slides away and is cleaned up when the animation
     * ends. The state, the dialog flag, the length, the bar and the dialog are reset at once, even
     * without a voice.
     */
    public void discardVoice() {

        if (mVoiceinfo != null) {
            if (mVoiceManger.isNowRecording()) {
                // isRemoving keeps onStopRecording from rebuilding the layout for this file.
                isRemoving = true;
                mVoiceManger.stopRecording();
            }
            if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                mVoiceManger.stopSoundPlay();
            }

            if (mVoiceinfo != null && mVoiceinfo.mUri != null) {

                String attachmentId = mVoiceinfo.mUri.getPathSegments().get(1);
                try {
                    if (mFragmentAction.getSession().isDraft()) {
                        mFragmentAction.getSession().deletevoiceFile(attachmentId);
                    } else {
                        mFragmentAction.getSession().removeVoiceFile(attachmentId);
                    }

                } catch (Exception e) {
                    Logger.e("onClick", "", e);
                }
                Animation mRemoveLayoutAnimation = AnimationUtils.loadAnimation(mContext,
                        R.anim.slide_down);
                mRemoveLayoutAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mContentHandler != null) {
                            mContentHandler.sendEmptyMessage(VOICE_DELETE);
                        }
                        isRemoving = false;
                        mMainView.setVisibility(View.GONE);
                        setReadyToPlayLayout(true);

                        cleanUp();
                    }
                });
                mMainView.startAnimation(mRemoveLayoutAnimation);
            }

        }
        mState = State.STATE_STOP;
        isDeleteDialogShowing = false;
        voiceRecordingTime = 0;
        mPlayingSeekbar.setProgress(0);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * A recording still showing 00:00:00 is discarded with a toast. Otherwise the keypad is hidden
     * and, unless a dialog is already up, a confirmation is built with discard or delete, cancel,
     * and, while recording, save.
     */
    public void showDialog() {

        if (mVoiceManger.isNowRecording() && mRecordingDuration.getText().equals(ZERO_SECOND)) {

            showToast(R.string.cancel_recording);

            discardVoice();
        } else {
            if (mContentHandler != null) {
                mContentHandler.sendEmptyMessage(KEYPAD_HIDE);
            }
            if (mDialog != null && mDialog.isShowing()) {
                return;
            }
            String s;
            int btnStr;
            // The negative label and the message both depend on whether a recording is running.
            if (mVoiceManger.isNowRecording()) {
                btnStr = R.string.discard_close;
            } else {
                btnStr = R.string.delete;
            }
            s = mVoiceManger.isNowRecording() ? mContext.getResources().getString(R.string.recording_will_not_saved)
                    : mContext.getResources().getString(R.string.voice_will_delete);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(s);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
              @Override
              public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                boolean isConsumed = false;
                // Back shows the keypad again and lets the dialog close. A long menu press and
                // search are consumed.
                switch (keyCode) {
                  case KeyEvent.KEYCODE_BACK:
                    isDeleteDialogShowing = false;
                    mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                    break;
                  case KeyEvent.KEYCODE_MENU:
                    isConsumed = event.isLongPress();
                    break;
                  case KeyEvent.KEYCODE_SEARCH:
                    isConsumed = true;
                    break;
                  default:
                    break;
                }
                return isConsumed;
              }
            });
            builder.setNegativeButton(btnStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Discards the voice, releases the alarm, earphone and headset receivers, and
                    // tells the handler the panel is gone.
                    discardVoice();
                    unregisterAllBroadcast();
                    VRUtils.isRecording = false;
                    if (mContentHandler != null) {
                        mContentHandler.sendEmptyMessage(VOICE_LAYOUT_INVISIBLE);
                    }
                }
            }).setNeutralButton(R.string.cancel_full, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isDeleteDialogShowing = false;
                    mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDeleteDialogShowing = false;
                    mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                }
            });
            if (mVoiceManger.isNowRecording()) {
                // Save stops the recording through the in-app stop path and releases the same
                // receivers.
                builder.setPositiveButton(R.string.save_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mVoiceDeleteButton.requestFocus();
                        mMediaSession.setActive(false);
                        handleRecordingStop(false);
                        unregisterAllBroadcast();
                        VRUtils.isRecording = false;
                    }
                });
            }
            mDialog = builder.create();
            if (mDialog != null) {
                mDialog.show();
                // The flag is set only if the dialog actually showed.
                if (mDialog.isShowing()) {
                    isDeleteDialogShowing = true;
                }
            }
        }

    }

    /**
     * Closes a showing dialog and clears the flag first, so that the dismiss listener finds it
     * cleared.
     */
    public void removeDialogIfshowing() {
        if (mDialog != null && mDialog.isShowing()) {
            isDeleteDialogShowing = false;
            mDialog.dismiss();
        }
    }

    public boolean getIsDeleteDialogShowing() {
        return isDeleteDialogShowing;
    }

    /**
     * Creates the session with a callback and an empty playback state. The flags let it handle
     * media buttons and transport controls.
     */
    private MediaSession createMediaSession(Context context) {
        MediaSession session = new MediaSession(context, TAG);
        session.setCallback(new MediaSessionCallback());
        mMediaStateBuilder = new PlaybackState.Builder();
        session.setPlaybackState(mMediaStateBuilder.build());
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        return session;
    }

    /**
     * Releases the session. updateMediaSessionState becomes a no-op while mMediaStateBuilder is
     * null.
     */
    public void releaseMediasession() {
        mMediaSession.release();
        mMediaStateBuilder = null;
    }

    /**
     * Must be called before any click, listener or receiver reaches mMediaSession, which they use
     * without a null check.
     */
    public void registerMediaSession() {
        mMediaSession = createMediaSession(mContext);
    }

    /**
     * Every call in this class passes 0 for both position and speed.
     */
    private void updateMediaSessionState(int state, long position, float speed) {
        if (mMediaSession != null && mMediaStateBuilder != null) {
            mMediaStateBuilder.setState(state, position, speed);
            mMediaSession.setPlaybackState(mMediaStateBuilder.build());
        }
    }


    /**
     * True when RECORD_AUDIO is granted to the caller or to this app.
     */
    private boolean hasVoiceRecordPermission() {
        String permission = Manifest.permission.RECORD_AUDIO;
        int res = mContext.checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moves focus to the record button only when Features.isNovelInProduction() returns true.
     */
    public void updateRequestFocus() {
        if (Features.isNovelInProduction()) {
            mMainView.findViewById(R.id.tv_record_button).requestFocus();
        }
    }

    /**
     * Routes hardware media keys. On key down with no repeat, play, pause and headset hook toggle
     * a recording's pause or drive playback. Stop on key up ends playback. Returns the superclass
     * result, or false when there is no key event.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            boolean handled = false;
            KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke != null) {
                int repeatecount = ke.getRepeatCount();
                switch (ke.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (ke.getKeyCode()) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // Repeats are ignored, so a held key toggles once.
                                if (repeatecount == 0 && mVoiceManger != null) {
                                    if (mVoiceManger.isNowRecording()) {
                                        // isRecording means an active, unpaused recording. Either
                                        // way handleRecordPause toggles it; only the notification
                                        // time text differs.
                                        if (mVoiceManger.isRecording()) {
                                            statePause();
                                            handleRecordPause();
                                        } else {
                                            stateNotPause();
                                            handleRecordPause();
                                        }
                                        if (mRemoteViews != null) {
                                            mRemoteViews.setViewVisibility(
                                                    R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                    View.VISIBLE);
                                            mRemoteViews.setViewVisibility(
                                                    R.id.memo_quickpanel_voiceMemoRecBtn,
                                                    View.GONE);
                                        }
                                    } else if (mVoiceManger.isRecordingActive()) {
                                        // Another recorder being busy blocks playback.
                                        showToast(R.string.unable_to_play_audio);
                                    } else if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                                        int state = mVoiceManger.getPlayerState();
                                        handlePlayerState(state);
                                    }
                                }
                                break;
                            default:
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        switch (ke.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                mMediaSession.setActive(false);
                                setReadyToPlayLayout(false);
                                mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                                mPlayingButton.requestFocus();
                                mVoiceManger.stopSoundPlay();
                                mPlayingSeekbar.setProgress(0);
                                mPlayingSeekbar.setVisibility(View.GONE);
                                VRUtils.isRecording = false;
                                break;
                            default:
                        }
                        break;
                    default:
                }
                handled = super.onMediaButtonEvent(mediaButtonIntent);
            }

            return handled;
        }

        /**
         * Mirrors the player switch of handlePlayButtonClick without the battery or call checks.
         * Here a true focus result only shows a toast, and playback still proceeds.
         */
        private void handlePlayerState(int state) {
            switch (state) {
                case 1: // playing
                    if (mRemoteViews != null) {
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                View.GONE);
                    }
                    mVoiceManger.pauseSound(false);
                    mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                    mPlayingButton.setImageResource(R.drawable.record_icon_play);
                    break;
                case 2: // paused
                    if (mRemoteViews != null) {
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                View.VISIBLE);
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn,
                                View.GONE);
                    }
                    if (mVoiceManger.requestAudioFocus()) {
                        showToast(R.string.unable_play);
                    }
                    mPlayingButton.setImageResource(R.drawable.record_icon_pause);
                    mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));

                    if (!mVoiceManger.isNowRecording() && !mVoiceManger.isNowPlaying()) {

                        mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener,
                                mSoundListener);
                    }
                    break;
                case -1: // stopped
                    if (mVoiceManger.requestAudioFocus()) {
                        showToast(R.string.unable_play);
                    }
                    if (mRemoteViews != null) {
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                View.VISIBLE);
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn,
                                View.GONE);
                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn,
                                View.GONE);
                    }

                    isCompletioning = false;
                    mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener,
                            mSoundListener);
                    mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                    mPlayingPauseButton.setContentDescription(mContext.getResources().getString(R.string.string_stop));
                    setPlayingLayout(true);
                    break;
            }
        }
    }


  /**
   * Makes the panel's controls and time labels focusable and important for accessibility. Views
   * that were not found are skipped.
   */
  public void enableAccessibilityVoiceViewLayout() {
    if (mContext != null) {
      if (mRecordButton != null) {
        ViewCompat.setImportantForAccessibility(mRecordButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mRecordButton.setFocusable(true);
      }

      if (mStartRecordDuration != null) {
        ViewCompat.setImportantForAccessibility(mStartRecordDuration, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mStartRecordDuration.setFocusable(true);
      }
      if (mVoiceDeleteButton != null) {
        ViewCompat.setImportantForAccessibility(mVoiceDeleteButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mVoiceDeleteButton.setFocusable(true);
      }
      if (mPlayingButton != null) {
        ViewCompat.setImportantForAccessibility(mPlayingButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mPlayingButton.setFocusable(true);
      }
      if (mAnimatedStopRecordingText != null) {
        ViewCompat.setImportantForAccessibility(mAnimatedStopRecordingText, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mAnimatedStopRecordingText.setFocusable(true);
      }
      if (mRecordingPauseButton != null) {
        ViewCompat.setImportantForAccessibility(mRecordingPauseButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mRecordingPauseButton.setFocusable(true);
      }
      if (mRecordingStopButton != null) {
        ViewCompat.setImportantForAccessibility(mRecordingStopButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mRecordingStopButton.setFocusable(true);
      }
      if (mPlayingSeekbar != null) {
        ViewCompat.setImportantForAccessibility(mPlayingSeekbar, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mPlayingSeekbar.setFocusable(true);
      }
      if (mplayingStartDuration != null) {
        ViewCompat.setImportantForAccessibility(mplayingStartDuration, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mplayingStartDuration.setFocusable(true);
      }
      if (mplayingEndDuration != null) {
        ViewCompat.setImportantForAccessibility(mplayingEndDuration, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mplayingEndDuration.setFocusable(true);
      }
      if (mRecordingDuration != null) {
        ViewCompat.setImportantForAccessibility(mRecordingDuration, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mRecordingDuration.setFocusable(true);
      }
      if (mRecordingPauseButton != null) {
        ViewCompat.setImportantForAccessibility(mRecordingPauseButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mRecordingPauseButton.setFocusable(true);
      }
    }
  }

  /**
   * For each control, first clears accessibility focus, then marks it not important for
   * accessibility and not focusable. Views that were not found are skipped.
   */
  public void disableAccessibilityVoiceViewLayout() {
    if (mContext != null) {
      if (mRecordButton != null) {
        mRecordButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mRecordButton, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mRecordButton.setFocusable(false);
      }

      if (mStartRecordDuration != null) {
        mStartRecordDuration.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mStartRecordDuration,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mStartRecordDuration.setFocusable(false);
      }

      if (mVoiceDeleteButton != null) {
        mVoiceDeleteButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mVoiceDeleteButton,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mVoiceDeleteButton.setFocusable(false);
      }
      if (mPlayingButton != null) {
        mPlayingButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mPlayingButton,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mPlayingButton.setFocusable(false);
      }

      if (mAnimatedStopRecordingText != null) {
        mAnimatedStopRecordingText.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mAnimatedStopRecordingText,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mAnimatedStopRecordingText.setFocusable(false);
      }
      if (mRecordingPauseButton != null) {
        mRecordingPauseButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mRecordingPauseButton,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mRecordingPauseButton.setFocusable(false);
      }
      if (mRecordingStopButton != null) {
        mRecordingStopButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mRecordingStopButton,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mRecordingStopButton.setFocusable(false);
      }
      if (mPlayingSeekbar != null) {
        mPlayingSeekbar.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mPlayingSeekbar,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mPlayingSeekbar.setFocusable(false);
      }
      if (mplayingStartDuration!= null) {
        mplayingStartDuration.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mplayingStartDuration,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mplayingStartDuration.setFocusable(false);
      }
      if (mplayingEndDuration!= null) {
        mplayingEndDuration.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mplayingEndDuration,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mplayingEndDuration.setFocusable(false);
      }
      if (mRecordingDuration != null) {
        mRecordingDuration.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mRecordingDuration,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mRecordingDuration.setFocusable(false);
      }
      if (mRecordingPauseButton != null) {
        mRecordingPauseButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        ViewCompat.setImportantForAccessibility(mRecordingPauseButton,ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mRecordingPauseButton.setFocusable(false);
      }
    }
  }
}
