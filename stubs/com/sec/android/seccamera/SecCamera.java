package com.sec.android.seccamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera device of Samsung's framework, over stock android.hardware.Camera:
 * opening a camera by id, its sizes, a preview into a SurfaceTexture, and a JPEG picture.
 * Cameras are told apart by facing, 0 for the rear and 1 for the front, as Camera.CameraInfo
 * does.
 */
@SuppressWarnings("deprecation")
public class SecCamera {

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Gets the JPEG of a picture taken. */
    public interface PictureCallback {
        void onPictureTaken(byte[] jpeg, SecCamera camera);
    }

    private final Camera mCamera;
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();

    private SecCamera(int cameraId) {
        mCamera = Camera.open(cameraId);
        Camera.getCameraInfo(cameraId, mInfo);
    }

    public static int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public static int getFacing(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing;
    }

    /**
     * Opens the camera.
     * @throws RuntimeException if the camera is in use or fails
     */
    public static SecCamera open(int cameraId) {
        return new SecCamera(cameraId);
    }

    public int getFacing() {
        return mInfo.facing;
    }

    /** How far the sensor's image is turned from the device's natural orientation, in degrees. */
    public int getSensorOrientation() {
        return mInfo.orientation;
    }

    private static List<Size> sizes(List<Camera.Size> cameraSizes) {
        ArrayList<Size> list = new ArrayList<Size>();
        if (cameraSizes != null) {
            for (Camera.Size s : cameraSizes) {
                list.add(new Size(s.width, s.height));
            }
        }
        return list;
    }

    public List<Size> getSupportedPictureSizes() {
        return sizes(mCamera.getParameters().getSupportedPictureSizes());
    }

    public List<Size> getSupportedPreviewSizes() {
        return sizes(mCamera.getParameters().getSupportedPreviewSizes());
    }

    /** The video sizes, which are the preview sizes where the camera lists none of its own. */
    public List<Size> getSupportedVideoSizes() {
        List<Camera.Size> video = mCamera.getParameters().getSupportedVideoSizes();
        return video != null ? sizes(video) : getSupportedPreviewSizes();
    }

    public void setPictureSize(int width, int height) {
        Camera.Parameters p = mCamera.getParameters();
        p.setPictureSize(width, height);
        mCamera.setParameters(p);
    }

    public void setPreviewSize(int width, int height) {
        Camera.Parameters p = mCamera.getParameters();
        p.setPreviewSize(width, height);
        mCamera.setParameters(p);
    }

    /** The turn written into the pictures' JPEG, in degrees. */
    public void setRotation(int degrees) {
        Camera.Parameters p = mCamera.getParameters();
        p.setRotation(degrees);
        mCamera.setParameters(p);
    }

    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
    }

    public void setPreviewTexture(SurfaceTexture surface) throws IOException {
        mCamera.setPreviewTexture(surface);
    }

    public void startPreview() {
        mCamera.startPreview();
    }

    public void stopPreview() {
        mCamera.stopPreview();
    }

    /** Takes a JPEG picture; the preview stops until startPreview is called again. */
    public void takePicture(final PictureCallback callback) {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                callback.onPictureTaken(data, SecCamera.this);
            }
        });
    }

    public void release() {
        mCamera.release();
    }
}
