/*
 * Records a voice memo through SecMediaRecorder, with pause and resume support and an enterprise
 * microphone policy check before each start. startRecording checks the policy, configures and
 * starts the recorder, then stores the VoiceInfo and listener in base-class fields. stopRecording
 * stops and releases the recorder, stamps duration and start time onto that VoiceInfo and returns
 * it. The recorder reports elapsed time through its info listener, so this class needs no timer
 * task. Failed starts go through RecordStartFail.
 */
package com.samsung.android.app.memo.voice;

import android.content.Context;
import android.content.Intent;
import android.sec.enterprise.EnterpriseDeviceManager;
import android.widget.Toast;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.util.Logger;
import com.sec.android.secmediarecorder.SecMediaRecorder;

import java.io.IOException;

public class VoiceRecorderSecMediaImpl extends VoiceRecorderBase {

    private static String TAG = "VoiceRecorderSecMediaImpl";
    private SecMediaRecorder    mRecorder;
    private long mRecordStartTime;
    /**
     * Milliseconds of the current take, updated only from info code 901 and reset to 0 at each
     * start.
     */
    private long recordTime = 0;
    private boolean             mRecording;
    /**
     * Stays true while paused. Only mRecording goes false on pause, so isNowRecording still
     * reports an open take.
     */
    private boolean             mNowRecording;

    private VoiceRecorderSecMediaImpl(Context context) {
        super(context);
    }

