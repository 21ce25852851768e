/*
 * Records voice memos from the microphone through SecMediaRecorder into the file behind a
 * VoiceInfo's URI, as 3GPP with AAC at 128000 bps and 44100 Hz. startRecording builds and prepares
 * a new recorder on each call, pauseRecording and resumeRecording act on that recorder in place,
 * and stopRecording stops and releases it, stamps the VoiceInfo with start time and duration and
 * hands it back. The flags mNowRecording (a session exists) and mRecording (not paused), the
 * recorder and the current VoiceInfo are state shared by these calls, and the recorder's info
 * callback updates recordTime. When prepare or start fails, RecordStartFail tears the recorder
 * down and notifies the listener.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.app.memo.control.core.sync.Logger;
import com.sec.android.secmediarecorder.SecMediaRecorder;

import java.io.IOException;

public class VoiceRecorderSecMediaImpl extends VoiceRecorderBase
{
    private static String TAG = "VoiceRecorderSecMediaImpl";

    /**
     * Null until startRecording creates it, and set back to null after every release, so
     * resumeRecording and stopRecording see that no session exists.
     */
    private SecMediaRecorder mRecorder;

    private VoiceRecorderSecMediaImpl(Context context)
    {
        super(context);
    }

    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static VoiceRecorderSecMediaImpl getInstance(Context context)
    {
        return new VoiceRecorderSecMediaImpl(context);
    }

    @Override
    public boolean isNowRecording()
    {
        return mNowRecording;
    }

    @Override
    public boolean isRecording()
    {
        return mRecording;
    }

    @Override
    public long getCurRecordingTime()
    {
        // This is the last value pushed by the recorder's info callback, reset to 0 at start, not
        // a value computed from the clock.
        return recordTime;
    }

    /**
     * Cleanup after a failed prepare or start: onStopRecording fires first, then the recorder is
     * reset and released, then onFailRecording fires last. Errors during reset or release are only
     * logged, and the finally block drops the reference in every case so the next start builds a
     * new recorder. The recording flags need no reset because they are set only after a successful
     * start.
     */
    public void RecordStartFail(RecordListener mListner)
    {
        if (mListner != null)
        {
            mListner.onStopRecording();
        }

        try
        {
            mRecorder.reset();
            mRecorder.release();
        }
        catch (Exception e)
        {
            Logger.e(TAG, "VoiceRecorderProxy", e);
        }
        finally
        {
            mRecorder = null;
        }

        if (mListner != null)
        {
            mListner.onFailRecording();
        }
    }

    @Override
    public boolean isNowStopped()
    {
        return false;
    }

    @Override
    public boolean startRecording(VoiceInfo voiceFile, RecordListener mListner)
    {
        boolean started = false;
        // Returns false without doing anything if a session already exists or there is no target
        // file.
        if (mNowRecording == false && voiceFile != null)
        {
            // A true result from requestAudioFocus leads to stopRecording and a false return; only
            // a false result goes on to set up the recorder.
            if (requestAudioFocus())
            {
                stopRecording();
            }
            else
            {
                // Broadcasts a pause command on the music-service action so players that listen
                // for it stop before the microphone opens.
                Intent intent = new Intent("com.android.music.musicservicecommand");
                intent.putExtra("command", "pause");
                mActivity.getApplicationContext().sendBroadcast(intent);

                mRecorder = new SecMediaRecorder();
                mRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                // The output path is resolved from the VoiceInfo URI and must be set before
                // prepare.
                mRecorder.setOutputFile(getRealPathFromURI(voiceFile.mUri));
                mRecorder.setDurationInterval(200);
                mRecorder.setAudioEncodingBitRate(128000);
                mRecorder.setAudioSamplingRate(44100);
                // Only info code 901 is handled: its extra value becomes recordTime, which
                // getCurRecordingTime returns.
                mRecorder.setOnInfoListener(new SecMediaRecorder.OnInfoListener()
                {

                    public void onInfo(SecMediaRecorder mr, int what, int extra)
                    {
                        switch (what)
                        {
                            case 901:
                                recordTime = extra;
                                break;
                        }

                    }
                });

                // Both prepare failures take the same path: log, tear down through
                // RecordStartFail, return false.
                try
                {
                    mRecorder.prepare();
                }
                catch (IllegalStateException e)
                {
                    Logger.e(TAG, "StartRecording exception", e);
                    RecordStartFail(mListner);

                    return started;
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "StartRecording exception", e);
                    RecordStartFail(mListner);

                    return started;
                }
                try
                {
                    // Start time is taken just before start, so the duration in stopRecording
                    // counts from here; e.g. a start at 1000 ms and a stop at 6000 ms gives
                    // mTotalTime 5000.
                    mRecordStartTime = System.currentTimeMillis();
                    recordTime = 0;
                    mRecorder.start();
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "StartRecording exception", e);
                    RecordStartFail(mListner);

                    return started;
                }
                // State is committed only after start succeeds, so every failure path above leaves
                // the object not recording.
                mNowRecording = true;
                mRecording = true;
                mCurVoiceInfo = voiceFile;
                mRecordListener = mListner;
                if (mRecordListener != null)
                {
                    mRecordListener.onStartRecording(mCurVoiceInfo);
                }
                started = true;
            }
        }
        return started;
    }

    @Override
    public boolean isRecordActive(Context context)
    {
        return false;
    }

    @Override
    public void pauseRecording()
    {
        // If mRecorder is null or refuses to pause, the exception is logged and mRecording keeps
        // its value.
        try
        {
            mRecorder.pause();
            mRecording = false;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "pauseRecording exception", e);
        }
    }

    @Override
    public void resumeRecording()
    {
        if (mRecorder != null)
        {
            try
            {
                // Same focus rule as startRecording: a true result ends the session through
                // stopRecording instead of resuming.
                if (requestAudioFocus())
                {
                    stopRecording();
                }
                else
                {
                    mRecorder.resume();
                    mRecording = true;
                }
            }
            catch (Exception e)
            {
                Logger.e(TAG, "resumeRecording exception", e);
            }
        }
    }

    @Override
    public VoiceInfo stopRecording()
    {
        // This local shadows the field and stays null, so null is returned when no session is
        // active.
        VoiceInfo mCurVoiceInfo = null;
        if (this.mCurVoiceInfo != null && mRecorder != null && mNowRecording)
        {
            try
            {
                // A RuntimeException from stop is logged and the teardown below still runs.
                mRecorder.stop();
            }
            catch (RuntimeException e)
            {
                Logger.e(TAG, "stopRecording exception", e);
            }

            // Duration is wall-clock time since start, so time spent paused is included.
            this.mCurVoiceInfo.mTotalTime = System.currentTimeMillis() - mRecordStartTime;
            mNowRecording = false;
            mRecording = false;
            this.mCurVoiceInfo.mRecordStartTime = mRecordStartTime;

            try
            {
                mRecorder.release();
            }
            catch (Exception e)
            {
                Logger.e(TAG, "stopRecording exception", e);
            }
            finally
            {
                mRecorder = null;
            }
            mPlayerState = -1;
            if (mRecordListener != null)
            {
                mRecordListener.onStopRecording();
            }

            // The VoiceInfo moves from the field to the return value and the field is cleared, so
            // a second stopRecording call returns null.
            mCurVoiceInfo = this.mCurVoiceInfo;
            this.mCurVoiceInfo = null;
            abandonAudioFocus();
        }
        return mCurVoiceInfo;
    }
}
