/*
 * Drives an embedded voice-memo panel. It records into an attachment file, plays the clip back
 * with a seek bar and time labels, mirrors both in an ongoing notification and a media session,
 * and asks the host to save or delete the clip. A constructor runs initialize, which binds the
 * views and picks a layout from mState. Button clicks, notification broadcasts and media-button
 * keys then call into VoiceRecorderBase, whose RecordListener and SoundListener callbacks move
 * mState and swap layouts. While anything records or plays, updateTimerView reposts itself every
 * 100 ms, results reach the host only as empty messages on mContentHandler, and
 * registerMediaSession must run before any path that touches mMediaSession.
 */
package com.samsung.android.app.memo.voice;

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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.sec.enterprise.RestrictionPolicy;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.memo.Main;
import com.samsung.android.app.memo.MemoApp;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.Session;
import com.samsung.android.app.memo.uifragment.FragmentActionInterface;
import com.samsung.android.app.memo.util.Logger;
import com.samsung.android.app.memo.util.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Holds one panel's views, backend link and receivers. setDioVoiceViewStatus rebinds an existing
 * instance to a new context and view without resetting mState, while isDeleteDialogShowing is
 * static and shared by every instance.
 */
public class VoiceViewLayout
{

    public static final String TAG = "VoiceViewLayout";

    /**
     * What-codes sent with sendEmptyMessage to mContentHandler. VOICE_SAVE goes out when a clip of
     * at least one second is kept or the one-hour cap is hit. VOICE_DELETE goes out when a clip is
     * deleted or found shorter than one second. DISABLE_VOICE_BUTTON is sent each time a recording
     * or playback layout is shown, KEYPAD_HIDE and KEYPAD_SHOW bracket the delete dialog, and
     * VOICE_LAYOUT_INVISIBLE follows every delete-button tap.
     */
    public static final int DISABLE_VOICE_BUTTON = 4041;
    public static final int ENABLE_VOICE_BUTTON  = 4040;
    public static final int VOICE_DELETE         = 4037;
    public static final int VOICE_SAVE           = 4038;
    public static final int VOICE_CLEAR          = 4039;
    public static final int KEYPAD_HIDE          = 4042;
    public static final int KEYPAD_SHOW          = 4043;
    public static final int VOICE_LAYOUT_INVISIBLE = 4044;

    /**
     * Actions carried by the notification buttons' PendingIntents and matched by the filter in
     * updateControlReceiver. RECORDING_PAUSE also pauses playback when nothing is recording.
     * RECORDING_RESUME calls the toggling handleRecordPause, so its effect depends on the recorder
     * state at that moment.
     */
    public static final String                     RECORDING_RESUME                   = "com.samsung.android.app.memo.voicerecorder.resume";
    public static final String                     RECORDING_PAUSE                    = "com.samsung.android.app.memo.voicerecorder.pause";
    public static final String                     RECORDING_PLAY                     = "com.samsung.android.app.memo.voicerecorder.play";
    /**
     * The single id used for every notify and cancel, so each update replaces the previous
     * notification instead of adding another.
     */
    public static final int                        MEMO_VOICE_NOTIFICATION_ID         = 88150289;
    public static final String                     RECORDING_STOP                     = "com.samsung.android.app.memo.voicerecorder.stop";
    /**
     * Extra name and per-process random value put into every control PendingIntent. CONTROL_TOKEN
     * is fixed when the class loads, and the control receiver ignores any broadcast whose extra
     * does not equal it.
     */
    private static final String                    EXTRA_CONTROL_TOKEN                = "com.samsung.android.app.memo.voicerecorder.token";
    private static final String                    CONTROL_TOKEN                      = UUID.randomUUID().toString();
    /**
     * Seek bar range set in initView. setCurrentProgress and timeBarListener scale by the literal
     * 1000, so all three values must change together.
     */
    private final int                              MAX_PROGRESS                       = 1000;

    /**
     * True from onCompletion until its delayed runnable ends about 100 ms later. While it is set,
     * onStopPlaying leaves the layout alone, so the delayed runnable is the one that switches to
     * ready-to-play. It is cleared again before each new playSound started from the play button or
     * a media key.
     */
    private boolean                                isCompletioning                    = false;
    private Notification                           mVoiceNotification;
    /**
     * Static, so it outlives any one instance; initialize reopens the delete dialog when it is
     * true. initLayout, the dialog buttons, Back and removeDialogIfshowing clear it.
     */
    private static boolean                         isDeleteDialogShowing              = false;
    /**
     * Whole seconds last written into the notification. initNotification sets -1 so that the first
     * recording or playing update differs from any non-negative time and is posted.
     */
    private long                                   notificationTime;
    /**
     * Length in ms of the stored clip as read by getVoiceRecordingTime. updateTimerView copies it
     * into mVoiceinfo.mTotalTime only when it is non-zero and differs, so 0 means keep the current
     * total. It is reset to 0 on playback stop and on delete.
     */
    private long                                   voiceRecordingTime                 = 0;
    /**
     * Handler created by initView on the calling thread; it carries the 100 ms tick, the delayed
     * record pause and the delayed STATE_STOP changes.
     */
    private Handler                                mHandler;
    /**
     * Ringer mode saved by each mute in setAudioManagerStatus. The unmute puts it back on devices
     * that Utils.isVoiceCapable reports as not voice capable.
     */
    private int                                    mRingerMode                        = 0;
    private AudioManager                           mAudioManager;
    /**
     * Content view of the notification: null until createRemoteView runs, and reset to null by
     * initNotification. Every button-visibility update checks it for null, so before the first
     * show these updates change nothing.
     */
    private RemoteViews                            mRemoteViews;
    private NotificationManager                    mNotificationManager;
    /**
     * Current step of the panel. initialize uses it to pick the layout, and it is moved by the
     * listener callbacks, click handling, save and the delete dialog.
     */
    private State                                  mState;
    private VoiceInfo                              mVoiceinfo;
    private Dialog                                 mDialog                            = null;
    private boolean                                mTakeVoicePermission;
    private Context                                mContext;
    /**
     * Recorder and player backend; every recording, playback, position and file-length query goes
     * through it.
     */
    private VoiceRecorderBase                      mVoiceManger;
    /**
     * Builder reused for each playback state; null after releaseMediasession, which turns
     * updateMediaSessionState into a no-op.
     */
    private PlaybackState.Builder                  mMediaStateBuilder;
    /**
     * Created by registerMediaSession, which has to run before any click, callback or stop path
     * that calls setActive on it.
     */
    private MediaSession                           mMediaSession;
    /**
     * Time of the last delete-button tap, used by that button's 500 ms repeat guard.
     */
    private long                                   lastNewButtonClickTime             = 0;
    /**
     * Set by startRecording and showVoiceNotification, cleared by save; read by callers through
     * isNotificationStart.
     */
    public boolean                                 mIsNotificationStart               = false;
    /**
     * Battery charge as level divided by scale, so normally 0.0 to 1.0; it is -1.0 until first
     * read. It is refreshed by the record and play buttons and by the battery receiver. A value
     * below 0.01 without charging blocks recording and playback. The battery receiver is
     * registered only once this value is above 0.
     */
    public float                                   batteryPercentage                  = -1.0f;
    /**
     * Host handler that receives the message codes above; setContentHandler can replace it after
     * construction.
     */
    private Handler                                mContentHandler;
    private LinearLayout                           mOpenedView;
    private LinearLayout                           mMultiPlayingLayout;
    private LinearLayout                           mSingleRecordLayout;
    private ImageButton                            mRecordButton;
    private ImageButton                            mRecordingPauseButton;
    private ImageButton                            mRecordingStopButton;
    private TextView                               mStartRecordDuration;
    private TextView                               mRecordingDuration;
    private TextView                               mplayingStartDuration;
    private TextView                               mplayingEndDuration;
    private TextView                               mStopRecordingDuration;
    private SeekBar                                mPlayingSeekbar;
    private ImageButton                            mPlayingButton;
    private ImageButton                            mPlayingPauseButton;
    private ImageButton                            mVoiveDeleteButton;
    private LinearLayout                           mMultiRecordingLayout;
    Toast                                          mToast;
    /**
     * Each receiver field is null while unregistered. Its update method registers only when the
     * field is null, and clears it only after a successful unregister, so repeated calls do not
     * register twice.
     */
    private BroadcastReceiver                      cameraReceiver;
    private BroadcastReceiver                      earphoneReceiver;
    private BroadcastReceiver                      alarmReceiver;
    private BroadcastReceiver                      batteryReceiver;
    private BroadcastReceiver                      headsetConnectedReceiver;
    private BroadcastReceiver                      mBroadcastReceiverControl;
    private BroadcastReceiver                      mBroadcastReceiverLocale;
    private View                                   mMainView;
    private View                                   mPlayPauseSeparator;
    private boolean                                isVoiceViewLayoutVisible;
    private FragmentActionInterface                mFragmentAction;
    private int                                    headSetStateOld                    = 0;
    private int                                    headSetStateNew                    = 0;

    /**
     * STATE_STOP has no clip. Starting a recording sets STATE_RECORD and pausing it sets
     * STATE_RECORD_PAUSE. Stopping a recording leads to STATE_PLAY_STOP. Playback moves between
     * STATE_PLAY and STATE_PLAY_PAUSE and returns to STATE_PLAY_STOP on stop or completion.
     * Deleting returns to STATE_STOP.
     */
    public static enum State {
        STATE_STOP, STATE_RECORD, STATE_PLAY_STOP, STATE_PLAY, STATE_RECORD_PAUSE, STATE_PLAY_PAUSE,
    }

    public boolean takeVoicePermission() {
        return mTakeVoicePermission;
    }

    public boolean isNotificationStart() {
        return mIsNotificationStart;
    }

    public boolean isVoiceViewLayoutVisible() {
        return isVoiceViewLayoutVisible;
    }

    /**
     * The delete button clears this flag before deciding, and sets it back only on the path that
     * opens the confirmation dialog.
     */
    public void setVoiceViewLayoutVisible(boolean isVoiceViewLayoutVisible) {
        this.isVoiceViewLayoutVisible = isVoiceViewLayoutVisible;
    }

    /**
     * Builds a fresh, low-priority notification stamped with the current time, flagged ongoing and
     * no-clear so the user cannot swipe it away. notificationTime is set to -1 to force the next
     * time update. mRemoteViews is dropped so that createRemoteView builds a content view and
     * attaches it to this notification rather than an older one. It needs mContext, so both
     * constructors call it after initialize.
     */
    private void initNotification() {
        mVoiceNotification = getNewNotification();
        mVoiceNotification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mVoiceNotification.twQuickPanelEvent = 4;
        notificationTime = -1;
        mVoiceNotification.priority = Notification.PRIORITY_LOW;
        mVoiceNotification.when = System.currentTimeMillis();
        this.mRemoteViews = null;
    }

