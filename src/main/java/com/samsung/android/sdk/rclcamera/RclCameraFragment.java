package com.samsung.android.sdk.rclcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.sdk.rcl.RclExpansionFragment;

import java.util.List;

/**
 * <p>The fragment of RclCamera library that enables a user to use camera.</p>
 * <p> RclCameraFragment is a generic fragment for camera recording. 
 * Because it is expansion fragment of RCL, getExpansionView() must be called after lifecycle of Fragment.</p>
 * @see #getExpansionView()
 * @see android.app.Fragment
 */
public class RclCameraFragment extends RclExpansionFragment implements RclCameraFragmentAPIs {
    /**
     * Rear camera type.
     * @see #initialize(int, int)
     */
    public static final int CAMERA_REAR = 0;
    /**
     * Front camera type.
     * @see #initialize(int, int)
     */
    public static final int CAMERA_FRONT = 1;

    /**
     * enable camera record mode. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)}
     * @see #initialize(int, int)
     */
    public static final int FEATURE_CAMERA = 1 << 1;

    /**
     * enable camcorder record mode. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)}
     * @see #initialize(int, int)
     */
    public static final int FEATURE_CAMCORDER = 1 << 2;

    /**
     * enable switch button. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)}
     * @see #initialize(int, int)
     */
    public static final int FEATURE_SWITCH_CAMERA = 1 << 3;

    /**
     * enable gallery button. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)} 
     * @see #initialize(int, int)
     */
    public static final int FEATURE_GALLERY = 1 << 4;

    /**
     * enable flash button. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)}
     * @see #initialize(int, int)
     */
    public static final int FEATURE_FLASH = 1 << 5;

    /**
     * multiple capture mode. <br>
     * The preview of acquired images is shown at multiple capture mode. <br>
     * This should be used at camera mode. <br>
     * use only {@link RclCameraFragmentImpl#initialize(int, int)}
     * @see #initialize(int, int)
     */
    public static final int FEATURE_MULTIPLE_CAPTURE = 1 << 6;

    /**
     * A feature flag to enable beautify button.<br>
     * 
     * @see #initialize(int, int)
     */
    public static final int FEATURE_FRONT_BEAUTY = 1 << 7;

    /*
     * recording configuration-related constants
     */
    /**
     * Mpeg4 container type - See {@link #setVideoOutputFormat(int)}
     * <p>
     * Just use constant value (0,1,2)
     * @see #setVideoOutputFormat(int)
     */
    public static final int VIDEO_OUTPUT_FORMAT_MPEG_4 = 2;

    /**
     * 3gp container type - See {@link #setVideoOutputFormat(int)}
     * <p>
     * Just use constant value (0,1,2)
     * @see #setVideoOutputFormat(int)
     */
    public static final int VIDEO_OUTPUT_FORMAT_THREE_GPP = 1;

    /**
     * H.263 video encoding type - see: {@link #setVideoEncoder(int)}.
     * <p>
     * Just use constant value (0,1,2)
     * @see #setVideoEncoder(int)
     */
    public static final int VIDEO_ENCODER_H263 = 1;

    /**
     * H.264 video encoding type - see: {@link #setVideoEncoder(int)}.
     * <p>
     * Just use constant value (0,1,2)
     * @see #setVideoEncoder(int)
     */
    public static final int VIDEO_ENCODER_H264 = 2;

    /**
     * AMR narrow band audio encoding type - see: {@link #setAudioEncoder(int)}
     * <p>
     * Just use constant value (0,1,2,3,4,5,6,7)
     * @see #setAudioEncoder(int)
     */
    public static final int AUDIO_ENCODER_AMR_NB = 1;

    /**
     * AAC  audio encoding type - see: {@link #setAudioEncoder(int)}
     * <p>
     * Just use constant value (0,1,2,3,4,5,6,7)
     * @see #setAudioEncoder(int)
     */
    public static final int AUDIO_ENCODER_AAC = 3;

    /**
     * A constant that indicates there is an error on opening Camera
     * Hardware.
     */
    public static final int ERROR_OPEN_FAILED = 0;

    /**
     *  A  constant that indicates there is an error on starting preview
     */
    public static final int ERROR_START_PREVIEW = 1;

    /**
     *  A constant that indicates there is an error occurred while recording
     */
    public static final int ERROR_RECORD_FAILED = 2;

    /**
     * An error by media daemon crash, server inaccessible, unknown error.
     */
    public static final int ERROR_MEDIA_SERVICE_DIED = 3;

    /**
     *  A  constant that an unknow error has occurred
     */
    public static final int ERROR_UNKNOWN = 4;

