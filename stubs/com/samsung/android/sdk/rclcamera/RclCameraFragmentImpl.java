package com.samsung.android.sdk.rclcamera;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.rcl.RclExpansionHelper;
import com.samsung.android.sdk.rclcamera.util.ProviderUtil;
import com.samsung.android.sdk.rclcamera.util.StorageUtils;
import com.sec.android.seccamera.SecCamera;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the camera engine of the RCL camera library, to which RclCameraFragment hands
 * every call. It shows the camera's preview with a shutter button (a switch button when
 * FEATURE_SWITCH_CAMERA is asked for and the device has both facings), in the library's
 * layouts (R.layout.__cp__*), and takes pictures through
 * the SecCamera stand-in, saving each in the media store under DCIM/Camera. It tells the
 * fragment's OnCameraListener (the parent fragment if it is one, else the activity) of the
 * camera opening, the buttons, each picture and each error. Dragging on the preview moves the
 * fragment's expansion. The stand-in takes pictures only: it records no video, so the recording
 * settings have no recorder to go to.
 */
class RclCameraFragmentImpl {

    private static final String KEY_FACING = "rcl_camera_facing";

    /** The camera device in use. */
    static class Engine {
        private SecCamera mCamera;
        private ProviderUtil.Size mPictureSize;
        private ProviderUtil.Size mPreviewSize;

        /** Video is not recorded by the stand-in. */
        boolean isRecording() {
            return false;
        }
    }

    private final Context mContext;
    private final RclCameraFragment mFragment;
    private final RclExpansionHelper mHelper;
    private final CameraBroadcastReceiver mReceiver;
    private final Engine mEngine = new Engine();
    private Activity mActivity;

    private int mFacing = RclCameraFragment.CAMERA_REAR;
    private int mFeatures;
    private final SparseArray<ProviderUtil.Size> mPictureSizes = new SparseArray<ProviderUtil.Size>();
    private Size mMaxContainerSize;
    private int mShutterMargin;
    private boolean mCaptureEnabled = true;
    private boolean mSwitchEnabled = true;
    private boolean mExpanding;
    private boolean mTakingPicture;
    private boolean mResumed;
    private boolean mPreviewWanted = true;

    private FrameLayout mRoot;
    private TextureView mPreview;
    private TextView mStatus;
    private View mShutter;
    private View mSwitch;