    public static VoiceRecorderSecMediaImpl getInstance(Context context) {
        return new VoiceRecorderSecMediaImpl(context);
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

    @Override
    public boolean isRecordActive(Context context) {
        return false;
    }

    /**
     * Reports a stop, resets and releases the recorder, then reports the failure. Teardown errors
     * are logged, and the recorder is nulled either way.
     */
    public void RecordStartFail(RecordListener mListner) {
        if(mListner != null) {
            mListner.onStopRecording();
        }
        try {
            mRecorder.reset();
            mRecorder.release();
        } catch (Exception e) {
            Logger.e(TAG, "VoiceRecorderProxy", e);
        } finally {
            mRecorder = null;
        }
        if(mListner != null) {
            mListner.onFailRecording();
        }
    }

    /**
     * With no recorder, the call lands in the catch and is only logged, so mRecording is left
     * unchanged.
     */
    @Override
    public void pauseRecording() {
        try {
            mRecorder.pause();
            mRecording = false;
        } catch (Exception e) {
            Logger.e(TAG, "pauseRecording exception", e);
        }
    }

    /**
     * Only sets mRecording when the recorder accepted the resume.
     */
    @Override
    public void resumeRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.resume();
                mRecording = true;
            } catch (Exception e) {
                Logger.e(TAG, "resumeRecording exception", e);
            }
        }
    }

    /**
     * Returns true only when recording began. A null VoiceInfo, an active take or a disabled
     * microphone gives false.
     */
    @Override
    public boolean startRecording(VoiceInfo voiceFile, RecordListener mListner) {
        boolean isRecordStarted = false;
        if (!mNowRecording) {
            if (voiceFile != null) {
                // The microphone counts as enabled when the policy lookup throws.
                boolean isMicEnabled = true;
                try {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance();
                    isMicEnabled = edm.getRestrictionPolicy().isMicrophoneEnabled(true);
                } catch (Exception e) {
                    Logger.e(TAG, "VoiceRecorderProxy", e);
                }
                if (!isMicEnabled) {
                    // The toast is built once and reused for later refusals.
                    if (mToastMicrophoneIsDisabled == null) {
                        mToastMicrophoneIsDisabled = Toast.makeText(mActivity, R.string.voiceerror_microphone, Toast.LENGTH_SHORT);
                    }
                    mToastMicrophoneIsDisabled.show();
                } else {
                    // When requestAudioFocus returns true, this call stops any current take and
                    // returns false instead of starting.
                    if(requestAudioFocus()) {
                        stopRecording();
                    }
                    else {
                        // Ask the music player to pause before recording
                        Intent i = new Intent("com.android.music.musicservicecommand");
                        i.putExtra("command", "pause");
                        mActivity.getApplicationContext().sendBroadcast(i);

                        // Configured in source, format, encoder, output file order, with a 128
                        // kbps bit rate and 44.1 kHz sampling, before prepare.
                        mRecorder = new SecMediaRecorder();
                        mRecorder.setAudioSource(1);
                        mRecorder.setOutputFormat(1);
                        mRecorder.setAudioEncoder(3);
                        mRecorder.setOutputFile(getRealPathFromURI(voiceFile.mUri));
                        mRecorder.setDurationInterval(200);
                        mRecorder.setAudioEncodingBitRate(128000);
                        mRecorder.setAudioSamplingRate(44100);
                        // Code 901 carries the elapsed time in extra. Code 900 and all other codes
                        // are ignored.
                        mRecorder.setOnInfoListener(new SecMediaRecorder.OnInfoListener() {

                            @Override
                            public void onInfo(SecMediaRecorder mr, int what, int extra) {
                                switch (what) {
                                    case  900:
                                        break;
                                    case 901:
                                        recordTime = (long)extra;
                                        break;
                                    default :
                                        break;
                                }
                            }
                        });

                        // Any prepare failure cleans up and returns false before any state is
                        // recorded.
                        try {
                            mRecorder.prepare();
                        } catch (IllegalStateException e) {
                            Logger.e(TAG, "StartRecording exception", e);
                            RecordStartFail(mListner);
                            return isRecordStarted;
                        } catch (IOException e) {
                            Logger.e(TAG, "StartRecording exception", e);
                            RecordStartFail(mListner);
                            return isRecordStarted;
                        }

                        try {
                            // The start time is taken just before start so stopRecording can
                            // compute the duration.
                            mRecordStartTime = System.currentTimeMillis();
                            recordTime = 0;
                            mRecorder.start();
                        } catch (Exception e) {
                            Logger.e(TAG, "StartRecording exception", e);
                            RecordStartFail(mListner);
                            return isRecordStarted;
                        }

                        // The state is stored only once start has succeeded.
                        mNowRecording = true;
                        mRecording = true;
                        mCurVoiceInfo = voiceFile;
                        mRecordListener = mListner;

                        if(mRecordListener != null) {
                            mRecordListener.onStartRecording(mCurVoiceInfo);
                        }
                        isRecordStarted = true;
                    }
                }
            }
        }
        return isRecordStarted;
    }

    /**
     * Returns the finished VoiceInfo once and null afterwards, because mCurVoiceInfo is cleared.
     */
    @Override
    public VoiceInfo stopRecording() {
        VoiceInfo voiceInfoTmp = null;
        if (mCurVoiceInfo != null && mRecorder != null && mNowRecording) {
            try {
                // A failing stop is only logged, so release, the reset flags and the callback
                // still happen.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Logger.e(TAG, "stopRecording exception", e);
            }

            // A start at 5,000 and a stop at 9,200 give 4,200 ms, including any time spent paused.
            mCurVoiceInfo.mTotalTime = System.currentTimeMillis() - mRecordStartTime;

            mNowRecording = false;
            mRecording = false;
            mCurVoiceInfo.mRecordStartTime = mRecordStartTime;
            try {
                mRecorder.release();
            } catch (Exception e) {
                Logger.e(TAG, "stopRecording exception", e);
            } finally {
                mRecorder = null;
            }
            mPlayerState = -1;

            if(mRecordListener != null)
                mRecordListener.onStopRecording();

            // Handed back to the caller, and the field is cleared so the next take starts clean.
            voiceInfoTmp = mCurVoiceInfo;
            mCurVoiceInfo = null;

            abandonAudioFocus();
        }
        return voiceInfoTmp;
    }
}