    /**
     *  A constant that indicates there is an error occurred when
     *  use security framework.
     */
    public static final int ERROR_SECURITY_FAILED = 5;

    /**
     *  A  constant that indicates there is an error on starting 
     *  preview during vt call
     */
    public static final int ERROR_OPEN_FAILED_VT_CALL = 6;

    /**
     *  A constant that indicates there is an error on starting 
     *  preview during Emergency Calling
     */
    public static final int ERROR_CAMERA_PRIORITY = 7;

    /**
     * <p>Describes rcl-camera APIs version
     */
    public static final String VERSION = "1.0.99";

    /**
     * Camera callback interface which is called by RclCamera.
     * @see  #initialize(int, int)
     */
    public interface OnCameraListener {
        /**
         * This method will be called when camera is initialized, so apps can use Camera safely.
         * @param fragment The RclCameraFragment object corresponding to this event
         */
        void onCameraOpened(RclCameraFragment fragment);

        /**
         * If onCaptureAvailable returns true, apps can take picture.
         * Otherwise, it cannot.
         */
        boolean onCaptureAvailable();

        /**
         * If onRecordAvailable returns true, apps can record video.
         * Otherwise, it cannot.
         */
        boolean onRecordAvailable();

        /**
         * This method will be called when the shutter button is clicked.
         * @param fragment The RclCameraFragment object corresponding to this event
         */
        void onShutterButtonClicked(RclCameraFragment fragment);

        /**
         * This method will be called when recording button is clicked.
         * @param fragment The RclCameraFragment object corresponding to this event
         */
        void onRecordButtonClicked(RclCameraFragment fragment);

        /**
         * This method will be called when the Gallery button is clicked.
         * @param fragment The RclCameraFragment object corresponding to this event
         */
        void onGalleryButtonClicked(RclCameraFragment fragment);

        /**
         * This method will be called when switch button is clicked.
         * @param fragment The RclCameraFragment object corresponding to this event
         */
        void onSwitchButtonClicked(RclCameraFragment fragment);

        /**
         * This method will be called when recording is started.
         * <p>
         * This method means that video recording has been started.
         */
        void onRecordingStarted(RclCameraFragment fragment);

        /**
         * This method will be called when recording is finished.
         * <p>
         * This method means that video recording has been finished.
         */
        void onRecordingFinished(RclCameraFragment fragment);

        /**
         * This method will be called when a picture is taken.
         * The callback function is invoked after an image is captured.
         * The URI of the image taken is passed to the 2nd argument.
         * An App can handle this URI to execute relevant actions.
         */
        void onPictureTaken(RclCameraFragment fragment, Uri uri);

        /**
         * This method will be called when a video is taken.
         * The URI of the video is passed to the 2nd argument.
         */
        void onVideoTaken(RclCameraFragment fragment, Uri uri);

        /**
         * This method will be called when an error occurs in camera operation
         * such as "open camera", "start preview", "record video" or media server crash.
         * @param fragment The RclCameraFragment object corresponding to this event
         * @param error Specifies the error type: <code>ERROR_OPEN_FAILED</code>,
         * <code>ERROR_START_PREVIEW</code>, <code>ERROR_RECORD_FAILED</code>,
         * <code>ERROR_MEDIA_SERVICE_DIED</code>, <code>ERROR_UNKNOWN</code>.
         */
        void onError(RclCameraFragment fragment, int error);
    }

    /**
     * The tag carries the library version, e.g. "RCL/1.0.99/RclCameraFragment", so every log line
     * shows which version produced it.
     */
    private static final String TAG = "RCL/" + VERSION + "/" + RclCameraFragment.class.getSimpleName();

    /**
     * Stays null until the Context constructor or onAttach builds it. Every API and lifecycle
     * method below except initialize dereferences it without a check, so calling any of them on a
     * fragment made with the no-argument constructor before it is attached throws NullPointerException.
     */
    private RclCameraFragmentImpl IMPL = null;

    private boolean mPendingInitialize = false;
    private int mPendingCameraId;
    private int mPendingFeatureFlags;

    /**
     * Create RclCameraFragment without context; the implementation is created in {@link #onAttach(Activity)}.
     */
    public RclCameraFragment() {
        // This constructor does not check for the camera libraries and leaves IMPL null; onAttach
        // builds IMPL from the activity.
        Log.e(TAG, "RclCameraFragment " + VERSION);
        // Logs the method name found at a fixed stack depth; moving this line into a helper method
        // shifts which frame is reported.
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
    }

