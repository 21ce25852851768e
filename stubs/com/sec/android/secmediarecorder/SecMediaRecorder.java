package com.sec.android.secmediarecorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for the media recorder of Samsung's framework: android.media.MediaRecorder, which
 * does the recording, plus a report of the recorded time. Once setDurationInterval is given,
 * the info listener hears INFO_RECORDING_TIME every interval while recording runs, its extra
 * being the time recorded so far in milliseconds, pauses left out. MediaRecorder's own info
 * reaches the same listener.
 */
public class SecMediaRecorder extends MediaRecorder {

    /** The "what" of the periodic time report. */
    public static final int INFO_RECORDING_TIME = 901;

    public interface OnInfoListener {
        void onInfo(SecMediaRecorder mr, int what, int extra);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnInfoListener mInfoListener;
    private int mIntervalMs;
    private long mRecordedMs;
    private long mResumedAt = -1;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            if (mInfoListener != null) {
                mInfoListener.onInfo(SecMediaRecorder.this, INFO_RECORDING_TIME, (int) recordedTime());
            }
            mHandler.postDelayed(this, mIntervalMs);
        }
    };

    public SecMediaRecorder() {
        super();
    }

    private long recordedTime() {
        return mRecordedMs + (mResumedAt >= 0 ? SystemClock.elapsedRealtime() - mResumedAt : 0);
    }

    private void reportFromNow(boolean on) {
        mHandler.removeCallbacks(mReport);
        if (on && mIntervalMs > 0) {
            mHandler.postDelayed(mReport, mIntervalMs);
        }
    }

    /** The period of the time report in milliseconds; 0 or less turns it off. */
    public void setDurationInterval(int intervalMs) {
        mIntervalMs = intervalMs;
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mInfoListener = listener;
        super.setOnInfoListener(listener == null ? null : new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                listener.onInfo(SecMediaRecorder.this, what, extra);
            }
        });
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        mRecordedMs = 0;
        mResumedAt = SystemClock.elapsedRealtime();
        reportFromNow(true);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        if (mResumedAt >= 0) {
            mRecordedMs += SystemClock.elapsedRealtime() - mResumedAt;
            mResumedAt = -1;
        }
        reportFromNow(false);
    }

    @Override
    public void resume() throws IllegalStateException {
        super.resume();
        mResumedAt = SystemClock.elapsedRealtime();
        reportFromNow(true);
    }

    @Override
    public void stop() throws IllegalStateException {
        reportFromNow(false);
        mResumedAt = -1;
        super.stop();
    }

    @Override
    public void reset() {
        reportFromNow(false);
        mResumedAt = -1;
        super.reset();
    }

    @Override
    public void release() {
        reportFromNow(false);
        mResumedAt = -1;
        super.release();
    }
}
