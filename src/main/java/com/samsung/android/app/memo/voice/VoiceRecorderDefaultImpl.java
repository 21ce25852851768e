/*
 * Records a voice memo to the file behind a VoiceInfo's Uri using the platform MediaRecorder, with
 * an AsyncTask that times the take. startRecording sets up and starts the recorder and timer;
 * stopRecording cancels the timer, stops and releases the recorder, stamps start time and duration
 * onto the VoiceInfo and returns it. Any setup or start failure goes through RecordStartFail,
 * which tears the recorder down and tells the listener. The recorder, the VoiceInfo being recorded
 * and the recording flags are shared state, and a take must stop before another can start.
 */
package com.samsung.android.app.memo.voice;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.android.app.memo.util.Logger;

import java.io.IOException;
import java.util.Date;

public class VoiceRecorderDefaultImpl extends VoiceRecorderBase {
    private static String TAG = "VoiceRecorderSecMediaImpl";
    private MediaRecorder   mRecorder;
    private VoiceInfo       mCurVoiceInfoDefault;
    private long mRecordStartTime;
    /**
     * Elapsed milliseconds of the current take. Both the timer task and the recorder's info
     * listener write it, and each start resets it to 0.
     */
    private long recordTime = 0;
    private boolean         mRecording;
    /**
     * Set and cleared together with mRecording here, because pause and resume do nothing in this
     * class.
     */
    private boolean         mNowRecording;
    /**
     * Created anew for each take and cancelled on stop or failed start.
     */
    private TimeCounterTask mTimer;

    private VoiceRecorderDefaultImpl(Context context) {
        super(context);
    }

    public static VoiceRecorderDefaultImpl getInstance(Context context) {
        return new VoiceRecorderDefaultImpl(context);
    }

    @Override
    public boolean isNowRecording() {
        return mNowRecording;
    }

    @Override
    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public long getCurRecordingTime() {
        return recordTime;
    }

    @Override
    public boolean isNowStopped() {
        return false;
    }
    /**
     * A no-op, so a take here runs until stopRecording.
     */
    @Override
    public void pauseRecording() {
        return ;
    }
    @Override
    public void resumeRecording() {
        return ;
    }
    @Override
    public boolean isRecordActive(Context context) {
        return false;
    }

    // Publishes the elapsed recording time every half second
    private class TimeCounterTask extends AsyncTask<Void, Long, Void> {
        /**
         * Milliseconds since doInBackground stored startTime.
         */
        private long countTime () {
            return new Date().getTime() - startTime;
        }
        private long startTime;
        /**
         * Publishes the elapsed time every 500 ms, for example about 0, 500 and 1000 over the
         * first second. The loop only ends when cancel(true) interrupts the sleep.
         */
        @Override
        protected Void doInBackground(Void... params) {
            startTime = new Date().getTime();
            while(true) {
                publishProgress(countTime());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
        /**
         * Runs on the main thread, so recordTime is written there rather than from the background
         * loop.
         */
        @Override
        protected void onProgressUpdate(Long ... values){
            super.onProgressUpdate(values);

            long timeLeft = values[0].longValue();
            recordTime = timeLeft;
        }
    }

    /**
     * Undoes a half-finished start: it reports a stop, frees the recorder and cancels the timer,
     * then reports the failure. Errors during teardown are ignored.
     */
    public void RecordStartFail(RecordListener mListner) {
        if(mListner != null) {
            mListner.onStopRecording();
        }
        try {
            mRecorder.reset();
            mRecorder.release();
            if(mTimer != null){
                mTimer.cancel(true);
            }
        } catch (Exception e) {
        } finally {
            // Nulling the field makes the guard in stopRecording skip this recorder afterwards.
            mRecorder = null;
        }
        if(mListner != null) {
            mListner.onFailRecording();
        }
    }

    /**
     * Returns true only when the recorder actually started. It returns false at once while a take
     * is running.
     */
    @Override
    public boolean startRecording(VoiceInfo voiceFile, RecordListener mListner) {
        boolean isRecordStarted = false;
        if (!mNowRecording) {
            // When requestAudioFocus returns true, this call stops any current take and returns
            // false without starting a new one.
            if (requestAudioFocus()) {
                stopRecording();
            }
            else {
                // Ask the music player to pause before recording
                Intent i = new Intent("com.android.music.musicservicecommand");
                i.putExtra("command", "pause");
                mActivity.getApplicationContext().sendBroadcast(i);

                // MediaRecorder needs source, then format, then encoder, then output file, in this
                // order before prepare.
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                String curVoiceFileName = getRealPathFromURI(voiceFile.mUri);

                mRecorder.setOutputFile(curVoiceFileName);
                // For info code 1, the extra value is taken as the elapsed time.
                mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        switch (what) {
                            case  1:
                                recordTime = (long)extra;
                                break;
                            default :
                                break;
                        }
                    }
                });
                // A failed prepare or start cleans up through RecordStartFail and returns false,
                // leaving the flags unset.
                try {
                    mRecorder.prepare();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "startRecording", e);
                    RecordStartFail(mListner);
                    return isRecordStarted;
                } catch (IOException e) {
                    Logger.e(TAG, "startRecording", e);
                    RecordStartFail(mListner);
                    return isRecordStarted;
                }