    /**
     * Base notification whose tap opens Main as a launcher start. With request code 1 and flags 0,
     * a later call with an equal intent gets back the existing PendingIntent.
     */
    private Notification getNewNotification() {
        Notification.Builder builder = new Notification.Builder(mContext);
        Intent intent = new Intent(mContext, Main.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        builder.setContentIntent(PendingIntent.getActivity(mContext, 1, intent, 0));
        Notification notification = builder.build();
        return notification;
    }

    /**
     * Builds the notification layout once, caches it in mRemoteViews, and gives each of the four
     * buttons its own control broadcast. The view and the status-bar icon are attached to
     * mVoiceNotification only when that notification already exists. A view built before
     * initNotification therefore stays detached; initNotification clears the cache, and the next
     * call rebuilds and attaches it.
     */
    private RemoteViews createRemoteView() {
        if (mRemoteViews != null) {
            return mRemoteViews;
        } else {
            mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.voice_notification);
            Intent intent = new Intent(mContext, Main.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            PendingIntent intent_recBtn = getControlIntent(RECORDING_RESUME);
            PendingIntent intent_pauseBtn = getControlIntent(RECORDING_PAUSE);
            PendingIntent intent_stopBtn = getControlIntent(RECORDING_STOP);
            PendingIntent intent_playBtn = getControlIntent(RECORDING_PLAY);
            mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoRecBtn, intent_recBtn);
            mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoPauseBtn, intent_pauseBtn);
            mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoStopBtn, intent_stopBtn);
            mRemoteViews.setOnClickPendingIntent(R.id.memo_quickpanel_voiceMemoPlayBtn, intent_playBtn);

