/*
 * Shared playback and audio-focus handling for voice memos, with recording left to subclasses
 * through the abstract methods. Playback uses one MediaPlayer in mPlayer, and mPlayerState mirrors
 * its lifecycle: NOT_INITIALIZED, then PREPARED, then NOW_PLAYING and PAUSED back and forth, and
 * NOT_INITIALIZED again after a stop or failure. Audio-focus callbacks and call-state changes stop
 * or pause recording and playback. playerWasPlaying and pauseDuringCall record whether playback
 * should resume later. mSoundListener and mRecordListener are told of each transition.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.IOException;

public abstract class VoiceRecorderBase implements AudioManager.OnAudioFocusChangeListener {
	private static String TAG = "VoiceRecorderBase";

	/**
	 * Wall-clock milliseconds at which the current recording started.
	 */
	protected long mRecordStartTime;

	protected boolean mNowRecording;

	protected boolean mRecording;

	public Context mActivity;

	/**
	 * Set when a call paused playback. An idle call state, or a focus gain while not playing, then
	 * restarts the player.
	 */
	private boolean pauseDuringCall = false;

	/**
	 * Set when a transient focus loss paused playback. It is cleared on resume or on a permanent
	 * loss, so only transient pauses auto-resume.
	 */
	public boolean playerWasPlaying = false;

	public RecordListener mRecordListener;

	public SoundListener mSoundListener;

	public VoiceInfo mCurVoiceInfo;

	/**
	 * Holds one of the PLAYER_* constants and tracks mPlayer's lifecycle, since MediaPlayer itself
	 * cannot be asked whether it is paused.
	 */
	public int mPlayerState;

	/**
	 * True only when both the SECMEDIALIB and ENTERPRISEMANAGER classes can be loaded. The static
	 * block below sets it once, when this class is first loaded.
	 */
	static public boolean isSecMediaLibraryEnabled;

	static {
		isSecMediaLibraryEnabled = false;
		try {
			Class.forName("com.sec.android.secmediarecorder.SecMediaRecorder");
			isSecMediaLibraryEnabled = true;
		} catch (ClassNotFoundException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (SecurityException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (IllegalArgumentException e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (Exception e) {
			isSecMediaLibraryEnabled = false;
			Logger.e(TAG, "VoiceRecorderProxy", e);
		} catch (NoClassDefFoundError e) {
			// the class lookup may fail with an error instead of an exception
			isSecMediaLibraryEnabled = false;
		}

		// The second lookup runs only after the first one succeeded, so a missing SECMEDIALIB
		// class leaves the flag false without probing further.
		if (isSecMediaLibraryEnabled) {
			try {
				Class.forName("android.sec.enterprise.EnterpriseDeviceManager");
				isSecMediaLibraryEnabled = true;
			} catch (ClassNotFoundException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			} catch (SecurityException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			} catch (IllegalArgumentException e) {
				isSecMediaLibraryEnabled = false;
				Logger.e(TAG, "VoiceRecorderProxy", e);
			}
		}
	}

	static public final String SECMEDIALIB = "com.sec.android.secmediarecorder.SecMediaRecorder";

	static public final int PLAYER_NOT_INITIALIZED = -1;

	static public Toast mToastMicrophoneIsDisabled = null;

	static public final int PLAYER_PREPARED = 0;

	static public final int PLAYER_NOW_PLAYING = 1;

	static public final int PLAYER_PAUSED = 2;

	static public final int PLAYER_NOT_STOPED = 3;

	public MediaPlayer mPlayer;

	public TelephonyManager mTelMan;

	public long getCurrentPlayPosition() {
		// Returns -1 when there is no player, so callers can tell "no player" apart from position
		// 0.
		return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	public boolean isNowPlaying() {
		boolean result = false;
		if (mPlayer != null) {
			try {
				// isPlaying throws IllegalStateException in the player's error or released states.
				// In that case the result stays false.
				result = mPlayer.isPlaying();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	public boolean isNowPaused() {
		return (mPlayerState == PLAYER_PAUSED);
	}

	public boolean isRecordingActive() {
		boolean bRecording = false;
		if (mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			// Any active recording configuration that AudioManager reports counts, not just this
			// object's recorder.
			if (!am.getActiveRecordingConfigurations().isEmpty()) {
				bRecording = true;
			}
		}
		return bRecording;
	}

	/**
	 * Handles permanent focus loss. A recording is stopped and the listener is told it was forced.
	 * Playback is paused, and since the caller has already cleared playerWasPlaying, it will not
	 * resume on a later gain. mRecordListener is called without a null check, so a listener must
	 * exist whenever recording is active.
	 */
	public void processAudioFocusLoss() {

		if (isNowRecording()) {
			this.stopRecording();
			mRecordListener.onForceStop();
		}

		if (mPlayer != null && mPlayer.isPlaying()) {
			// Passing false keeps the onPausePlaying notification, unlike a pause made for
			// seeking.
			pauseSound(false);
		}

	}

	public void abandonAudioFocus() {
		if (mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}
	}

	public void startSound() {
		// Resumes only from PLAYER_PAUSED. A call in any other state does nothing.
		if (mPlayer != null && mPlayerState == PLAYER_PAUSED) {

			mPlayer.start();
			mPlayerState = PLAYER_NOW_PLAYING;
			if (mSoundListener != null) {
				mSoundListener.onStartPlaying();
			}
		}
	}

	public void pauseSoundPlay() {
		if (mPlayer != null && mPlayerState == PLAYER_NOW_PLAYING) {
			mPlayer.pause();
			mPlayerState = PLAYER_PAUSED;
			if (mSoundListener != null) {
				mSoundListener.onPausePlaying();
			}
		}
	}

	public void stopSoundPlay() {
		// Only a playing or paused player is torn down. Because mPlayer becomes null, the next
		// playSound prepares a fresh player. Focus is abandoned only on this path.
		if (mPlayer != null && (mPlayerState == PLAYER_NOW_PLAYING || mPlayerState == PLAYER_PAUSED)) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			if (mSoundListener != null) {
				mSoundListener.onStopPlaying();
			}
			mPlayerState = PLAYER_NOT_INITIALIZED;
			abandonAudioFocus();
		}
	}

	public long preParePlayVoiceR(Uri vUri, final MediaPlayer.OnCompletionListener complete,
			final MediaPlayer.OnErrorListener error) {
		// Releases any earlier player so at most one MediaPlayer is held.
		if (mPlayer != null) {
			mPlayer.release();
		}

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(getRealPathFromURI(vUri));
			mPlayer.setOnCompletionListener(complete);
			mPlayer.setOnErrorListener(error);
			// prepare() is synchronous, so the duration can be read right after it returns.
			mPlayer.prepare();
		} catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
			mPlayerState = PLAYER_NOT_INITIALIZED;
			return 0;
		}
		mPlayerState = PLAYER_PREPARED;
		return mPlayer.getDuration();
	}

	public long getVoiceRecordingTime(Uri vUri) {
		// To release other player
		long recording_time = 0;
		// Reads the clip's duration in milliseconds with a throwaway player, so mPlayer is null
		// afterwards on every path, even if a player was active before. A null, I/O or security
		// failure gives 0, and an IllegalStateException gives 1000.
		if (mPlayer != null) {
			mPlayer.release();
		}

		mPlayer = new MediaPlayer();
		if (mPlayer != null) {
			try {
				mPlayer.setDataSource(getRealPathFromURI(vUri));
				mPlayer.prepare();
				recording_time = mPlayer.getDuration();
			} catch (NullPointerException e) {
				mPlayer.release();
				mPlayer = null;
				return 0;
			} catch (IllegalStateException ex) {
				mPlayer.release();
				mPlayer = null;
				return 1000;
			} catch (IOException e) {
				mPlayer.release();
				mPlayer = null;
				return 0;
			} catch (SecurityException e) {
				mPlayer.release();
				mPlayer = null;
				return 0;
			}
			mPlayer.release();
			mPlayer = null;
		}
		return recording_time;
	}

	/**
	 * Reads the "_data" column of the Uri's first row and makes it absolute through Utils. With no
	 * row, or no context or resolver, it falls back to the Uri's own path. A null Uri, or a query
	 * that throws SQLiteException, gives null.
	 */
	public String getRealPathFromURI(Uri contentURI) {
		Cursor cursor = null;
		String res = null;

		try {
			if (mActivity != null && mActivity.getContentResolver() != null && contentURI != null) {
				cursor = mActivity.getContentResolver().query(contentURI, null, null, null, null);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex("_data");
					res = cursor.getString(idx);
					res = Utils.getAbsolutePath(mActivity, res);
				} else {
					res = contentURI.getPath();
				}
			} else if (contentURI != null) {
				res = contentURI.getPath();
			}
		} catch (SQLiteException sqle) {
			Logger.e(TAG, "SQLiteException: " + sqle);
		} finally {
			// The cursor is closed on every path, including the SQLiteException path.
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Stops any recording and any current playback, then plays only if focus was granted. A paused
	 * player is neither stopped (isNowPlaying is false) nor replaced (mPlayer is not null), so it
	 * resumes from its position. After a stop, a new player is prepared from vInfo.
	 */
	public void playSound(VoiceInfo vInfo, final MediaPlayer.OnCompletionListener complete,
			final MediaPlayer.OnErrorListener error, SoundListener listner) {
		mSoundListener = listner;
		if (isNowRecording()) {
			stopRecording();
		}
		if (isNowPlaying()) {
			stopSoundPlay();
		}
		
		// requestAudioFocus returns true on refusal, so this branch is the granted case. The pause
		// broadcast asks a music service to go quiet first.
		if (!requestAudioFocus()) {
			Intent i = new Intent(MUSIC_SERVICE_COMMAND);
			i.putExtra(COMMAND, MUSIC_COMMAND_PAUSE);
			mActivity.getApplicationContext().sendBroadcast(i);
			mCurVoiceInfo = vInfo;
			if (mPlayer == null && vInfo != null) {
				// Stores the duration in the VoiceInfo, or 0 if preparation failed. In that case
				// mPlayer is null and the start below is skipped.
				vInfo.mTotalTime = preParePlayVoiceR(vInfo.mUri, complete, error);
			}
			if (mPlayer != null
					&& (mPlayerState == PLAYER_PREPARED || mPlayerState == PLAYER_PAUSED)) {
				mPlayer.start();
				mPlayerState = PLAYER_NOW_PLAYING;
				if (mSoundListener != null) {
					mSoundListener.onStartPlaying();
				}
			}
		}
	}

	/**
	 * isSeeking suppresses onPausePlaying, so a pause made while seeking does not reach the
	 * listener as a user pause.
	 */
	public void pauseSound(boolean isSeeking) throws IllegalStateException {
		if (mPlayer != null && mPlayerState == PLAYER_NOW_PLAYING) {
			mPlayer.pause();
			mPlayerState = PLAYER_PAUSED;
			if (mSoundListener != null && !isSeeking) {
				mSoundListener.onPausePlaying();
			}
		}
	}

	public abstract boolean startRecording(VoiceInfo voiceFile, RecordListener mListner);

	public abstract VoiceInfo stopRecording();

	public abstract void pauseRecording();

	public abstract void resumeRecording();

	public abstract boolean isRecording();

	public abstract boolean isNowRecording();

	public abstract long getCurRecordingTime();

	public abstract boolean isNowStopped();

	/**
	 * Intent action and the extra key and value broadcast before playback or recording to ask a
	 * music service to pause.
	 */
	public static final String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
	public static final String MUSIC_COMMAND_PAUSE = "pause";
	public static final String COMMAND = "command";

	/**
	 * Elapsed recording time in milliseconds, written by the subclass and returned by
	 * getCurRecordingTime.
	 */
	protected long recordTime = 0;

	public abstract boolean isRecordActive(Context context);

	/**
	 * The player starts as PLAYER_NOT_INITIALIZED. With a null context, focus requests, path
	 * lookups and recording checks take their no-context results.
	 */
	public VoiceRecorderBase(Context context) {
		mActivity = context;

		mPlayerState = PLAYER_NOT_INITIALIZED;
	}

	/**
	 * Seeks whatever mPlayerState is. Returns false only when there is no player.
	 */
	public boolean playerSeekTo(int pos) {
		if (mPlayer != null) {
			mPlayer.seekTo(pos);
			return true;
		}
		return false;
	}

	public static final String ENTERPRISEMANAGER = "android.sec.enterprise.EnterpriseDeviceManager";

	/** Returns true when audio focus was not granted. */
	public boolean requestAudioFocus() {
		boolean active = false;
		if (mActivity != null) {
			AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
			int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			active = (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		}
		return active;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:

			// On regain, playback resumes only if a transient loss paused it (playerWasPlaying) or
			// a call did (pauseDuringCall), and it is not already playing. A failed start is
			// logged and the state is left as it was.
			if ((mPlayer != null && mPlayerState == PLAYER_PAUSED && playerWasPlaying)
					|| (mPlayer != null && !isNowPlaying() && pauseDuringCall)) {
				try {
					mPlayer.start();
					playerWasPlaying = false;
					mPlayerState = PLAYER_NOW_PLAYING;
					if (mSoundListener != null) {
						mSoundListener.onStartPlaying();
					}
				} catch (IllegalStateException e) {
					Logger.e(TAG, "onAudioFocusChange Exception :" + e);
				}
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			// Cleared before pausing, so a later AUDIOFOCUS_GAIN will not restart playback after a
			// permanent loss.
			playerWasPlaying = false;
			this.processAudioFocusLoss();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// A transient loss stops the recording outright rather than pausing it. Playback is
			// paused and marked for resumption on the next gain.
			if (isRecording()) {
				this.stopRecording();
				mRecordListener.onForceStop();
			}
			if (mPlayer != null && mPlayer.isPlaying()) {
				pauseSound(false);
				playerWasPlaying = true;
			}

			break;

		// Ducking is handled like a transient loss. The volume is not lowered; playback is paused
		// for later resumption and the recording is stopped.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (mPlayer != null && mPlayer.isPlaying()) {
				pauseSound(false);
				playerWasPlaying = true;
			}
			if (isRecording()) {
				this.stopRecording();
				mRecordListener.onForceStop();
			}

			break;

		}
	}

	/**
	 * Maps call states onto recorder and player. Off-hook stops recording and pauses playback with
	 * a toast. Ringing pauses the recording (when one is active) and playback. Idle resumes
	 * playback that either of them paused.
	 */
	public void onCallStateChanged(int state) {

		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// stop recording and playing both
			if (isNowRecording()) {
				stopRecording();
				mRecordListener.onForceStop();
			}
			if (this.isNowPlaying()) {
				this.pauseSoundPlay();
				// Marked after pausing so that idle, or a focus gain, restarts this playback.
				pauseDuringCall = true;
				Toast.makeText(mActivity, R.string.unable_play, Toast.LENGTH_SHORT).show();
			}
			break;

		case TelephonyManager.CALL_STATE_IDLE: {
			// The flag is cleared before startSound, which resumes only from PLAYER_PAUSED. A
			// player that was stopped during the call therefore stays stopped.
			if (pauseDuringCall) {
				pauseDuringCall = false;
				startSound();
			}
		}
			break;
		default:
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// The recording is paused instead of stopped, and only when isRecordActive confirms
			// some recording is running. The listener then gets onPauseRecording.
			if (isNowRecording() && isRecordActive(mActivity)) {
				Toast.makeText(mActivity, R.string.voice_recording_paused, Toast.LENGTH_SHORT).show();
				pauseRecording();
				mRecordListener.onPauseRecording();
			}
			if (isNowPlaying()) {
				pauseDuringCall = true;
				pauseSoundPlay();
			}
			break;
		}

	}

	/** playing rec start/stop listener */
	public interface SoundListener {
		void onStopPlaying();

		void onStartPlaying();

		public void onPausePlaying();

		public void onFailPlaying();
	}

	/** voice recorder start/stop listener */
	public interface RecordListener {
		void onStartRecording(VoiceInfo vInfo);

		void onPauseRecording();

		void onStopRecording();

		public void onFailRecording();

		public void onForceStop();
	}

}