                try {
                    // The wall-clock start is kept for the duration computed in stopRecording.
                    mRecordStartTime = System.currentTimeMillis();
                    recordTime = 0;
                    mRecorder.start();
                    mTimer = new TimeCounterTask();
                    mTimer.execute();
                } catch (Exception e) {
                    Logger.e(TAG, "startRecording", e);
                    RecordStartFail(mListner);
                    return isRecordStarted;
                }

                // The flags, VoiceInfo and listener are stored only after start succeeded.
                mNowRecording = true;
                mRecording = true;
                mCurVoiceInfoDefault = voiceFile;
                mRecordListener = mListner;

                if(mRecordListener != null) {
                    mRecordListener.onStartRecording(mCurVoiceInfoDefault);
                }
                isRecordStarted = true;
            }
        }
        return isRecordStarted;
    }

    /**
     * Returns the finished VoiceInfo, or null when no take is active. A second call returns null
     * because the VoiceInfo is cleared.
     */
    @Override
    public VoiceInfo stopRecording() {
        VoiceInfo voiceFileTmp = null;
        if (mCurVoiceInfoDefault != null && mRecorder != null && mNowRecording) {
            if(mTimer != null){
                mTimer.cancel(true);
            }
            try {
                // stop can throw, for example on a very short take. The error is only logged, so
                // release and the listener callback still run.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Logger.e(TAG, "stopRecording", e);
            }

            // Wall-clock length in ms: a start at 10,000 and a stop at 13,500 give 3,500.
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
            // The player state is reset to -1 after each take.
            mPlayerState = -1;

            if(mRecordListener != null) {
                mRecordListener.onStopRecording();
            }

            voiceFileTmp = mCurVoiceInfoDefault;
            mCurVoiceInfoDefault = null;

            abandonAudioFocus();
        }

        return voiceFileTmp;
    }

    /**
     * Reads the file's duration in milliseconds with a fresh MediaPlayer, releasing any earlier
     * one first. It returns 0 if the file can't be opened or prepared.
     */
    @Override
    public long getVoiceRecordingTime(Uri vUri) {
        int recording_time = 0;
        if(mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        if(mPlayer != null) {
            try {
                mPlayer.setDataSource(getRealPathFromURI(vUri));
                mPlayer.prepare();
                recording_time = mPlayer.getDuration();
            } catch (IOException | IllegalStateException | NullPointerException e) {
                recording_time = 0;
            }
            // The player is released and nulled each time, so nothing stays open between calls.
            mPlayer.release();
            mPlayer = null;
        }
        return (long)recording_time;
    }
}