    RclCameraFragmentImpl(Context context, RclCameraFragment fragment, RclExpansionHelper helper) {
        mContext = context;
        mFragment = fragment;
        mHelper = helper;
        mReceiver = new CameraBroadcastReceiver(context, this);
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    private RclCameraFragment.OnCameraListener listener() {
        Fragment parent = mFragment.getParentFragment();
        if (parent instanceof RclCameraFragment.OnCameraListener) {
            return (RclCameraFragment.OnCameraListener) parent;
        }
        return mActivity instanceof RclCameraFragment.OnCameraListener
                ? (RclCameraFragment.OnCameraListener) mActivity : null;
    }

    /** The id of the first camera with the facing, or -1. */
    private static int cameraIdFor(int facing) {
        for (int id = 0; id < SecCamera.getNumberOfCameras(); id++) {
            if (SecCamera.getFacing(id) == facing) {
                return id;
            }
        }
        return -1;
    }

    int getCameraId() {
        return mFacing;
    }

    List<Integer> getSupportedFacing() {
        ArrayList<Integer> facings = new ArrayList<Integer>();
        for (int id = 0; id < SecCamera.getNumberOfCameras(); id++) {
            int facing = SecCamera.getFacing(id);
            if (!facings.contains(facing)) {
                facings.add(facing);
            }
        }
        return facings;
    }

    /** Reads the picture or video sizes of the facing, from the open camera or by opening one. */
    private List<Size> readSizes(int facing, boolean video) {
        ArrayList<Size> result = new ArrayList<Size>();
        SecCamera camera = mEngine.mCamera;
        boolean opened = false;
        try {
            if (camera == null || camera.getFacing() != facing) {
                int id = cameraIdFor(facing);
                if (id < 0) {
                    return result;
                }
                camera = SecCamera.open(id);
                opened = true;
            }
            for (SecCamera.Size s : video ? camera.getSupportedVideoSizes() : camera.getSupportedPictureSizes()) {
                result.add(new Size(s.width, s.height));
            }
        } catch (RuntimeException e) {
            // The camera is in use elsewhere: no sizes can be read now.
        } finally {
            if (opened) {
                camera.release();
            }
        }
        return result;
    }

    List<Size> getSupportedPictureSizes(int facing) {
        return readSizes(facing, false);
    }

    List<Size> getSupportedVideoSizes(int facing) {
        return readSizes(facing, true);
    }

    void initialize(int facing, int features) {
        mFacing = facing;
        mFeatures = features;
    }

    void forceSwitchCamera(int facing) {
        if (facing == mFacing) {
            return;
        }
        mFacing = facing;
        if (mEngine.mCamera != null) {
            closeCamera();
            startPreviewIfReady();
        }
    }

    void notifyMultiWindowStateChanged(boolean isMultiWindow) {
        setMultiwindowState(isMultiWindow);
    }

    /** The window changed its size: the preview is fitted to the view again. */
    void setMultiwindowState(boolean multiwindowState) {
        fitPreview();
    }

    void perform_onAttach(Activity activity) {
        mActivity = activity;
    }

    void perform_onConfigurationChanged(Configuration newConfig) {
        if (mEngine.mCamera != null) {
            applyOrientation();
        }
        fitPreview();
    }

    void perform_onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mFacing = savedInstanceState.getInt(KEY_FACING, mFacing);
        }
    }

    View perform_onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (FrameLayout) inflater.inflate(R.layout.__cp__main, container, false);
        inflater.inflate(R.layout.__cp__message_ui, mRoot, true);
        inflater.inflate(R.layout.__cp__camera_ui, mRoot, true);
        // Touches that no button takes drag the fragment's expansion.
        mRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mHelper != null && mHelper.onTouchEvent(event);
            }
        });
        mStatus = (TextView) mRoot.findViewById(R.id.error_status_text);

        mPreview = (TextureView) mRoot.findViewById(R.id.__cp__textureView);
        mPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                startPreviewIfReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                fitPreview();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                closeCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        mShutter = mRoot.findViewById(R.id.capture_button);
        mShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        mSwitch = mRoot.findViewById(R.id.switch_button);
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RclCameraFragment.OnCameraListener listener = listener();
                if (listener != null) {
                    listener.onSwitchButtonClicked(mFragment);
                }
                forceSwitchCamera(mFacing == RclCameraFragment.CAMERA_REAR
                        ? RclCameraFragment.CAMERA_FRONT : RclCameraFragment.CAMERA_REAR);
            }
        });

        layoutButtons();
        updateButtons();
        return mRoot;
    }

    void perform_onStart() {
        mReceiver.registerReceivers();
    }

    void perform_onResume() {
        mResumed = true;
        startPreviewIfReady();
    }

    void perform_onPause() {
        mResumed = false;
        closeCamera();
    }

    void perform_onStop() {
        mReceiver.unregisterReceivers();
    }

    void perform_onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_FACING, mFacing);
    }

    void perform_onDestroy() {
        closeCamera();
        mRoot = null;
        mPreview = null;
        mStatus = null;
        mShutter = null;
        mSwitch = null;
    }

    void perform_onDetach() {
        mActivity = null;
    }

    void requestEnableCapture(boolean enable) {
        mCaptureEnabled = enable;
        updateButtons();
    }

    void requestEnableSwitchButton(boolean enable) {
        mSwitchEnabled = enable;
        updateButtons();
    }

    /** There is no record button: the stand-in records no video. */
    void requestEnableRecord(boolean enable) {
    }

    void requestStartPreview() {
        mPreviewWanted = true;
        startPreviewIfReady();
    }

    void requestStopPreview() {
        mPreviewWanted = false;
        closeCamera();
    }

    // The recording calls: no video is recorded (see the class comment).

    void requestStopRecording() {
    }

    void setAudioBitrate(int bitrate) {
    }

    void setAudioChannels(int numChannels) {
    }

    void setAudioEncoder(int encoder) {
    }

    void setAudioSamplingRate(int samplingRate) {
    }

    void setMaxVideoFileSize(long maxFileSizeBytes) {
    }

    void setVideoBitrate(int bitrate) {
    }

    void setVideoEncoder(int encoder) {
    }

    void setVideoFrameRate(int frameRate) {
    }

    void setVideoMaxDuration(int maxDuration) {
    }

    void setVideoOutputFormat(int outputFormat) {
    }

    void setVideoSize(int facing, int width, int height) {
    }

    void setMicrophonePlugged(boolean plugged) {
    }

    /** The largest size the view can get; the preview follows its shape when no picture size is set. */
    void setMaxContainerSize(Size containerSize) {
        mMaxContainerSize = containerSize;
    }

    void setPictureSize(int facing, int width, int height) {
        mPictureSizes.put(facing, new ProviderUtil.Size(width, height));
    }

    void setShutterBoxExtraMargin(int margin) {
        mShutterMargin = margin;
        layoutButtons();
    }

    void perform_onExpansionStart(boolean expanded) {
        mExpanding = true;
        updateButtons();
    }

    void perform_onExpansionFinish(boolean expanded) {
        mExpanding = false;
        updateButtons();
    }

    /** The battery matters to the flash only, which the app never asks for (FEATURE_FLASH). */
    void handleBatteryChanged(Intent intent) {
    }

    Engine getEngine() {
        return mEngine;
    }

    /** The shutter box's extra margin lifts the buttons' row off the bottom. */
    private void layoutButtons() {
        if (mRoot == null) {
            return;
        }
        View margin = mRoot.findViewById(R.id.__cp__shutter_box_margin);
        ViewGroup.LayoutParams lp = margin.getLayoutParams();
        lp.height = mShutterMargin;
        margin.setLayoutParams(lp);
    }

    /** Shows the buttons offered; an empty view keeps the place of one that is not. */
    private void updateButtons() {
        if (mRoot == null) {
            return;
        }
        mShutter.setEnabled(mCaptureEnabled && !mExpanding && !mTakingPicture && mEngine.mCamera != null);
        boolean canSwitch = (mFeatures & RclCameraFragment.FEATURE_SWITCH_CAMERA) != 0 && mSwitchEnabled
                && getSupportedFacing().size() > 1;
        mSwitch.setVisibility(canSwitch ? View.VISIBLE : View.GONE);
        mSwitch.setEnabled(!mExpanding && !mTakingPicture);
        mRoot.findViewById(R.id.empty_switch_button).setVisibility(canSwitch ? View.GONE : View.VISIBLE);
    }

    private void showError(int message, int error) {
        if (mStatus != null) {
            mStatus.setText(message);
            mStatus.setVisibility(View.VISIBLE);
        }
        RclCameraFragment.OnCameraListener listener = listener();
        if (listener != null) {
            listener.onError(mFragment, error);
        }
    }

    private void startPreviewIfReady() {
        if (!mResumed || !mPreviewWanted || mRoot == null || mEngine.mCamera != null) {
            return;
        }
        if (ProviderUtil.checkCameraLockedByMDM()) {
            showError(R.string.__cp__camera_security_enter, RclCameraFragment.ERROR_SECURITY_FAILED);
            return;
        }
        int id = cameraIdFor(mFacing);
        if (id < 0) {
            showError(R.string.__cp__cannot_start_camera_msg, RclCameraFragment.ERROR_OPEN_FAILED);
            return;
        }
        if (!mPreview.isAvailable()) {
            // The surface listener starts it once the view has its surface.
            return;
        }
        SecCamera camera;
        try {
            camera = SecCamera.open(id);
        } catch (RuntimeException e) {
            showError(R.string.__cp__cannot_start_camera_msg, RclCameraFragment.ERROR_OPEN_FAILED);
            return;
        }
        mEngine.mCamera = camera;
        try {
            ProviderUtil.Size picture = choosePictureSize(camera);
            camera.setPictureSize(picture.width(), picture.height());
            mEngine.mPictureSize = picture;
            ProviderUtil.Size shape = mPictureSizes.get(mFacing) == null && mMaxContainerSize != null
                    ? new ProviderUtil.Size(mMaxContainerSize.getHeight(), mMaxContainerSize.getWidth()) : picture;
            ProviderUtil.Size preview = ProviderUtil.getOptimalPreviewSize(mContext,
                    ProviderUtil.Size.buildListFromCameraSizes(camera.getSupportedPreviewSizes()), shape);
            camera.setPreviewSize(preview.width(), preview.height());
            mEngine.mPreviewSize = preview;
            applyOrientation();
            camera.setPreviewTexture(mPreview.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
            showError(R.string.__cp__cannot_start_camera_msg, RclCameraFragment.ERROR_START_PREVIEW);
            return;
        }
        mStatus.setVisibility(View.GONE);
        fitPreview();
        updateButtons();
        RclCameraFragment.OnCameraListener listener = listener();
        if (listener != null) {
            listener.onCameraOpened(mFragment);
        }
    }

    /** The size set for the facing if the camera has it, else the camera's largest. */
    private ProviderUtil.Size choosePictureSize(SecCamera camera) {
        List<ProviderUtil.Size> sizes = ProviderUtil.Size.buildListFromCameraSizes(camera.getSupportedPictureSizes());
        ProviderUtil.Size wanted = mPictureSizes.get(mFacing);
        if (wanted != null && sizes.contains(wanted)) {
            return wanted;
        }
        ProviderUtil.Size largest = sizes.get(0);
        for (ProviderUtil.Size s : sizes) {
            if (s.area() > largest.area()) {
                largest = s;
            }
        }
        return largest;
    }

    private void closeCamera() {
        SecCamera camera = mEngine.mCamera;
        if (camera == null) {
            return;
        }
        mEngine.mCamera = null;
        mTakingPicture = false;
        try {
            camera.stopPreview();
        } finally {
            camera.release();
        }
        updateButtons();
    }

    /** Turns the preview and the pictures with the display, as Camera.setDisplayOrientation says. */
    private void applyOrientation() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 90 * wm.getDefaultDisplay().getRotation();
        SecCamera camera = mEngine.mCamera;
        int sensor = camera.getSensorOrientation();
        if (camera.getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera.setDisplayOrientation((360 - (sensor + degrees) % 360) % 360);
            camera.setRotation((sensor - degrees + 360) % 360);
        } else {
            camera.setDisplayOrientation((sensor - degrees + 360) % 360);
            camera.setRotation((sensor + degrees) % 360);
        }
    }

    /** Scales the preview to fill the view without stretching it (the overflow is cut off). */
    private void fitPreview() {
        ProviderUtil.Size size = mEngine.mPreviewSize;
        if (mPreview == null || size == null || mPreview.getWidth() == 0 || mPreview.getHeight() == 0) {
            return;
        }
        float viewWidth = mPreview.getWidth();
        float viewHeight = mPreview.getHeight();
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        boolean portrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        // Camera preview sizes are given in the sensor's landscape shape.
        float imageWidth = portrait ? size.height() : size.width();
        float imageHeight = portrait ? size.width() : size.height();
        float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(imageWidth * scale / viewWidth, imageHeight * scale / viewHeight,
                viewWidth / 2, viewHeight / 2);
        mPreview.setTransform(matrix);
    }

    private void takePicture() {
        RclCameraFragment.OnCameraListener listener = listener();
        SecCamera camera = mEngine.mCamera;
        if (camera == null || mTakingPicture || (listener != null && !listener.onCaptureAvailable())) {
            return;
        }
        if (StorageUtils.getAvailableStorage() != StorageUtils.CANNOT_STAT_ERROR
                && StorageUtils.getRemainCount(mEngine.mPictureSize) < 1) {
            Toast.makeText(mContext, R.string.__cp__not_enough_space, Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) {
            listener.onShutterButtonClicked(mFragment);
        }
        mTakingPicture = true;
        updateButtons();
        camera.takePicture(new SecCamera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, SecCamera camera) {
                mTakingPicture = false;
                Uri uri = save(jpeg);
                if (mEngine.mCamera == camera) {
                    camera.startPreview();
                }
                updateButtons();
                RclCameraFragment.OnCameraListener listener = listener();
                if (listener == null) {
                    return;
                }
                if (uri != null) {
                    listener.onPictureTaken(mFragment, uri);
                } else {
                    listener.onError(mFragment, RclCameraFragment.ERROR_UNKNOWN);
                }
            }
        });
    }

    /** Saves the JPEG in the media store under DCIM/Camera; null when it cannot. */
    private Uri save(byte[] jpeg) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = resolver.openOutputStream(uri);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
            return uri;
        } catch (IOException | RuntimeException e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }
}