    /**
     * Create RclCameraFragment with context
     * <p>
     *  
     * @param context The Context the RclCameraFragment is running in
     * @throws UnsupportedOperationException if the required camera libraries do not exist.
     * @throws IllegalArgumentException if the <code>context</code> is null.
     */
    @SuppressLint("ValidFragment")
    public RclCameraFragment(Context context) {
        Log.e(TAG, "RclCameraFragment " + VERSION);
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // The library check runs before the null check, so on a device without these classes a
        // null context still yields UnsupportedOperationException rather than
        // IllegalArgumentException. Class.forName also initializes each class it finds.
        try {
            Class.forName("com.sec.android.seccamera.SecCamera");
            Class.forName("com.sec.android.secmediarecorder.SecMediaRecorder");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Required library does not exist.");
            throw new UnsupportedOperationException("Required library does not exist.");
        }
        
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Built here so the getters and setters work before the fragment is attached; onAttach
        // then keeps this instance instead of making a new one.
        IMPL = new RclCameraFragmentImpl(context, this, getExpansionHelper());
    }

    /**
     * Like all the API methods below, this forwards to IMPL unchanged and adds no checks of its
     * own.
     */
    @Override
    public int getCameraId() {
        return IMPL.getCameraId();
    }

    @Override
    public List<Integer> getSupportedFacing() {
        return IMPL.getSupportedFacing();
    }

    @Override
    public List<Size> getSupportedPictureSizes(int facing) {
        return IMPL.getSupportedPictureSizes(facing);
    }

    @Override
    public List<Size> getSupportedVideoSizes(int facing) {
        return IMPL.getSupportedVideoSizes(facing);
    }
    
    /**
     * Initialize RclCamera.
     * <p>
     * It must be called before the fragment is added.
     * 
     * @param cameraId The facing of the camera.
     * <ul>
     * <li>{@link #CAMERA_FRONT}</li>
     * <li>{@link #CAMERA_REAR}</li>
     * </ul>
     * @param cameraFeatureFlags Hierarchical flag:
     * <ul>
     * <li><code>FEATURE_CAMERA</code> Camera mode</li>
     * <li><code>FEATURE_CAMCORDER</code> Enable video recording</li>
     * <li><code>FEATURE_SWITCH_CAMERA</code> Enable switch button</li>
     * <li><code>FEATURE_GALLERY</code> Enable gallery button</li>
     * <li><code>FEATURE_FLASH</code> Enable flash button</li>
     * <li><code>FEATURE_MULTIPLE_CAPTURE</code> Enable multiple capture mode</li>
     * <li><code>FEATURE_FRONT_BEAUTY</code> Enable beautify button</li>
     * </ul>  
     * @throws IllegalStateException if this fragment is already attached to a Activity. 
     */
    @Override
    public void initialize(int cameraId, int cameraFeatureFlags) {
        // After the fragment is added this throws and IMPL is not touched, so the camera id and
        // feature flags are fixed from then on.
        if (isAdded()) {
            throw new IllegalStateException("Fragment is already added.");
        }
        // Flags are single bits combined with bitwise OR, e.g. FEATURE_CAMERA | FEATURE_FLASH = 2
        // | 32 = 34. Bit 0 (value 1) belongs to no feature.
        if (IMPL == null) {
            mPendingCameraId = cameraId;
            mPendingFeatureFlags = cameraFeatureFlags;
            mPendingInitialize = true;
            return;
        }
        IMPL.initialize(cameraId, cameraFeatureFlags);
    }

    /**
     * Switch facing of preview with a camera id.
     * <p>
     * Changing between front and rear camera with a camera id during a preview.
     * @param cameraId The facing of the camera.
     * <ul>
     * <li>{@link #CAMERA_FRONT}</li>
     * <li>{@link #CAMERA_REAR}</li>
     * </ul> 
     */
    @Override
    public void forceSwitchCamera(int cameraId) {
        // No isAdded guard here, unlike initialize, so this may be called after the fragment is
        // added.
        IMPL.forceSwitchCamera(cameraId);
    }

    @Override
    public void notifyMultiWindowStateChanged(boolean isMultiWindow) {
        IMPL.notifyMultiWindowStateChanged(isMultiWindow);
    }