            if (mVoiceNotification != null) {
                mVoiceNotification.contentView = mRemoteViews;
                mVoiceNotification.icon = R.drawable.stat_notify_voicerecorder;
            }
            return mRemoteViews;
        }
    }

    /**
     * Broadcast limited to this package and tagged with CONTROL_TOKEN. All four buttons share
     * request code 1, but their actions differ, so the system keeps four distinct PendingIntents;
     * FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
     */
    private PendingIntent getControlIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_CONTROL_TOKEN, CONTROL_TOKEN);
        return PendingIntent.getBroadcast(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Assigns the notification manager before initialize, so a notification update inside the
     * first updateTimerView has a manager to post to. initNotification runs last and clears
     * mRemoteViews, so anything built during initialize is rebuilt against the new notification on
     * the next show.
     */
    public VoiceViewLayout(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
            boolean isNewCreated, Handler mContentHandler,
            NotificationManager notificationManager) {
        this.mContentHandler = mContentHandler;
        this.mNotificationManager = notificationManager;
        initialize(context, manager, vInfo, mainView, isNewCreated);
        initNotification();
    }

    /**
     * isUseForPreview presets STATE_PLAY_STOP so that initialize opens on the ready-to-play
     * layout, unless isNewCreated overrides it with STATE_STOP.
     */
    public VoiceViewLayout(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
            boolean isNewCreated, boolean isUseForPreview, Handler mContentHandler,
            NotificationManager notificationManager) {
        if (isUseForPreview) {
            mState = State.STATE_PLAY_STOP;
        }
        this.mContentHandler = mContentHandler;
        initialize(context, manager, vInfo, mainView, isNewCreated);
        this.mNotificationManager = notificationManager;
        initNotification();
    }

    /**
     * The order matters. The fields are stored first, and initView must bind the views before any
     * layout method uses them; the switch then restores the layout for mState. In STATE_PLAY_STOP
     * and STATE_RECORD_PAUSE the clip length is re-read from storage first, so updateTimerView can
     * copy it into mTotalTime. mContext must implement FragmentActionInterface or the cast throws
     * ClassCastException, and a still-set delete flag reopens the dialog.
     */
    private void initialize(Context context, VoiceRecorderBase manager, VoiceInfo vInfo, View mainView,
            boolean isNewCreated) {
        mContext = context;
        mMainView = mainView;
        mVoiceManger = manager;
        mVoiceinfo = vInfo;
        setVoiceViewLayoutVisible(true);

        initView();

        // A newly created panel always starts empty, whatever mState held before.
        if (isNewCreated) {
            mState = State.STATE_STOP;
        }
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
            voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
            setReadyToPlayLayout();
            updateTimerView();
            break;

        case STATE_PLAY:
            setPlayingLayout();
            updateTimerView();
            break;

        case STATE_RECORD_PAUSE:
            voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
            setRecordingLayout();
            updateTimerView();
            break;

        case STATE_PLAY_PAUSE:
            setPlayingLayout();
            updateTimerView();
            break;

        default:
            initLayout();
            updateTimerView();
            break;
        }
        // The host context also supplies the Session used to create and delete voice attachments.
        mFragmentAction = (FragmentActionInterface) mContext;
        if (isDeleteDialogShowing) {
            showDialog();
        }
    }

    public void setContentHandler(Handler mhandler) {
        this.mContentHandler = mhandler;
    }

    public State getState() {
        return mState;
    }

    /**
     * Rebinds this instance to a new context, backend, clip and view while keeping mState, so
     * initialize rebuilds the matching layout. isCompletioning is cleared so that onStopPlaying
     * switches the layout again after a rebind.
     */
    public void setDioVoiceViewStatus(Context context, VoiceRecorderBase manager, VoiceInfo vInfo,
            View mainView) {
        mVoiceManger = manager;
        mVoiceinfo = vInfo;
        isCompletioning = false;
        initialize(context, manager, vInfo, mainView, false);
    }

    /**
     * Binds every widget from mMainView and routes all buttons to mVoiceClickListner. It also
     * creates a fresh mHandler on the calling thread's looper, so it must run on a thread that has
     * one, normally the UI thread. The seek bar gets the range 0..MAX_PROGRESS and is kept out of
     * keyboard focus.
     */
    private void initView() {
        mHandler = new Handler();
        mOpenedView = (LinearLayout) mMainView.findViewById(R.id.linear_expandable_opened);
        mSingleRecordLayout = (LinearLayout) mMainView.findViewById(R.id.button_with_sigle_icon_record);
        mRecordButton = (ImageButton) mMainView.findViewById(R.id.tv_record_button);
        mStartRecordDuration = (TextView) mMainView.findViewById(R.id.tv_record_duration);
        // Both timers read 00:00:00 until updateTimerView writes real values.
        String timeString = String.format("%02d:%02d:%02d", 0, 0, 0);
        mStartRecordDuration.setText(timeString);
        mRecordButton.setOnClickListener(mVoiceClickListner);
        mMultiRecordingLayout = (LinearLayout) mMainView.findViewById(R.id.button_with_multi_icon_recording);
        mRecordingPauseButton = (ImageButton) mMainView.findViewById(R.id.recording_button_pause);
        mRecordingPauseButton.setOnClickListener(mVoiceClickListner);
        mRecordingStopButton = (ImageButton) mMainView.findViewById(R.id.recording_button_stop);
        mRecordingStopButton.setOnClickListener(mVoiceClickListner);
        mRecordingDuration = (TextView) mMainView.findViewById(R.id.tv_recording_duration);
        mRecordingDuration.setText(timeString);
        mMultiPlayingLayout = (LinearLayout) mMainView.findViewById(R.id.button_with_sigle_icon_play);
        mPlayingSeekbar = (SeekBar) mMainView.findViewById(R.id.vr_progress);
        mPlayingSeekbar.setMax(MAX_PROGRESS);
        mPlayingSeekbar.setFocusable(false);
        mPlayingSeekbar.setOnSeekBarChangeListener(timeBarListener);
        mPlayingButton = (ImageButton) mMainView.findViewById(R.id.button_play);
        mPlayingButton.setOnClickListener(mVoiceClickListner);
        mPlayingPauseButton = (ImageButton) mMainView.findViewById(R.id.button_pause);
        mPlayingPauseButton.setOnClickListener(mVoiceClickListner);
        mplayingStartDuration = (TextView) mMainView.findViewById(R.id.timeText_playtime);
        mplayingEndDuration = (TextView) mMainView.findViewById(R.id.timeText_endtime);
        mStopRecordingDuration = (TextView) mMainView.findViewById(R.id.stop_recording_duration);
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so when Utils.IsJapanModel() is true these four
        // labels are set to 15 dp.
        if (Utils.IsJapanModel()) {
            mStartRecordDuration.setTextSize(1, 15.0f);
            mRecordingDuration.setTextSize(1, 15.0f);
            mplayingStartDuration.setTextSize(1, 15.0f);
            mplayingEndDuration.setTextSize(1, 15.0f);
        }
        mVoiveDeleteButton = (ImageButton) mMainView.findViewById(R.id.voice_delete_btn);
        mVoiveDeleteButton.setOnClickListener(mVoiceClickListner);
        mPlayPauseSeparator = mMainView.findViewById(R.id.button_play_pause_sep);
    }

    /**
     * The periodic refresh. It first syncs mTotalTime from voiceRecordingTime. It then updates
     * either the recording timer, the playback labels and progress, or the idle labels, and
     * refreshes the notification while recording or playing if notifications are enabled. As long
     * as the backend reports recording or playing, it posts updateTime 100 ms ahead, which calls
     * this method again, so one call keeps the loop running until both stop.
     */
    public void updateTimerView() {
        if (mVoiceinfo != null && voiceRecordingTime != mVoiceinfo.mTotalTime && voiceRecordingTime != 0) {
            mVoiceinfo.mTotalTime = voiceRecordingTime;
        }

        // Both formats are hours, minutes and seconds. The timeString variables are only scratch
        // parameters that the helpers assign locally, so they stay null here.
        final String hourFormat = "%02d:%02d:%02d";
        final String format = "%02d:%02d:%02d";
        String timeString_played = null;
        String timeString_end = null;
        int delayTime = 100;
        
        // setRecordingDuration can end the recording itself once it reaches one hour.
        if (mVoiceManger.isNowRecording()) {
            setRecordingDuration(hourFormat, timeString_played);
            if (MemoApp.isShowNotificationEnabled()) {
                showVoiceNotification(false);
            }

        } else if (mVoiceManger.isNowPlaying() && mVoiceinfo != null) {

            if (MemoApp.isShowNotificationEnabled()) {
                showVoiceNotification(false);
            }

            setCurrentProgress(format, timeString_played, timeString_end);
        } else {
            // Idle case: setPlayingDuration fills labels only in STATE_PLAY_STOP or
            // STATE_PLAY_PAUSE; any other state leaves the text as it was.
            timeString_played = String.format(format, 0, 0, 0);
            setPlayingDuration(timeString_played, format, timeString_end);

        }
        // Checked after the work above, so a stop triggered inside it ends the loop.
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowRecording()) {
            mHandler.postDelayed(updateTime, delayTime);
        }
    }

    /**
     * Ensures the content view and the control and locale receivers exist, then writes the elapsed
     * time as hh:mm:ss. A notify is posted only when the whole-second value differs from
     * notificationTime, or when forced, so the 100 ms ticks post at most about once per second.
     * For example, positions of 12,300 ms and 12,900 ms both give 12 and produce one update. The
     * paused branch refreshes on every call, and with nothing recording, playing or paused, only a
     * forced call reposts.
     */
    public void showVoiceNotification(boolean forced) {
        createRemoteView();
        updateControlReceiver(true);
        updateLocaleChanged(true);
        mIsNotificationStart = true;
        if (mVoiceManger.isNowRecording() &&
                (notificationTime != (mVoiceManger.getCurRecordingTime() / 1000) || forced)) {
            // Hours are seconds/3600 mod 60, followed by minutes mod 60 and seconds mod 60, so
            // 3,725 s is shown as 01:02:05.
            notificationTime = mVoiceManger.getCurRecordingTime() / 1000;
            mRemoteViews.setTextViewText(
                    R.id.notification_time,
                    String.format("%02d:%02d:%02d", notificationTime / 60 / 60 % 60, notificationTime / 60 % 60,
                            notificationTime % 60));
            // In record-pause the notification offers the record button, for resuming, in place of
            // pause.
            if (getState() == State.STATE_RECORD_PAUSE) {
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.VISIBLE);
                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
            }
            // While recording, the notification shows stop but never play.
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoStopBtn, View.VISIBLE);
            if (mNotificationManager != null) {
                mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
            }
        } else if (mVoiceManger.isNowPlaying() &&
                (notificationTime != (mVoiceManger.getCurrentPlayPosition() / 1000) || forced)) {
            notificationTime = mVoiceManger.getCurrentPlayPosition() / 1000;
            mRemoteViews.setTextViewText(
                    R.id.notification_time,
                    String.format("%02d:%02d:%02d", notificationTime / 60 / 60 % 60, notificationTime / 60 % 60,
                            notificationTime % 60));
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
        } else if (mVoiceManger.isNowPaused()) {
            notificationTime = mVoiceManger.getCurrentPlayPosition() / 1000;
            mRemoteViews.setTextViewText(
                    R.id.notification_time,
                    String.format("%02d:%02d:%02d", notificationTime / 60 / 60 % 60, notificationTime / 60 % 60,
                            notificationTime % 60));
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);

        } else if (forced) {
            mNotificationManager.notify(MEMO_VOICE_NOTIFICATION_ID, mVoiceNotification);
        }
    }

    /**
     * Registers one receiver for all four control actions, or unregisters it. The field is cleared
     * only after a successful unregister. The IllegalArgumentException thrown for a receiver that
     * is not registered with this context is logged, and the field is kept.
     */
    private void updateControlReceiver(boolean register) {
        if (register) {
            if (mBroadcastReceiverControl == null) {
                mBroadcastReceiverControl = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Drops intents that have no action or lack the matching CONTROL_TOKEN
                        // extra, so only PendingIntents built by getControlIntent in this process
                        // reach the handlers below.
                        if (intent == null || intent.getAction() == null
                                || !CONTROL_TOKEN.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))) {
                            return;
                        }
                        // Stop: in either recording state it confirms with a toast and runs
                        // handleRecordingStop; otherwise it stops playback. hideNotification
                        // afterwards also unregisters this receiver.
                        if (intent.getAction().equals(RECORDING_STOP)) {
                            if (getState() == State.STATE_RECORD || getState() == State.STATE_RECORD_PAUSE) {
                                showToast(R.string.voice_recorded);
                                handleRecordingStop();
                            } else {
                                handleStopPlaying();
                            }
                            hideNotification();
                        } else if (intent.getAction().equals(RECORDING_PAUSE)) {
                            if (mRemoteViews != null) {
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                                if (mVoiceManger.isNowRecording()) {
                                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.VISIBLE);
                                    handleRecordPause();
                                } else {
                                    if (mVoiceManger.requestAudioFocus()) {
                                        showToast(R.string.unable_play);
                                    } else {
                                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
                                        mVoiceManger.pauseSound(false);
                                        showVoiceNotification(true);
                                    }
                                }
                            }
                        } else if (intent.getAction().equals(RECORDING_RESUME)) {
                            if (mRemoteViews != null) {
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                                mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                            }
                            handleRecordPause();
                        } else if (intent.getAction().equals(RECORDING_PLAY)) {
                            if (mVoiceManger.isRecordingActive()) {
                                showToast(R.string.unable_to_play_audio);
                            } else if (mVoiceManger.requestAudioFocus()) {
                                showToast(R.string.unable_play);
                            } else {
                                if (!isNowPlaying()) {
                                    if (mRemoteViews != null) {
                                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
                                        mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                View.VISIBLE);
                                    }
                                    mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener,
                                            mSoundListener);
                                    showVoiceNotification(true);
                                }
                            }
                        }
                    }
                };
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(RECORDING_PAUSE);
                iFilter.addAction(RECORDING_RESUME);
                iFilter.addAction(RECORDING_STOP);
                iFilter.addAction(RECORDING_PLAY);
                mContext.registerReceiver(mBroadcastReceiverControl, iFilter);
            }
        } else {
            if (mBroadcastReceiverControl != null) {

                try {
                    mContext.unregisterReceiver(mBroadcastReceiverControl);
                    mBroadcastReceiverControl = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Registers or unregisters a receiver for system locale changes. While the content view
     * exists, a change ends the session. A recording is stopped through handleRecordingStop, its
     * other receivers are dropped and a toast is shown; otherwise playback is stopped. The
     * notification is then removed, and unregistering follows the same null-and-log pattern as the
     * other receivers.
     */
    private void updateLocaleChanged(boolean register) {
        if (register) {
            if (mBroadcastReceiverLocale == null) {
                mBroadcastReceiverLocale = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (mRemoteViews != null) {
                            if (getState() == State.STATE_RECORD || getState() == State.STATE_RECORD_PAUSE) {
                                handleRecordingStop();
                                unregisterAllBroadcast();
                                showToast(R.string.voice_recorded);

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

                try {
                    mContext.unregisterReceiver(mBroadcastReceiverLocale);
                    mBroadcastReceiverLocale = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Called from the noisy-output and alarm receivers while playing. If the clip file is gone,
     * the panel returns to the record layout. Otherwise any recording is stopped, and only when
     * the player state is 1 is playback paused. In that case the notification swaps pause for
     * play, playerWasPlaying is set on the backend and the panel button shows play again; other
     * player states need nothing here.
     */
    private void pauseDuringAlarm() {
        if (!fileCheck()) {
            initLayout();
        } else {
            if (mVoiceManger.isNowRecording()) {
                mVoiceManger.stopRecording();
            }
            int state = mVoiceManger.getPlayerState();
            switch (state) {
            case 1: // playing
                if (mRemoteViews != null) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
                }
                mVoiceManger.pauseSound(false);
                mVoiceManger.playerWasPlaying = true;
                mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                mPlayingButton.setImageResource(R.drawable.record_icon_play);
                break;
            }
        }
    }

    /**
     * Keeps a receiver for battery changes and power disconnects; ACTION_BATTERY_CHANGED is
     * sticky, so registering delivers the current level at once. Below 1% and not charging, the
     * recording is stopped and a toast shown. On power disconnect the last stored percentage is
     * checked without the charging test. Example: level 0 of scale 100 gives 0.0, which is below
     * 0.01, so recording stops; level 1 of 100 gives exactly 0.01 and does not.
     */
    private void updateBatteryReceiver(boolean register) {
        if (register) {

            if (batteryReceiver == null) {
                batteryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        boolean isCharging = false;
                        if (intent != null) {
                            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                batteryPercentage = (float) level / (float) scale;
                                int chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                                        || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
                                if (batteryPercentage < 0.01 && !isCharging) {
                                    handleRecordingStop();
                                    Utils.showToast(mContext, R.string.low_batt_msg);
                                }
                            }
                            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                                if (batteryPercentage < 0.01) {
                                    handleRecordingStop();
                                    Utils.showToast(mContext, R.string.low_batt_msg);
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
     * Registered while recording. On the fixed save action it stops an ongoing recording and then
     * calls onForceStop, which switches to ready-to-play and keeps or deletes the clip by length
     * in refreshForceStopTimeFormat.
     */
    private void updateCameraReceiver(boolean register) {
        if (register) {

            if (cameraReceiver == null) {
                cameraReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ((intent != null) && (intent.getAction().equals("com.sec.android.app.voicerecorder.rec_save"))) {
                            if (mVoiceManger != null && mVoiceManger.isNowRecording()) {
                                handleRecordingStop();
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
                    cameraReceiver = null;
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "unregisterReceiver", e);
                }
            }
        }
    }

    /**
     * Registered while recording or playing. On the fixed noisy-output action, a live recording is
     * paused through handleRecordPause: isRecording is true, so the toggle pauses. Playback is
     * paused through pauseDuringAlarm.
     */
    private void updateEarphoneReceiver(boolean register) {
        if (register) {
            if (earphoneReceiver == null) {
                earphoneReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ((intent != null) && (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY_SEC"))) {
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

    /**
     * Registered while recording and dropped on pause. A plug event whose state extra is 1 shows a
     * toast that the earphone microphone is in use; other state values are ignored.
     */
    private void updateConnectHeadsetReceiver(boolean register) {
        if (register) {
            if (headsetConnectedReceiver == null) {
                headsetConnectedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ((intent != null) && (intent.getAction().equals("android.intent.action.HEADSET_PLUG"))) {
                            int state = intent.getIntExtra("state", 0);
                            if (state == 1) {
                                showToast(R.string.recording_using_earphone_mic);
                            }
                        }
                    }
                };
                IntentFilter receiverFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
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
     * Same handling as the noisy-output receiver, triggered by a different fixed action: pause a
     * live recording, otherwise pause playback.
     */
    private void updateAlarmReceiver(boolean register) {
        if (register) {
            if (alarmReceiver == null) {
                alarmReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ((intent != null) && (intent.getAction().equals("com.sec.android.app.voicecommand"))) {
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
     * Stops playback and rewinds the bar, leaving the notification buttons set to pause-visible
     * and play-hidden. The receivers in this class that call it remove the notification right
     * afterwards.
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
     * Clears the global notification switch, so updateTimerView stops refreshing the notification.
     * It also drops the control receiver and cancels the notification, while the locale receiver
     * stays registered.
     */
    public void hideNotification() {
        MemoApp.setShowNotificationEnabled(false);
        updateControlReceiver(false);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(MEMO_VOICE_NOTIFICATION_ID);
        }
    }

    /**
     * Drops the alarm, noisy-output, headset and locale receivers. The battery and camera
     * receivers are dropped in handleRecordingStop, and the control receiver in hideNotification.
     */
    private void unregisterAllBroadcast() {
        updateAlarmReceiver(false);
        updateEarphoneReceiver(false);
        updateConnectHeadsetReceiver(false);
        updateLocaleChanged(false);
    }

    /**
     * In STATE_PLAY_STOP it writes the clip length to the stop label; in STATE_PLAY_PAUSE it
     * writes the position and length to the playback labels. Example: an mTotalTime of 95,000 ms
     * gives 95 s, shown as 00:01:35.
     */
    private void setPlayingDuration(String timeString_played, String minFormat, String timeString_end) {

        if (mState == State.STATE_PLAY_STOP && mVoiceinfo != null) {
            long totalTime = mVoiceinfo.mTotalTime;
            timeString_played = String.format(minFormat, totalTime / 1000 / 60 / 60 % 60, totalTime / 1000 / 60 % 60,
                    totalTime / 1000 % 60);
            mStopRecordingDuration.setText(timeString_played);
        } else if (mState == State.STATE_PLAY_PAUSE && mVoiceinfo != null) {
            long curTime = mVoiceManger.getCurrentPlayPosition() / 1000;
            timeString_played = String.format(minFormat, curTime / 60 / 60 % 60, curTime / 60 % 60,
                    curTime % 60);
            long totalTime = mVoiceinfo.mTotalTime;
            timeString_end = String.format(minFormat, totalTime / 1000 / 60 / 60 % 60, totalTime / 1000 / 60 % 60,
                    totalTime / 1000 % 60);
            mplayingStartDuration.setText(timeString_played);
            mplayingEndDuration.setText(timeString_end);
        }
    }

    /**
     * Fills both labels and maps the position onto 0..1000: 30,000 ms of 120,000 ms gives 1000 ×
     * 0.25 = 250. A position equal to the total pins the bar to 1000. That also covers 0 of 0,
     * where the float division would give NaN.
     */
    private void setCurrentProgress(String minFormat, String timeString_played, String timeString_end) {
        long totalTime = mVoiceinfo.mTotalTime;
        long curTime = mVoiceManger.getCurrentPlayPosition() / 1000;
        int progress;
        long curProgressTime = mVoiceManger.getCurrentPlayPosition();
        timeString_played = String.format(minFormat, curTime / 60 / 60 % 60, curTime / 60 % 60,
                curTime % 60);
        timeString_end = String.format(minFormat, totalTime / 1000 / 60 / 60 % 60, totalTime / 1000 / 60 % 60,
                totalTime / 1000 % 60);
        mplayingStartDuration.setText(timeString_played);
        mplayingEndDuration.setText(timeString_end);
        progress = (int) (1000 * ((float) curProgressTime / (float) totalTime)); // Seekbar only supports INT value,
                                                                                 // while calculation requires float
                                                                                 // value. Using float value for
                                                                                 // calculation.
        if (curProgressTime == totalTime) {
            progress = 1000;
        }
        mPlayingSeekbar.setProgress(progress);
    }

    /**
     * Shows elapsed recording time and enforces a one-hour cap. At 3,600 s or more it stops the
     * recording, titles the clip with the current time, switches to ready-to-play and stores the
     * length in whole seconds, so 3,600,456 ms elapsed becomes 3,600,000. It then refreshes the
     * labels and asks the host to save with VOICE_SAVE. The elapsed text is still written
     * afterwards.
     */
    private void setRecordingDuration(String hourFormat, String timeString_played) {
        long curTime = mVoiceManger.getCurRecordingTime() / 1000;
        if (curTime >= 60 * 60) {
            mVoiceManger.stopRecording();
            if (mVoiceinfo != null) {
                Long time = Calendar.getInstance().getTimeInMillis();
                mVoiceinfo.mTitle = Utils.getTimeString(mContext, time);
            }
            setReadyToPlayLayout();
            if (mVoiceinfo != null)
                mVoiceinfo.mTotalTime = (long) curTime * 1000;
            updateTimerView();
            mContentHandler.sendEmptyMessage(VOICE_SAVE);
        }
        timeString_played = String.format(hourFormat, curTime / 60 / 60 % 60, curTime / 60 % 60, curTime % 60);
        mRecordingDuration.setText(timeString_played);
    }

    /**
     * Layout after a recording or playback stop. Only the play button and the clip length stay
     * visible; the pause button, separator, time labels and seek bar are hidden. The play button
     * takes focus and gets a play label for accessibility, and the delete button's left focus
     * points at it.
     */
    public void setReadyToPlayLayout() {
        mVoiveDeleteButton.setNextFocusLeftId(R.id.button_play);
        mMultiPlayingLayout.setVisibility(View.VISIBLE);
        mMultiRecordingLayout.setVisibility(View.GONE);
        mSingleRecordLayout.setVisibility(View.GONE);
        mPlayingPauseButton.setVisibility(View.GONE);
        mPlayPauseSeparator.setVisibility(View.GONE);
        mPlayingButton.setImageResource(R.drawable.record_icon_play);
        mPlayingButton.setVisibility(View.VISIBLE);
        mPlayingButton.requestFocus();
        mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
        mplayingStartDuration.setVisibility(View.GONE);
        mplayingEndDuration.setVisibility(View.GONE);
        mPlayingSeekbar.setVisibility(View.GONE);
        mStopRecordingDuration.setVisibility(View.VISIBLE);
        mContentHandler.sendEmptyMessage(DISABLE_VOICE_BUTTON);
    }

    /**
     * Layout while playing or paused. The pause button, separator and both time labels are shown,
     * but the seek bar is made visible only while the backend is playing. The play button shows a
     * pause icon while playing and a play icon otherwise.
     */
    public void setPlayingLayout() {
        mVoiveDeleteButton.setNextFocusLeftId(R.id.button_pause);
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
        } else {
            mPlayingButton.setImageResource(R.drawable.record_icon_play);
            mPlayingPauseButton.setVisibility(View.VISIBLE);
        }
        mPlayPauseSeparator.setVisibility(View.VISIBLE);
        mContentHandler.sendEmptyMessage(DISABLE_VOICE_BUTTON);
    }

    /**
     * Initial layout with only the single record button. It also clears the static delete-dialog
     * flag, so initialize does not reopen the dialog for an empty panel.
     */
    private void initLayout() {
        mVoiveDeleteButton.setNextFocusLeftId(R.id.button_with_sigle_icon_record);
        mMultiPlayingLayout.setVisibility(View.GONE);
        mMultiRecordingLayout.setVisibility(View.GONE);
        mSingleRecordLayout.setVisibility(View.VISIBLE);
        isDeleteDialogShowing = false;
    }

    public boolean isNowPlaying() {
        return mVoiceManger.isNowPlaying();
    }

    /**
     * Recording layout. The pause button appears only when
     * VoiceRecorderBase.isSecMediaLibraryEnabled, and its icon then follows mState: record icon
     * when paused, pause icon otherwise. When a notification is showing, its buttons are matched
     * to this and it is reposted.
     */
    public void setRecordingLayout() {
        mVoiveDeleteButton.setNextFocusLeftId(R.id.recording_button_stop);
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
        mContentHandler.sendEmptyMessage(DISABLE_VOICE_BUTTON);
    }

    /**
     * Posted by handle_record_buttton; it does nothing without a backend or a clip. Otherwise it
     * starts recording and shows the recording layout. If the start returns false, cleanUp drops
     * the clip and returns to the record button.
     */
    private Runnable         startRecording   = new Runnable() {
        @Override
        public void run() {
            if (mVoiceManger != null) {
                mIsNotificationStart = true;
                if (mVoiceinfo != null) {
                    boolean res = mVoiceManger.startRecording(mVoiceinfo, mRecordListener);
                    setRecordingLayout();
                    if (!res) {
                        cleanUp();
                    }
                }
            }
        }
    };

    /**
     * The 100 ms tick of updateTimerView. It is removed from mHandler when a seek drag starts and
     * on release and cleanup.
     */
    private Runnable         updateTime       = new Runnable() {
        @Override
        public void run() {
            updateTimerView();
        }
    };

    /**
     * Callbacks from the backend's recorder; each one moves mState and the layout to match what
     * the recorder did.
     */
    public VoiceRecorderBase.RecordListener mRecordListener = new VoiceRecorderBase.RecordListener() {

                                                  // Restores system sounds and removes the
                                                  // notification. With a clip, it gets a timestamp
                                                  // title and the ready-to-play layout; without one,
                                                  // the panel returns to STATE_STOP. Any delete dialog
                                                  // is closed.
                                                  @Override
                                                  public void onStopRecording() {
                                                      enableSystemSound();
                                                      hideNotification();
                                                      if (mVoiceinfo != null) {
                                                          Long time = Calendar.getInstance().getTimeInMillis();
                                                          mVoiceinfo.mTitle = Utils.getTimeString(mContext, time);
                                                          mState = State.STATE_PLAY_STOP;
                                                          setReadyToPlayLayout();
                                                      } else {
                                                          mState = State.STATE_STOP;
                                                      }
                                                      removeDialogIfshowing();
                                                  }

                                                  // Marks the media session playing, mutes system
                                                  // sounds for the recording and adopts the clip the
                                                  // backend passes in. updateTimerView is posted to
                                                  // the current thread's looper, so the tick loop
                                                  // starts after this callback returns.
                                                  @Override
                                                  public void onStartRecording(VoiceInfo voiceInfo) {
                                                      updateMediaSessionState(PlaybackState.STATE_PLAYING, 0, 0.0f);
                                                      disableSystemSound();
                                                      mVoiceinfo = voiceInfo;
                                                      mState = State.STATE_RECORD;
                                                      Handler mhandler = new Handler();
                                                      mhandler.post(new Runnable() {
                                                          public void run() {
                                                              updateTimerView();
                                                          }
                                                      });
                                                  }

                                                  // After an external stop: restores sounds,
                                                  // deactivates the session and shows ready-to-play;
                                                  // refreshForceStopTimeFormat then keeps or deletes
                                                  // the clip by length.
                                                  @Override
                                                  public void onForceStop() {
                                                      enableSystemSound();
                                                      mMediaSession.setActive(false);
                                                      mState = State.STATE_PLAY_STOP;
                                                      setReadyToPlayLayout();
                                                      refreshForceStopTimeFormat();
                                                  }

                                                  // Recording failed: the session goes off, the
                                                  // notification is removed, and the panel returns to
                                                  // STATE_STOP with a toast.
                                                  @Override
                                                  public void onFailRecording() {
                                                      mMediaSession.setActive(false);
                                                      hideNotification();
                                                      mState = State.STATE_STOP;
                                                      showToast(R.string.recording_failed);
                                                  }

                                                  // Updates only state and layout; the system-sound
                                                  // and notification changes of a pause are made in
                                                  // handleRecordPause.
                                                  @Override
                                                  public void onPauseRecording() {
                                                      mState = State.STATE_RECORD_PAUSE;
                                                      setRecordingLayout();
                                                  }
                                              };

    /**
     * Callbacks from the backend's player, keeping mState, the media session, the notification and
     * the play button in step with playback.
     */
    public VoiceRecorderBase.SoundListener mSoundListener = new VoiceRecorderBase.SoundListener() {
                                                  // Returns to STATE_PLAY_STOP and clears the media
                                                  // session. The layout switch is skipped during
                                                  // completion, whose delayed runnable does it
                                                  // instead. voiceRecordingTime is zeroed so that
                                                  // updateTimerView keeps mTotalTime; in this state
                                                  // that call writes the clip length to the stop
                                                  // label.
                                                  @Override
                                                  public void onStopPlaying() {
                                                      mState = State.STATE_PLAY_STOP;
                                                      updateMediaSessionState(PlaybackState.STATE_NONE, 0, 0.0f);
                                                      mMediaSession.setActive(false);
                                                      if (!isCompletioning) {
                                                          setReadyToPlayLayout();
                                                      }
                                                      voiceRecordingTime = 0;
                                                      updateTimerView();
                                                      if (mPlayingSeekbar != null) {
                                                          mPlayingSeekbar.setProgress(0);
                                                      }
                                                      hideNotification();
                                                  }

                                                  // Activates the session and shows the pause icon.
                                                  // When a notification is showing, it swaps play for
                                                  // pause there and reposts it; updateTimerView then
                                                  // starts the 100 ms loop.
                                                  @Override
                                                  public void onStartPlaying() {
                                                      mMediaSession.setActive(true);
                                                      updateMediaSessionState(PlaybackState.STATE_PLAYING, 0, 0.0f);
                                                      mPlayingButton.setImageResource(R.drawable.record_icon_pause);
                                                      mState = State.STATE_PLAY;
                                                      if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                                                          mRemoteViews.setViewVisibility(
                                                                  R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
                                                          mRemoteViews.setViewVisibility(
                                                                  R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                                                          showVoiceNotification(true);
                                                      }
                                                      updateTimerView();
                                                  }

                                                  // Playback failed: back to STATE_PLAY_STOP, and the
                                                  // notification is removed.
                                                  @Override
                                                  public void onFailPlaying() {
                                                      mState = State.STATE_PLAY_STOP;
                                                      hideNotification();
                                                  }

                                                  // Moves to STATE_PLAY_PAUSE, marks the session
                                                  // paused and swaps the notification to show play. It
                                                  // then asks the backend to pause and shows the play
                                                  // icon.
                                                  @Override
                                                  public void onPausePlaying() {
                                                      mState = State.STATE_PLAY_PAUSE;
                                                      updateMediaSessionState(PlaybackState.STATE_PAUSED, 0, 0.0f);
                                                      if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                                                          mRemoteViews.setViewVisibility(
                                                                  R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                                                          mRemoteViews.setViewVisibility(
                                                                  R.id.memo_quickpanel_voiceMemoPlayBtn, View.VISIBLE);
                                                          showVoiceNotification(true);
                                                      }
                                                      mVoiceManger.pauseSoundPlay();
                                                      mPlayingButton.setImageResource(R.drawable.record_icon_play);
                                                  }
                                              };

    /**
     * The order is: state to STATE_PLAY_STOP, set isCompletioning, fill the bar and labels to the
     * end, then stop the player. After 100 ms the panel switches to ready-to-play, rewinds the bar
     * and clears the flag, so the full bar shows for that moment, and an onStopPlaying in this
     * window leaves the layout alone. Nothing happens without a backend.
     */
    public MediaPlayer.OnCompletionListener        playerCompletionListener = new MediaPlayer.OnCompletionListener() {
                                                  @Override
                                                  public void onCompletion(MediaPlayer mp) {
                                                      if (mVoiceManger != null) {
                                                          mState = State.STATE_PLAY_STOP;
                                                          isCompletioning = true;
                                                          updateCompletionTimerView();
                                                          mVoiceManger.stopSoundPlay();
                                                          Handler mhandler = new Handler();
                                                          mhandler.postDelayed(new Runnable() {
                                                              public void run() {
                                                                  setReadyToPlayLayout();
                                                                  mPlayingSeekbar.setProgress(0);
                                                                  isCompletioning = false;
                                                              }
                                                          }, 100);
                                                      }
                                                  }
                                              };

    /**
     * Shows a format-not-supported toast. Returning false tells MediaPlayer the error was not
     * handled, so it goes on to call the completion listener.
     */
    public MediaPlayer.OnErrorListener             playerErrorListener      = new MediaPlayer.OnErrorListener() {
                                                                                @Override
                                                                                public boolean onError(MediaPlayer mp,
                                                                                        int what, int extra) {
                                                                                    showToast(R.string.SS_AUDIO_FORMAT_NOT_SUPPORTED_ABB);
                                                                                    return false;
                                                                                }
                                                                            };
    /**
     * Routes every panel button by view id; with no backend, clicks are ignored.
     */
    View.OnClickListener                           mVoiceClickListner       = new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View view) {
                                                                                    if (mVoiceManger != null) {
                                                                                        switch (view.getId()) {
                                                                                        case R.id.tv_record_button:
                                                                                            handle_record_buttton();
                                                                                            break;
                                                                                        // Toggles record pause and sets the notification to
                                                                                        // show pause. When this click pauses,
                                                                                        // handleRecordPause's delayed runnable sets the
                                                                                        // opposite 200 ms later if notifications are
                                                                                        // enabled.
                                                                                        case R.id.recording_button_pause:
                                                                                            handleRecordPause();
                                                                                            if (mRemoteViews != null) {
                                                                                                mRemoteViews.setViewVisibility(
                                                                                                        R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                                                                        View.VISIBLE);
                                                                                                mRemoteViews.setViewVisibility(
                                                                                                        R.id.memo_quickpanel_voiceMemoRecBtn,
                                                                                                        View.GONE);
                                                                                            }
                                                                                            break;
                                                                                        // Ends the recording: the session is turned off and
                                                                                        // its state cleared, then handleRecordingStop keeps
                                                                                        // or deletes the clip.
                                                                                        case R.id.recording_button_stop:
                                                                                            mMediaSession.setActive(false);
                                                                                            updateMediaSessionState(
                                                                                                    PlaybackState.STATE_NONE,
                                                                                                    0, 0.0f);
                                                                                            handleRecordingStop();
                                                                                            VRUtils.isRecording = false;
                                                                                            break;
                                                                                        // Play/pause toggle. It first reads the sticky
                                                                                        // battery intent, which registerReceiver returns
                                                                                        // when given a null receiver, and refuses below 1%
                                                                                        // without charging. It then registers the alarm and
                                                                                        // noisy-output receivers, plus the battery receiver
                                                                                        // once a positive level is known. It refuses while
                                                                                        // another recording is active, returns to the record
                                                                                        // button if the file is missing, stops an ongoing
                                                                                        // recording, and then acts on the player state.
                                                                                        case R.id.button_play:
                                                                                            if (mContext != null) {
                                                                                                IntentFilter ifilter = new IntentFilter(
                                                                                                        Intent.ACTION_BATTERY_CHANGED);
                                                                                                Intent batteryStatus = mContext
                                                                                                        .registerReceiver(null,
                                                                                                                ifilter);
                                                                                                int level = batteryStatus
                                                                                                        .getIntExtra(
                                                                                                                BatteryManager.EXTRA_LEVEL,
                                                                                                                -1);
                                                                                                int scale = batteryStatus
                                                                                                        .getIntExtra(
                                                                                                                BatteryManager.EXTRA_SCALE,
                                                                                                                -1);
                                                                                                batteryPercentage = (float) level
                                                                                                        / (float) scale;
                                                                                                int chargingStatus = batteryStatus
                                                                                                        .getIntExtra(
                                                                                                                BatteryManager.EXTRA_STATUS,
                                                                                                                -1);
                                                                                                boolean isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                                                                                                        || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
                                                                                                if (mContext != null
                                                                                                        && batteryPercentage < 0.01
                                                                                                        && !isCharging) {
                                                                                                    Utils.showToast(
                                                                                                            mContext,
                                                                                                            R.string.low_batt_msg);
                                                                                                    break;
                                                                                                }
                                                                                            }
                                                                                            updateAlarmReceiver(true);
                                                                                            updateEarphoneReceiver(true);
                                                                                            if (batteryPercentage > 0.0f) {
                                                                                                updateBatteryReceiver(true);
                                                                                            }
                                                                                            if (mVoiceManger
                                                                                                    .isRecordingActive()) {
                                                                                                showToast(R.string.unable_to_play_audio);
                                                                                                break;
                                                                                            }

                                                                                            if (!fileCheck()) {
                                                                                                initLayout();
                                                                                                break;
                                                                                            }

                                                                                            if (mVoiceManger
                                                                                                    .isNowRecording()) {
                                                                                                mVoiceManger
                                                                                                        .stopRecording();
                                                                                            }

                                                                                            int state = mVoiceManger
                                                                                                    .getPlayerState();
                                                                                            switch (state) {
                                                                                            // Starts only when requestAudioFocus returns false
                                                                                            // and callCheck reports no call; otherwise it shows
                                                                                            // a toast and returns, skipping the VRUtils reset
                                                                                            // below. On start, the notification shows pause
                                                                                            // only, and the play and stop buttons get pause and
                                                                                            // stop labels for accessibility.
                                                                                            case -1: // stopped
                                                                                                if (!mVoiceManger
                                                                                                        .requestAudioFocus()
                                                                                                        && !callCheck()) {
                                                                                                    mMediaSession
                                                                                                            .setActive(true);
                                                                                                    updateMediaSessionState(
                                                                                                            PlaybackState.STATE_NONE,
                                                                                                            0, 0.0f);
                                                                                                    if (mRemoteViews != null) {
                                                                                                        mRemoteViews
                                                                                                        .setViewVisibility(
                                                                                                                R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                                                                                View.VISIBLE);
                                                                                                        mRemoteViews
                                                                                                        .setViewVisibility(
                                                                                                                R.id.memo_quickpanel_voiceMemoPlayBtn,
                                                                                                                View.GONE);
                                                                                                        mRemoteViews
                                                                                                        .setViewVisibility(
                                                                                                                R.id.memo_quickpanel_voiceMemoRecBtn,
                                                                                                                View.GONE);
                                                                                                    }
                                                                                                    isCompletioning = false;
                                                                                                    mVoiceManger
                                                                                                    .playSound(
                                                                                                            mVoiceinfo,
                                                                                                            playerCompletionListener,
                                                                                                            playerErrorListener,
                                                                                                            mSoundListener);
                                                                                                    mPlayingButton
                                                                                                    .setContentDescription(mContext
                                                                                                            .getResources()
                                                                                                            .getString(R.string.string_pause));
                                                                                                    mPlayingPauseButton
                                                                                                    .setContentDescription(mContext
                                                                                                            .getResources()
                                                                                                            .getString(R.string.string_stop));
                                                                                                    setPlayingLayout();
                                                                                                } else {
                                                                                                    showToast(R.string.unable_play);
                                                                                                    return;
                                                                                                }
                                                                                                break;
                                                                                            case 1: // playing
                                                                                                // Pauses: the notification's pause button is hidden,
                                                                                                // the session stays active with its state set to
                                                                                                // playing, and the panel button shows play again.
                                                                                                if (mRemoteViews != null) {
                                                                                                    mRemoteViews
                                                                                                    .setViewVisibility(
                                                                                                            R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                                                                            View.GONE);
                                                                                                }
                                                                                                mVoiceManger.pauseSound(false);
                                                                                                mMediaSession.setActive(true);
                                                                                                updateMediaSessionState(
                                                                                                        PlaybackState.STATE_PLAYING,
                                                                                                        0, 0.0f);
                                                                                                mPlayingButton
                                                                                                .setContentDescription(mContext
                                                                                                        .getResources()
                                                                                                        .getString(R.string.string_play));
                                                                                                mPlayingButton
                                                                                                .setImageResource(R.drawable.record_icon_play);
                                                                                                break;
                                                                                            case 2: // paused
                                                                                                if (mRemoteViews != null) {
                                                                                                    mRemoteViews
                                                                                                    .setViewVisibility(
                                                                                                            R.id.memo_quickpanel_voiceMemoPauseBtn,
                                                                                                            View.VISIBLE);
                                                                                                    mRemoteViews
                                                                                                    .setViewVisibility(
                                                                                                            R.id.memo_quickpanel_voiceMemoPlayBtn,
                                                                                                            View.GONE);
                                                                                                }

                                                                                                // Resumes under the same focus and call checks as a
                                                                                                // fresh start, calling playSound only when nothing
                                                                                                // is recording or playing. A refusal shows a toast
                                                                                                // and returns.
                                                                                                if (!mVoiceManger
                                                                                                        .requestAudioFocus()
                                                                                                        && !callCheck()) {
                                                                                                    mMediaSession
                                                                                                            .setActive(true);
                                                                                                    mPlayingButton
                                                                                                    .setImageResource(R.drawable.record_icon_pause);
                                                                                                    updateMediaSessionState(
                                                                                                            PlaybackState.STATE_PAUSED,
                                                                                                            0, 0.0f);
                                                                                                    mPlayingButton
                                                                                                    .setContentDescription(mContext
                                                                                                            .getResources()
                                                                                                            .getString(R.string.string_pause));
                                                                                                    if (!mVoiceManger
                                                                                                            .isNowRecording()
                                                                                                            && !mVoiceManger
                                                                                                            .isNowPlaying()) {
                                                                                                        mVoiceManger
                                                                                                        .playSound(
                                                                                                                mVoiceinfo,
                                                                                                                playerCompletionListener,
                                                                                                                playerErrorListener,
                                                                                                                mSoundListener);
                                                                                                    }
                                                                                                } else {
                                                                                                    showToast(R.string.unable_play);
                                                                                                    return;
                                                                                                }
                                                                                                break;
                                                                                            default:
                                                                                                break;
                                                                                            }
                                                                                            VRUtils.isRecording = false;
                                                                                            break;
                                                                                        // Despite its id, this button stops playback:
                                                                                        // session off, ready-to-play layout, play label and
                                                                                        // focus back on play, player stopped, and bar
                                                                                        // rewound and hidden.
                                                                                        case R.id.button_pause:

                                                                                            mMediaSession.setActive(false);
                                                                                            updateMediaSessionState(
                                                                                                    PlaybackState.STATE_PAUSED,
                                                                                                    0, 0.0f);
                                                                                            setReadyToPlayLayout();
                                                                                            mPlayingButton
                                                                                            .setContentDescription(mContext
                                                                                                    .getResources()
                                                                                                    .getString(R.string.string_play));
                                                                                            mPlayingButton
                                                                                            .requestFocus();
                                                                                            mVoiceManger.stopSoundPlay();
                                                                                            mPlayingSeekbar.setProgress(0);
                                                                                            mPlayingSeekbar.setVisibility(View.GONE);
                                                                                            VRUtils.isRecording = false;
                                                                                            break;
                                                                                        // Delete, with a 500 ms repeat guard measured from
                                                                                        // the previous tap whether or not that tap ran. For
                                                                                        // taps at 1,000, 1,300 and 1,700 ms, only the first
                                                                                        // runs, since 300 and 400 are not above 500. Without
                                                                                        // a saved clip, the whole panel is hidden and the
                                                                                        // keypad shown. Otherwise the keypad is hidden and
                                                                                        // the confirmation dialog opened.
                                                                                        // VOICE_LAYOUT_INVISIBLE goes out on every tap.
                                                                                        case R.id.voice_delete_btn:

                                                                                            mMediaSession.setActive(false);

                                                                                            long currentTouchTime = System
                                                                                                    .currentTimeMillis();
                                                                                            // Set false first; only the dialog path sets it back
                                                                                            // to true.
                                                                                            setVoiceViewLayoutVisible(false);
                                                                                            if ((currentTouchTime - lastNewButtonClickTime) > 500) {
                                                                                                if (mVoiceinfo == null
                                                                                                        || mVoiceinfo.mUri == null) {
                                                                                                    mMainView
                                                                                                    .setVisibility(View.GONE);
                                                                                                    if (mContentHandler != null) {
                                                                                                        mContentHandler
                                                                                                        .sendEmptyMessage(KEYPAD_SHOW);
                                                                                                    }
                                                                                                } else {
                                                                                                    // Forgetting a dialog that is showing lets
                                                                                                    // showDialog's guard pass and build a new one.
                                                                                                    if (mDialog != null) {
                                                                                                        if (mDialog
                                                                                                                .isShowing()) {
                                                                                                            mDialog = null;
                                                                                                        }
                                                                                                    }
                                                                                                    if (mContentHandler != null) {
                                                                                                        mContentHandler
                                                                                                        .sendEmptyMessage(KEYPAD_HIDE);
                                                                                                    }

                                                                                                    setVoiceViewLayoutVisible(true);
                                                                                                    showDialog();
                                                                                                }
                                                                                            }
                                                                                            lastNewButtonClickTime = System
                                                                                                    .currentTimeMillis();
                                                                                            VRUtils.isRecording = false;
                                                                                            mContentHandler
                                                                                            .sendEmptyMessage(VOICE_LAYOUT_INVISIBLE);
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            };

    /**
     * Returns true, meaning audio is blocked, unless a context exists, the call state is idle, and
     * the audio mode is neither in-communication nor ringtone. Example: an idle call with
     * MODE_NORMAL gives false; an active call, or MODE_RINGTONE, gives true.
     */
    private boolean callCheck() {
        boolean result = true;

        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int state = tm.getCallState();

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                int mode = am.getMode();

                if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * True only for MODE_NORMAL; a missing AudioManager counts as normal.
     */
    private static boolean isCommunicationIdle(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = (am == null) ? AudioManager.MODE_NORMAL : am.getMode();
        return (mode == AudioManager.MODE_NORMAL);
    }

    /**
     * Record button. The guards run in order, each ending in a toast or a silent return: battery
     * under 1% without charging; a call or other communication in progress; recording already
     * active on the AudioManager; refused audio focus; a device policy that forbids recording or
     * the microphone (silent); and an active recording the backend does not own. It then flips the
     * notification to show pause, stops any playback, asks the Session for a new voice file, posts
     * startRecording and registers the battery, camera, alarm, headset and noisy-output receivers.
     */
    public void handle_record_buttton() {

        if (mContext != null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mContext.registerReceiver(null, ifilter);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryPercentage = (float) level / (float) scale;
            int chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    || chargingStatus == BatteryManager.BATTERY_STATUS_FULL;
            if (mContext != null && batteryPercentage < 0.01 && !isCharging) {
                Utils.showToast(mContext, R.string.low_batt_msg);
                return;
            }
        }
        // A call, a match from isGoogleTalkVideoChatRunning, or any non-normal audio mode blocks
        // recording.
        if (callCheck() || (isGoogleTalkVideoChatRunning()) || !isCommunicationIdle(mContext)) {
            showToast(R.string.cannot_recording_incalling);
        } else {
            if (mContext != null) {
                AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (mAudioManager != null && mAudioManager.isRecordActive()) {
                    showToast(R.string.string_unable_to_start_new_recording_desc);
                    return;
                }
            }
            // A true result is treated as a refused focus request.
            if (mVoiceManger.requestAudioFocus()) {
                showToast(R.string.recording_failed);
            } else {
                // A policy refusal returns without a toast.
                RestrictionPolicy mRestrictionPolicy = new RestrictionPolicy();
                if (!mRestrictionPolicy.isAudioRecordAllowed(true) || !mRestrictionPolicy.isMicrophoneEnabled(true)) {
                    return;
                }

                if (mContext != null) {
                    // If the backend reports an active recording that is its own, that recording
                    // is stopped so a new one can start. An active recording it does not own shows
                    // a toast instead.
                    if (mVoiceManger.isRecordActive(mContext)) {
                        if (!mVoiceManger.isNowRecording()) {
                            showToast(R.string.recording_failed_popup_text);
                            return;
                        } else {
                            mVoiceManger.stopRecording();
                        }
                    }
                }

                if (mRemoteViews != null) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                }

                if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                    mVoiceManger.stopSoundPlay();
                }
                try {
                    // Replaces the clip's URI with a new file from the Session, or creates the
                    // clip when none exists. A SessionException is only logged; if mVoiceinfo is
                    // still null afterwards, startRecording does nothing but set
                    // mIsNotificationStart.
                    if (mContext != null && mVoiceinfo != null) {
                        mVoiceinfo.mUri = mFragmentAction.getSession().setVoiceRecordedFile(null);
                    }
                    if (mVoiceinfo == null) {
                        mVoiceinfo = new VoiceInfo(mFragmentAction.getSession().setVoiceRecordedFile(null));
                    }
                } catch (Session.SessionException se) {
                    Logger.e("Voice", "recording fail", se);
                }
                // The recording itself starts on the next turn of mHandler's looper, while focus
                // and the media session are set now.
                mHandler.post(startRecording);
                mRecordingPauseButton.requestFocus();
                mMediaSession.setActive(true);
                // The battery receiver is added only once a positive level has been read, so not
                // at exactly 0.0 or at the initial -1.
                if (batteryPercentage > 0.0f) {
                    updateBatteryReceiver(true);
                }
                updateCameraReceiver(true);
                updateAlarmReceiver(true);
                updateConnectHeadsetReceiver(true);
                updateEarphoneReceiver(true);
                VRUtils.isRecording = true;
            }
        }
    }

    /**
     * Toggles pause and resume, and does nothing unless
     * VoiceRecorderBase.isSecMediaLibraryEnabled. Pausing drops the headset receiver at once, but
     * the real pause runs 200 ms later on mHandler: button icon and label, pauseRecording,
     * STATE_RECORD_PAUSE, the notification, then system sounds back on. Resuming is immediate:
     * system sounds are muted again before resumeRecording.
     */
    public void handleRecordPause() {
        if (VoiceRecorderBase.isSecMediaLibraryEnabled) {
            if (mVoiceManger.isRecording()) {
                VRUtils.isRecording = false;
                updateConnectHeadsetReceiver(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingPauseButton.setImageResource(R.drawable.record_icon_rec);
                        mRecordingPauseButton.setContentDescription(mContext.getResources().getString(
                                R.string.string_record));
                        mVoiceManger.pauseRecording();
                        mState = State.STATE_RECORD_PAUSE;
                        if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                            mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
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
                updateConnectHeadsetReceiver(true);
                mState = State.STATE_RECORD;
                if (mRemoteViews != null && MemoApp.isShowNotificationEnabled()) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                    showVoiceNotification(true);
                }
                VRUtils.isRecording = true;
            }
        }
    }

    /**
     * Stops whatever is running and finishes the clip. The session goes off, focus moves to play,
     * and a live recording is stopped. A paused player is stopped and the labels refreshed. The
     * player state is then read again: if it is playing, playback is stopped and nothing is saved.
     * Otherwise the headset receiver goes, save keeps or deletes the clip, and the battery and
     * camera receivers go.
     */
    public void handleRecordingStop() {
        mMediaSession.setActive(false);
        mPlayingButton.requestFocus();
        if (mVoiceManger.isNowRecording())
            mVoiceManger.stopRecording();

        // player state 2: paused
        if (mVoiceManger.getPlayerState() == 2) {
            mVoiceManger.stopSoundPlay();
            mPlayingSeekbar.setProgress(0);
            voiceRecordingTime = 0;
            updateTimerView();
        }
        // player state 1: playing
        if (mVoiceManger.getPlayerState() == 1) {
            mVoiceManger.stopSoundPlay();
            mPlayingSeekbar.setProgress(0);
        } else {
            updateConnectHeadsetReceiver(false);
            save();
            updateBatteryReceiver(false);
            updateCameraReceiver(false);
        }
    }

    /**
     * Seek bar handling. Touch start remembers mState, stops the tick loop and pauses the player.
     * Dragging only updates the position label. Release seeks, and resumes only if playback was
     * running when the touch began.
     */
    private SeekBar.OnSeekBarChangeListener timeBarListener = new SeekBar.OnSeekBarChangeListener() {
                                                          // Per-drag values kept between the three callbacks:
                                                          // progressTime is in ms for playerSeekTo, and
                                                          // selectedTime is in whole seconds for the label.
                                                          State    state;
                                                          long     progressTime;
                                                          long     selectedTime;
                                                          String   timeString_played;
                                                          final String hourFormat = "%02d:%02d:%02d";
                                                          final String format = "%02d:%02d:%02d";
                                                      
                                                          @Override
                                                          public void onStartTrackingTouch(SeekBar bar) {
                                                              state = mState;
                                                              mHandler.removeCallbacks(updateTime);
                                                              mVoiceManger.pauseSound(true);
                                                          }

                                                          @Override
                                                          public void onProgressChanged(SeekBar bar, int progress,
                                                                  boolean fromuser) {
                                                              // Only user changes while the bar is pressed count;
                                                              // setProgress calls from the tick are ignored.
                                                              if (fromuser && mPlayingSeekbar.isPressed()) {
                                                                  if (mVoiceinfo == null) {
                                                                      return;
                                                                  }
                                                                  long totalTime = mVoiceinfo.mTotalTime;
                                                                  // For progress 250 of 1000 and a 120,000 ms total:
                                                                  // progressTime is 250 × 120,000 / 1000 = 30,000 ms,
                                                                  // and selectedTime is 250 × 120 / 1000 = 30 s, shown
                                                                  // as 00:00:30. The long math matters: at one hour,
                                                                  // 1000 × 3,600,000 would exceed the int range.
                                                                  progressTime = ((long) progress * (long) totalTime) / (long) 1000;
                                                                  selectedTime = (((long) progress *
                                                                                   (totalTime / (long) 1000))) / (long) 1000;
                                                                  timeString_played = String.format(format, selectedTime / 60 / 60
                                                                                                    % 60, selectedTime / 60 % 60, selectedTime % 60);
                                                                  mplayingStartDuration.setText(timeString_played);
                                                              }
                                                          }

                                                          @Override
                                                          public void onStopTrackingTouch(SeekBar bar) {
                                                              // If no user change was recorded during this touch,
                                                              // progressTime still holds the previous drag's
                                                              // value, which is 0 before any drag.
                                                              mVoiceManger.playerSeekTo((int) progressTime);
                                                              if (State.STATE_PLAY == state) {
                                                                  // resume playback if it was playing when tracking started
                                                                  mVoiceManger.startSound();
                                                              }
                                                          }

                                                      };

    /**
     * Ends the session and decides the clip's fate. Recording and playback are stopped, then the
     * stored length is read. Under one second (800 ms, for example, since 800 / 1000 is 0), the
     * attachment is deleted through the Session, the host gets VOICE_DELETE, mState becomes
     * STATE_STOP 200 ms later and a cancel toast appears. Otherwise, only while mState is still
     * STATE_RECORD, a toast confirms, the receivers are dropped and VOICE_SAVE is sent. Any delete
     * dialog is closed; without a URI the clip is left alone.
     */
    public void save() {
        mIsNotificationStart = false;
        if (mVoiceManger.isNowRecording()) {
            mVoiceManger.stopRecording();
        }
        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
            mVoiceManger.stopSoundPlay();
        }
        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
            voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);
            if (voiceRecordingTime / 1000 < 1) {
                // The attachment id is the second path segment of the clip URI; a path /a/b yields
                // b.
                String attachmentId = mVoiceinfo.mUri.getPathSegments().get(1);
                try {
                    mFragmentAction.getSession().deletevoiceFile(attachmentId);
                } catch (Session.SessionException e) {
                    Logger.e("save", "", e);
                }
                mContentHandler.sendEmptyMessage(VOICE_DELETE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mState = State.STATE_STOP;
                    }
                }, 200);
                showToast(R.string.cancel_recording);
            } else {
                if(getState() == State.STATE_RECORD) {
                    showToast(R.string.voice_recorded);
                    unregisterAllBroadcast();
                    mContentHandler.sendEmptyMessage(VOICE_SAVE);
                }
            }
            removeDialogIfshowing();
        }
    }

    /**
     * Final teardown: cancels the pending tick, refreshes the labels once, forgets the clip and
     * stops recording or playback. The layout is left as it is.
     */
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
    }

    /**
     * Like releaseVoiceViewResources, but without the last label refresh, and it returns the panel
     * to the single record button.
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
    }

    /**
     * True only when the clip has a URI whose path, resolved by the backend, names an existing
     * file.
     */
    private boolean fileCheck() {
        boolean exists = false;
        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
            File file = new File(mVoiceManger.getRealPathFromURI(mVoiceinfo.mUri));
            if (file != null) {
                exists = file.exists();
            }
        }
        return exists;
    }

    /**
     * Reuses one Toast, replacing its text and showing it again. getString throws on an unknown id
     * rather than returning null, so msg is null only when there is no context.
     */
    public void showToast(int resourceID) {
        String msg = null;
        if (mContext != null) {
            msg = mContext.getString(resourceID);
        }
        if (msg == null) {
            Logger.e(getClass().getName(), "showEmptyToast, resourceNotFound exception");
            return;
        } else {
            if (mToast == null) {
                mToast = Toast.makeText(mContext, resourceID, Toast.LENGTH_SHORT);
            } else {
                if (mContext != null) {
                    mToast.setText(mContext.getString(resourceID));
                }
            }
            mToast.show();
        }
    }

    /**
     * Mutes notification and system sounds for recording. It disables part of the status bar with
     * the given flag, ignoring a SecurityException, then caches the AudioManager and mutes. 20 ms
     * later, mMute checks that the system stream really went silent.
     */
    public void disableSystemSound() {
        try {
            StatusBarManager statusbar = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
            if (statusbar != null) {
                statusbar.disable(262144);
            }
        } catch (SecurityException e) {
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        setAudioManagerStatus(true);
        mMute.sendEmptyMessageDelayed(1, 20);
    }

    /**
     * With true, it mutes the notification and system streams and saves the ringer mode; on a
     * device without voice capability, a normal ringer is also switched to silent. With false, it
     * unmutes both streams and, on such a device, restores the saved ringer mode.
     */
    private void setAudioManagerStatus(boolean status) {
        if (mAudioManager != null) {

            if (status) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                mRingerMode = mAudioManager.getRingerMode();
                if (!Utils.isVoiceCapable(mContext) && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            } else {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                if (!Utils.isVoiceCapable(mContext)) {
                    mAudioManager.setRingerMode(mRingerMode);
                }

            }
        }

    }

    /**
     * Undoes the mute. Ringer modes are ordered SILENT 0, VIBRATE 1, NORMAL 2, so the test passes
     * when the current or the saved mode is NORMAL. In that case the status bar is re-enabled and
     * the streams unmuted, with a check 20 ms later. If the ringer is still silent afterwards, the
     * streams are muted again.
     */
    public void enableSystemSound() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioManager.getRingerMode() > AudioManager.RINGER_MODE_VIBRATE
                || mRingerMode > AudioManager.RINGER_MODE_VIBRATE) {
            try {
                StatusBarManager statusbar = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
                if (statusbar != null)
                    statusbar.disable(StatusBarManager.DISABLE_NONE);
            } catch (SecurityException e) {
            }
            setAudioManagerStatus(false);
            mMute.sendEmptyMessageDelayed(0, 20);
        }

        if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            setAudioManagerStatus(true);
        }
    }

    // Re-applies mute (non-zero message) or unmute (message 0) if the system volume did not follow.
    private Handler mMute = new Handler() {
                              // Runs on the looper of the thread that built this object. Each
                              // check happens once: setAudioManagerStatus queues no further
                              // messages, so a second mismatch is not retried.
                              public void handleMessage(Message msg) {
                                  switch (msg.what) {
                                  case 0:
                                      if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0)
                                          setAudioManagerStatus(false);
                                      break;
                                  default:
                                      if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 0)
                                          setAudioManagerStatus(true);
                                      break;
                                  }
                              }
                          };

    /**
     * Opens the delete confirmation unless one is already showing; the title and message say
     * cancel-recording while recording and delete otherwise. OK stops the backend, removes the
     * attachment, sends VOICE_DELETE, resets to STATE_STOP with the bar rewound, shows the keypad
     * and drops the receivers. Cancel only shows the keypad and drops the receivers. Outside
     * touches do not close the dialog, and the static flag is set only once it is really showing.
     */
    public void showDialog() {
        if (mDialog == null || !mDialog.isShowing()) {
            String title, alertMessage;
            if (mVoiceManger.isNowRecording()) {
                title = mContext.getResources().getString(R.string.cancel_voice_recording);
            } else {
                title = mContext.getResources().getString(R.string.delete);
            }
            if (mVoiceManger.isNowRecording()) {
                alertMessage = mContext.getResources().getString(R.string.recording_will_not_saved);
            } else {
                alertMessage = mContext.getResources().getString(R.string.voice_will_delete);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title);
            builder.setMessage(alertMessage);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Long-press Menu and Search are consumed. Back closes the dialog and clears
                    // the flag but returns false, so default handling still runs.
                    switch (keyCode) {

                    case KeyEvent.KEYCODE_MENU:
                        if (event.isLongPress()) {
                            return true;
                        }
                        return false;
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        isDeleteDialogShowing = false;
                        break;
                    default:
                        break;

                    }
                    return false;
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Without a clip, only the shared reset below runs.
                    if (mVoiceinfo != null) {
                        if (mVoiceManger.isNowRecording()) {
                            mVoiceManger.stopRecording();
                        }
                        if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                            mVoiceManger.stopSoundPlay();
                        }
                       
                        if (mVoiceinfo != null && mVoiceinfo.mUri != null) {
                            String attachmentId = mVoiceinfo.mUri.getPathSegments().get(1);
                            try {
                                // A draft session deletes the voice file with deletevoiceFile;
                                // otherwise removeVoiceFile is used. Any exception is only logged,
                                // and VOICE_DELETE is still sent.
                                if (mFragmentAction.getSession().isDraft()) {
                                    mFragmentAction.getSession().deletevoiceFile(attachmentId);
                                } else {
                                    mFragmentAction.getSession().removeVoiceFile(attachmentId);
                                }
                                
                            } catch (Exception e) {
                                Logger.e("onClick", "", e);
                            }
                        }
                        mContentHandler.sendEmptyMessage(VOICE_DELETE);
                    }
                    mState = State.STATE_STOP;
                    isDeleteDialogShowing = false;
                    voiceRecordingTime = 0;
                    mPlayingSeekbar.setProgress(0);
                    mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                    unregisterAllBroadcast();
                }
            }).setNegativeButton(R.string.cancel_full, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isDeleteDialogShowing = false;
                    unregisterAllBroadcast();
                    mContentHandler.sendEmptyMessage(KEYPAD_SHOW);
                }
            });

            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    isDeleteDialogShowing = true;
                }
            }
        }
    }

    public boolean getIsDeleteDialogShowing() {
        return isDeleteDialogShowing;
    }

    /**
     * Dismisses only a dialog that is on screen, clearing the static flag with it.
     */
    public void removeDialogIfshowing() {
        if (mDialog != null && mDialog.isShowing()) {
            isDeleteDialogShowing = false;
            mDialog.dismiss();
        }
    }

    /**
     * Media-button handling for the session. The first key-down of play, play-pause, pause or
     * headset hook toggles record pause while recording or record-paused, or refuses while another
     * recording is active. Otherwise, when the player is playing or paused, it passes the player
     * state to handlePlayerState. A stop key-up ends playback like the panel's pause button. Every
     * event that carries a key is then passed to the base class, whose result is returned.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent ke = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            boolean handled = false;
            if (ke != null) {
                int repeatecount = ke.getRepeatCount();
                switch (ke.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (ke.getKeyCode()) {
                    // play/pause keys from headset or media controls
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Holding a key repeats the down event; only the first one acts.
                        if (repeatecount == 0) {
                            if (mVoiceManger.isRecording() || mState == State.STATE_RECORD_PAUSE) {
                                handleRecordPause();
                                if (mRemoteViews != null) {
                                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                                }
                            } else if (mVoiceManger != null && mVoiceManger.isRecordingActive()) {
                                showToast(R.string.unable_to_play_audio);
                            } else {
                                int state = 0;
                                if (mVoiceManger.isNowPlaying() || mVoiceManger.isNowPaused()) {
                                    state = mVoiceManger.getPlayerState();
                                    handlePlayerState(state);
                                }
                            }
                        }
                        break;
                    }
                    break;

                case KeyEvent.ACTION_UP:
                    switch (ke.getKeyCode()) {
                    // handle action up for stop
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mMediaSession.setActive(false);
                        setReadyToPlayLayout();
                        mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                        mPlayingButton.requestFocus();
                        mVoiceManger.stopSoundPlay();
                        mPlayingSeekbar.setProgress(0);
                        mPlayingSeekbar.setVisibility(View.GONE);
                        VRUtils.isRecording = false;
                        break;
                    }
                    break;

                }
                handled = super.onMediaButtonEvent(mediaButtonIntent);
            }
            return handled;
        }

        /**
         * Follows the play button's state switch, but without the call check or session updates. A
         * refused audio focus only shows the toast, and playback still starts.
         */
        private void handlePlayerState(int state) {
            switch (state) {
            case 1: // playing
                if (mRemoteViews != null) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.GONE);
                }
                mVoiceManger.pauseSound(false);
                mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_play));
                mPlayingButton.setImageResource(R.drawable.record_icon_play);
                break;
            case 2: // paused
                if (mRemoteViews != null) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
                }
                if (mVoiceManger.requestAudioFocus()) {
                    showToast(R.string.unable_play);
                }
                mPlayingButton.setImageResource(R.drawable.record_icon_pause);
                mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                if (!mVoiceManger.isNowRecording() && !mVoiceManger.isNowPlaying()) {
                    mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener, mSoundListener);
                }
                break;
            case -1: // stopped
                if (mVoiceManger.requestAudioFocus()) {
                    showToast(R.string.unable_play);
                }
                if (mRemoteViews != null) {
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPauseBtn, View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoPlayBtn, View.GONE);
                    mRemoteViews.setViewVisibility(R.id.memo_quickpanel_voiceMemoRecBtn, View.GONE);
                }
                isCompletioning = false;
                mVoiceManger.playSound(mVoiceinfo, playerCompletionListener, playerErrorListener, mSoundListener);
                mPlayingButton.setContentDescription(mContext.getResources().getString(R.string.string_pause));
                mPlayingPauseButton.setContentDescription(mContext.getResources().getString(R.string.string_stop));
                setPlayingLayout();
                break;
            }
        }
    }

    /**
     * Creates a session with this class's callback, an empty playback state, and the
     * transport-control and media-button flags. It stays inactive until setActive(true) is called.
     */
    private MediaSession createMediaSession(Context context) {
        final MediaSession mediaSession = new MediaSession(context, TAG);
        mediaSession.setCallback(new MediaSessionCallback());
        mMediaStateBuilder = new PlaybackState.Builder();
        mediaSession.setPlaybackState(mMediaStateBuilder.build());
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        return mediaSession;
    }

    /**
     * Releases the session and drops the builder, so updateMediaSessionState becomes a no-op. The
     * released session stays in mMediaSession until registerMediaSession replaces it.
     */
    public void releaseMediasession() {
        mMediaSession.release();
        mMediaStateBuilder = null;
    }

    /**
     * Replaces any existing session with a new one; this must run before any click, callback or
     * stop path that calls mMediaSession.
     */
    public void registerMediaSession() {
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
        mMediaSession = createMediaSession(mContext);
    }

    /**
     * Publishes a state with the given position and speed; every caller here passes 0 and 0.0.
     * Does nothing while the session or builder is missing.
     */
    private void updateMediaSessionState(int state, long currentPosition, float speed) {
        if (mMediaSession != null && mMediaStateBuilder != null) {
            mMediaStateBuilder.setState(state, currentPosition, speed);
            mMediaSession.setPlaybackState(mMediaStateBuilder.build());
        }
    }
    

    /**
     * On completion, if the bar has not reached its end, pins it to its maximum and shows the
     * total length in both labels. A 95,000 ms clip then reads 00:01:35 on each side.
     */
    public void updateCompletionTimerView() {
        String timeString_end = null;
        if (mVoiceinfo != null && mPlayingSeekbar != null) {
            int progress = mPlayingSeekbar.getProgress();
            if (progress < MAX_PROGRESS) {
                long totalTime = (mVoiceinfo == null) ? 0 : mVoiceinfo.mTotalTime;
                timeString_end = String.format("%02d:%02d:%02d", totalTime / 1000 / 60 / 60 % 60,
                        totalTime / 1000 / 60 % 60, totalTime / 1000 % 60);
                String timeString_played = timeString_end;
                mPlayingSeekbar.setProgress(mPlayingSeekbar.getMax());
                mplayingStartDuration.setText(timeString_played);
                mplayingEndDuration.setText(timeString_end);
            }
        }
    }

    /**
     * Same keep-or-delete decision as save, but without the STATE_RECORD check. Under one second,
     * the attachment is deleted and STATE_STOP follows 200 ms later. Otherwise a toast confirms,
     * the receivers are dropped and VOICE_SAVE is sent.
     */
    protected void refreshForceStopTimeFormat() {
        if (mVoiceinfo != null) {
            if (mVoiceinfo.mUri != null) {
                voiceRecordingTime = mVoiceManger.getVoiceRecordingTime(mVoiceinfo.mUri);

                if (voiceRecordingTime / 1000 < 1) {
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
                } else {
                    showToast(R.string.voice_recorded);
                    unregisterAllBroadcast();
                    mContentHandler.sendEmptyMessage(VOICE_SAVE);
                }
            }
        }
    }

    /**
     * Scans up to 50 running services and returns true at the first started one whose process name
     * equals the fixed string. Returns false when none matches or the list is null.
     */
    public boolean isGoogleTalkVideoChatRunning() {
        boolean videoChat = false;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningServiceInfo> info = am.getRunningServices(50);
        if (info != null) {
            int size = info.size();
            for (int i = 0; i < size; i++) {
                ActivityManager.RunningServiceInfo service = (ActivityManager.RunningServiceInfo) info.get(i);
                if (("com.google.android.talk:videoChat".equals(service.process)) && (service.started))
                    return true;
            }
        }
        return videoChat;
    }
}
