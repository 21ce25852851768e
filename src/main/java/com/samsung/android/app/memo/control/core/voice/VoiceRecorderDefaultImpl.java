/*
 * Recorder built on the platform MediaRecorder, writing AMR narrow-band microphone audio to the
 * path resolved from the given Uri. startRecording takes audio focus, pauses other music, then
 * prepares and starts the recorder plus a TimeCounterTask that refreshes recordTime every 500 ms.
 * stopRecording stops both, stamps the VoiceInfo with start time and duration, and abandons focus.
 * A failed start goes through RecordStartFail, which releases the recorder and notifies the
 * listener; pause and resume leave the recording running.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.android.app.memo.control.core.sync.Logger;

import java.io.IOException;
import java.util.Date;

public class VoiceRecorderDefaultImpl extends VoiceRecorderBase {

	private TimeCounterTask mTimer;

	private static String TAG = "VoiceRecorderSecMediaImpl";

	private MediaRecorder mRecorder;

	/**
	 * VoiceInfo of the recording in progress. It is non-null only between a successful
	 * startRecording and the next stopRecording.
	 */
	private VoiceInfo mCurVoiceInfoDefault;

	public boolean isNowRecording() {
		return mNowRecording;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public long getCurRecordingTime() {
		return recordTime;
	}

	/**
	 * Each call builds a new instance. Instances share only the base class's static fields.
	 */
	public static VoiceRecorderDefaultImpl getInstance(Context context) {
		return new VoiceRecorderDefaultImpl(context);
	}

	private VoiceRecorderDefaultImpl(final Context context) {
		super(context);
	}

	/**
	 * The listener receives onStopRecording and then onFailRecording. Any exception while
	 * resetting or releasing is swallowed, and mRecorder is nulled regardless, so the next start
	 * builds a new recorder.
	 */
	public void RecordStartFail(RecordListener mListner)
	{
		if (mListner != null) {
			mListner.onStopRecording();
		}
		try {
			mRecorder.reset();
			mRecorder.release();
			if (mTimer != null)
				mTimer.cancel(true);
		} catch (Exception e) {
		} finally {
			mRecorder = null;
		}
		if (mListner != null) {
			mListner.onFailRecording();
		}
	}
	public boolean isNowStopped() {
		return false;
	}

	public boolean startRecording(VoiceInfo voiceFile, RecordListener mListner) {
		if (!mNowRecording) {

			// True means focus was refused. stopRecording is then a no-op because mNowRecording is
			// false, and the method ends by returning false.
			if (requestAudioFocus()) {
				this.stopRecording();
			}else{
				// Stopping media playback immediately if it is running
				Intent i = new Intent(VoiceRecorderBase.MUSIC_SERVICE_COMMAND);
				i.putExtra(VoiceRecorderBase.COMMAND, VoiceRecorderBase.MUSIC_COMMAND_PAUSE);
				
				mActivity.getApplicationContext().sendBroadcast(i);
				
				mRecorder = new MediaRecorder();

				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// MediaRecorder needs source, format, encoder and output file set in this order
				// before prepare().
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// The output path comes from getRealPathFromURI, so voiceFile and its Uri must be
				// non-null.
				mRecorder.setOutputFile(getRealPathFromURI(voiceFile.mUri));

				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {

						switch (what) {
						// A MEDIA_RECORDER_INFO_UNKNOWN event's extra value overwrites recordTime.
						// Other info events are ignored.
						case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
							recordTime = extra;
							break;
						default:
							break;
						}
					}
				});

				try {
					mRecorder.prepare();
				} catch (IllegalStateException e) {
					Logger.e(TAG, "startRecording", e);
					RecordStartFail(mListner);
					return false;
				} catch (IOException e) {
					Logger.e(TAG, "startRecording", e);
					RecordStartFail(mListner);
					return false;
				}

				try {
					// The start time and recordTime are reset just before start, so
					// stopRecording's duration and the timer both count from this point.
					mRecordStartTime = System.currentTimeMillis();
					recordTime = 0;
					mRecorder.start();
					mTimer = new TimeCounterTask();
					mTimer.execute();
				} catch (Exception e) {
					Logger.e(TAG, "startRecording", e);
					RecordStartFail(mListner);
					return false;
				}
				// State and listener are stored only after a successful start, so any failed start
				// leaves isNowRecording false.
				mNowRecording = true;
				mRecording = true;
				mCurVoiceInfoDefault = voiceFile;
				mRecordListener = mListner;
				if (mRecordListener != null) {
					mRecordListener.onStartRecording(mCurVoiceInfoDefault);
				}
				return true;
			}
		}
		return false;
	}

	public VoiceInfo stopRecording() {
		VoiceInfo tempVInfo = null;
		// Does nothing and returns null unless a started recording has not yet been stopped.
		if (mCurVoiceInfoDefault != null && mRecorder != null && mNowRecording) {
			try {
				// cancel(true) interrupts the sleep in doInBackground, which is the only way its
				// loop ends.
				if (mTimer != null)
					mTimer.cancel(true);
				// stop() throws RuntimeException when no valid audio was captured. The exception
				// is logged, and the remaining teardown still runs.
				mRecorder.stop();
			} catch (RuntimeException e) {
				Logger.e(TAG, "stopRecording", e);
			}
			// Duration is wall-clock time since the start. For example, a start at 10000 ms and a
			// stop at 13500 ms gives 3500.
			mCurVoiceInfoDefault.mTotalTime = System.currentTimeMillis() - mRecordStartTime;
			mNowRecording = false;
			mRecording = false;
			mCurVoiceInfoDefault.mRecordStartTime = mRecordStartTime;
			try {
				mRecorder.release();
			} catch (Exception e) {
				Logger.e(TAG, "stopRecording", e);
			} finally {
				mRecorder = null;
			}
			mPlayerState = PLAYER_NOT_INITIALIZED;
			if (mRecordListener != null) {
				mRecordListener.onStopRecording();
			}
			tempVInfo = mCurVoiceInfoDefault;
			mCurVoiceInfoDefault = null;
			abandonAudioFocus();
		}
		return tempVInfo;
	}

	@Override
	public void pauseRecording() {

	}

	@Override
	public void resumeRecording() {

	}

	/**
	 * Background loop that publishes the elapsed milliseconds every 500 ms. onProgressUpdate runs
	 * on the main thread and stores the value in recordTime. Its own startTime is taken when
	 * doInBackground begins, slightly after mRecordStartTime.
	 */
	private class TimeCounterTask extends AsyncTask<Void, Long, Void> {
		private long startTime;

		private long countTime() {
			Date mCurrentTime = new Date();
			long millis = mCurrentTime.getTime() - startTime;

			return millis;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Date mCurrentTime = new Date();
			startTime = mCurrentTime.getTime();
			while (true) {
				publishProgress(countTime());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			recordTime = values[0];
		}

	}

	/**
	 * Same flow as the base version, except an IllegalStateException yields 0 instead of 1000 and
	 * a SecurityException is not caught.
	 */
	@Override
	public long getVoiceRecordingTime(Uri vUri) {
		// To release other player
		long recording_time = 0;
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

				return 0;
			} catch (IOException e) {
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
	 * Reports any active recording configuration known to AudioManager. A null audio service
	 * counts as not recording.
	 */
	public boolean isRecordActive(Context context) {
		boolean bRecording = false;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null && !am.getActiveRecordingConfigurations().isEmpty()) {
			bRecording = true;
		}
		return bRecording;
	}

}