    /**
     * Internal method called when the fragment is associated with an Activity.
     * <p>
     * Creates the implementation from the activity if it was not created by the constructor.
     */
    @Override
    public void onAttach(Activity activity) {
        // Each lifecycle override lets the base class handle the event first and only then
        // forwards to IMPL. Keep that order when adding callbacks.
        super.onAttach(activity);
        // Null only when the no-argument constructor was used. An IMPL built by the Context
        // constructor keeps that Context and is not rebuilt from this activity.
        if (IMPL == null) {
            IMPL = new RclCameraFragmentImpl(activity, this, getExpansionHelper());
            if (mPendingInitialize) {
                IMPL.initialize(mPendingCameraId, mPendingFeatureFlags);
                mPendingInitialize = false;
            }
        }
        // Runs on every attach, including when IMPL was built earlier by the Context constructor.
        IMPL.perform_onAttach(activity);
    }

    /**
     * Internal method to notify configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IMPL.perform_onConfigurationChanged(newConfig);
    }

    /**
     * Internal method to notify when Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMPL.perform_onCreate(savedInstanceState);
    }

    /**
     * Internal method that creates the camera view.
     */
    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view comes from IMPL; the base class is not asked for one here.
        return IMPL.perform_onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called when the Fragment is no longer in use.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same order as the other callbacks even during teardown: base class first, then IMPL.
        IMPL.perform_onDestroy();
    }

    /**
     * Called immediately prior to the Fragment no longer being associated 
     * with its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        IMPL.perform_onDetach();
    }

    /**
     * Called when the Fragment is no longer resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        IMPL.perform_onPause();
    }

    /**
     * Called when the fragment is visible to the user and actively running
     */
    @Override
    public void onResume() {
        super.onResume();
        IMPL.perform_onResume();
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it
     * can later be reconstructed in a new instance if its process is
     * restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        IMPL.perform_onSaveInstanceState(outState);
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();
        IMPL.perform_onStart();
    }

    /**
     * Called when the Fragment is no longer started. 
     */
    @Override
    public void onStop() {
        super.onStop();
        IMPL.perform_onStop();
    }

    /**
     * API to enable and disable the shutter button.
     *  
     * @param enable Whether to enable shutter-button or not.
     */
    @Override
    public void requestEnableCapture(boolean enable) {
        IMPL.requestEnableCapture(enable);
    }

    /**
     * Enables to switch front and rear screen.
     * @param enable true to enable switch button, disable when this is false.
     */
    @Override
    public void requestEnableSwitchButton(boolean enable) {
        IMPL.requestEnableSwitchButton(enable);
    }

    /**
     * Enables or disables video recording.
     * 
     * @param enable true to allow video recording, false to disallow it.
     */
    @Override
    public void requestEnableRecord(boolean enable) {
        IMPL.requestEnableRecord(enable);
    }

    /**
     * Starts the camera preview for the initialized camera.
     */
    @Override
    public void requestStartPreview() {
        IMPL.requestStartPreview();
    }

    /**
     * This method stops preview of camera.
     */
    @Override
    public void requestStopPreview() {
        IMPL.requestStopPreview();
    }

    /**
     * This stops recording of video.
     */
    @Override
    public void requestStopRecording() {
        IMPL.requestStopRecording();
    }

    /**
     * Sets the audio encoding bit rate for recording. 
     * 
     * @param bitrate the audio encoding bit rate in bits per second.
     */
    @Override
    public void setAudioBitrate(int bitrate) {
        IMPL.setAudioBitrate(bitrate);
    }

    /**
     * Sets the number of audio channels for recording.
     * 
     * @param numChannels 1 for mono, 2 for stereo.
     */
    @Override
    public void setAudioChannels(int numChannels) {
        IMPL.setAudioChannels(numChannels);
    }

    /**
     * Sets the audio encoder to be used for recording.
     * 
     * @param encoder the audio encoder to use.
     */
    @Override
    public void setAudioEncoder(int encoder) {
        // AUDIO_ENCODER_AMR_NB (1) and AUDIO_ENCODER_AAC (3) equal
        // MediaRecorder.AudioEncoder.AMR_NB and AAC.
        IMPL.setAudioEncoder(encoder);
    }

    /**
     * Sets the audio sampling rate for recording.
     * 
     * @param samplingRate the sampling rate for audio in samples per second.
     */
    @Override
    public void setAudioSamplingRate(int samplingRate) {
        IMPL.setAudioSamplingRate(samplingRate);
    }

    /**
     * Sets the max container size.
     * 
     * @param containerSize
     *            Max container size in width and height in pixels.
     */
    @Override
    public void setMaxContainerSize(Size containerSize) {
        IMPL.setMaxContainerSize(containerSize);
    }

    /**
     * Sets the maximum file size (in bytes) of the recording session.
     * 
     * @param maxFileSizeBytes the maximum file size in bytes.
     */
    @Override
    public void setMaxVideoFileSize(long maxFileSizeBytes) {
        // Takes a long, so limits above 2,147,483,647 bytes can be given, unlike the int bitrate
        // and duration setters.
        IMPL.setMaxVideoFileSize(maxFileSizeBytes);
    }

    /**
     * Sets the images capture size in pixel.
     * 
     * @param facing is the facing of the camera.
     * <ul>
     * <li>{@link #CAMERA_REAR}</li>
     * <li>{@link #CAMERA_FRONT}</li>
     * </ul>
     * @param width the width of the picture capture size in pixels.
     * @param height the height of the picture capture size in pixels.
     * @throws IllegalStateException if this fragment is already attached to a Activity. 
     */
    @Override
    public void setPictureSize(int facing, int width, int height) {
        // Same guard as initialize: the picture size can only be set before the fragment is added.
        // setVideoSize has no such guard.
        if (isAdded()) {
            throw new IllegalStateException("Fragment is already added.");
        }
        IMPL.setPictureSize(facing, width, height);
    }

    /**
     * This method set threshold to check whether shutter event is invalid operation or not on shutterbox.
     *  
     * @param margin Sets extra margin pixel on shutterbox side.
     */
    @Override
    public void setShutterBoxExtraMargin(int margin) {
        IMPL.setShutterBoxExtraMargin(margin);
    }

    /**
     * Sets the video encoding bit rate for recording.
     * 
     * @param bitrate the video encoding bit rate in bits per second.
     */
    @Override
    public void setVideoBitrate(int bitrate) {
        IMPL.setVideoBitrate(bitrate);
    }

    /**
     * Sets the video encoder to be used for recording.
     * 
     * @param encoder the video encoder to use.
     */
    @Override
    public void setVideoEncoder(int encoder) {
        // VIDEO_ENCODER_H263 (1) and VIDEO_ENCODER_H264 (2) equal the matching
        // MediaRecorder.VideoEncoder constants.
        IMPL.setVideoEncoder(encoder);
    }

    /**
     * Sets the desired frame rate for the video recording.
     * 
     * @param frameRate the desired frames per second.
     */
    @Override
    public void setVideoFrameRate(int frameRate) {
        IMPL.setVideoFrameRate(frameRate);
    }

    /**
     * Sets the maximum duration (in ms) of the recording session.
     * 
     * @param maxDuration the maximum duration in ms.
     */
    @Override
    public void setVideoMaxDuration(int maxDuration) {
        // Milliseconds in an int, e.g. 60000 is one minute.
        IMPL.setVideoMaxDuration(maxDuration);
    }

    /**
     * Enables or disable multiwindow mode.
     * @param multiwindowState the multiwindow state.
     */
    @Override
    public void setMultiwindowState(boolean multiwindowState) {
        IMPL.setMultiwindowState(multiwindowState);
    }

    /**
     * Sets the format of the output file produced during recording
     * <ul>
     * <li> <code>VIDEO_OUTPUT_FORMAT_THREE_GPP</code> for 3GPP media file format or 
     * <li> <code>VIDEO_OUTPUT_FORMAT_MPEG_4</code> for MPEG-4 media file format.
     * </ul>
     * @param outputFormat the output format of the recording.
     */
    @Override
    public void setVideoOutputFormat(int outputFormat) {
        // Forwarded unchanged. VIDEO_OUTPUT_FORMAT_THREE_GPP (1) and VIDEO_OUTPUT_FORMAT_MPEG_4
        // (2) equal the matching MediaRecorder.OutputFormat constants.
        IMPL.setVideoOutputFormat(outputFormat);
    }

    /**
     * Sets the video capture size in pixel.
     * 
     * @param facing is the facing of the camera.
     * <ul>
     * <li>{@link #CAMERA_REAR}</li>
     * <li>{@link #CAMERA_FRONT}</li>
     * </ul>
     * @param width the width of the video capture size in pixels.
     * @param height the height of the video capture size in pixels.
     */
    @Override
    public void setVideoSize(int facing, int width, int height) {
        // Unlike setPictureSize, there is no isAdded check, so this is accepted at any point once
        // IMPL exists.
        IMPL.setVideoSize(facing, width, height);
    }
    
    /**
     * Internal method to notify implementation when expansion of the ExpansionFragment starts.
     */
    @Override
    protected void onExpansionStart(boolean type) {
        // Called by the RclExpansionFragment base class; type is forwarded unchanged.
        IMPL.perform_onExpansionStart(type);
    }

    /**
     * Internal method to notify implementation when expansion of the ExpansionFragment finishes.
     */
    @Override
    protected void onExpansionFinish(boolean type) {
        IMPL.perform_onExpansionFinish(type);
    }
}
