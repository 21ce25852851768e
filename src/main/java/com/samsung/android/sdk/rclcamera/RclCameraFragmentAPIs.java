/*
 * Declares the package-private camera API that RclCameraFragment implements, forwarding each call
 * to its implementation object.
 */
package com.samsung.android.sdk.rclcamera;

import android.util.Size;

import java.util.List;

interface RclCameraFragmentAPIs {

    public int getCameraId();

    public List<Integer> getSupportedFacing();

    public List<Size> getSupportedPictureSizes(int cameraId);

    public List<Size> getSupportedVideoSizes(int cameraId);

    /**
     * RclCameraFragment throws IllegalStateException here once the fragment is added. If no
     * implementation exists yet, it stores the id and flags and applies them in onAttach. Flags
     * are ORed FEATURE_ bits, for example FEATURE_CAMERA | FEATURE_FLASH = 2 | 32 = 34.
     */
    public void initialize(int cameraId, int cameraFeatureFlags);

    public void forceSwitchCamera(int cameraId);

    public void notifyMultiWindowStateChanged(boolean isMultiWindow);

    public void requestEnableCapture(boolean enable);

    public void requestEnableSwitchButton(boolean enable);

    public void requestEnableRecord(boolean enable);

    public void requestStartPreview();

    public void requestStopPreview();

    public void requestStopRecording();

    public void setAudioBitrate(int bitrate);

    public void setAudioChannels(int numChannels);

    public void setAudioEncoder(int encoder);

    public void setAudioSamplingRate(int samplingRate);

    public void setMaxContainerSize(Size containerSize);

    public void setMaxVideoFileSize(long maxFileSizeBytes);

    /**
     * Like initialize, RclCameraFragment rejects this with IllegalStateException once the fragment
     * is added, so picture sizes must be set beforehand.
     */
    public void setPictureSize(int facing, int picWidth, int picHeight);

    public void setShutterBoxExtraMargin(int margin);

    public void setVideoBitrate(int bitrate);

    public void setVideoEncoder(int encoder);

    public void setVideoFrameRate(int frameRate);

    public void setVideoMaxDuration(int maxDuration);

    public void setMultiwindowState(boolean multiwindowState);

    public void setVideoOutputFormat(int outputFormat);

    public void setVideoSize(int facing, int videoWidth, int videoHeight);

}
