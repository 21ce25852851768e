/*
 * Three matrices combine to place the image. mBaseMatrix fits the drawable into the padded view
 * area and is rebuilt when the image or the size changes. mZoomMatrix holds the user's zoom and
 * pan in view coordinates. mDrawMatrix is the base followed by the zoom, corrected at the edges
 * and handed to setImageMatrix. Each gesture edits mZoomMatrix and then calls applyMatrix, which
 * writes its edge correction back into mZoomMatrix as well, so the stored zoom matches what is
 * drawn.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of the image viewer. The image is fitted and centred in the view; two fingers zoom
 * it between the fitted size and MAX_SCALE times that, one finger pans a zoomed image, and a
 * double tap toggles between the fitted size and DOUBLE_TAP_SCALE.
 */
public class ZoomableImageView extends ImageView {

    /**
     * Relative to the fitted size: 4 means four times the fitted size, not four times the image's
     * own pixels.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type is needed for the view to draw with the matrix passed to
        // setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getZoomScale();
                float factor = detector.getScaleFactor();
                // Keeps the zoom within 1 (fitted) and MAX_SCALE.
                if (scale * factor < 1.0f) {
                    // Example: at scale 1.5, a pinch factor of 0.5 would give 0.75, so the factor
                    // becomes 1/1.5 ≈ 0.667 and the scale lands exactly on 1.
                    factor = 1.0f / scale;
                } else if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                }
                // Scaling about the focus point keeps the spot between the fingers still, and
                // postScale applies it after the zoom already in place.
                mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size there is nothing to pan, so the scroll is consumed without
                // moving the image.
                if (getZoomScale() > 1.0f) {
                    // distanceX and distanceY are the old position minus the new one, so they are
                    // negated to move the image with the finger.
                    mZoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fitted size goes straight back to fitted. Otherwise setScale
                // replaces the matrix with a 2x zoom about the tapped point.
                if (getZoomScale() > 1.0f) {
                    mZoomMatrix.reset();
                } else {
                    mZoomMatrix.setScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image starts fitted, without zoom.
        if (mZoomMatrix != null) {
            // Skipped when ImageView's own constructor sets a drawable from XML, because these
            // fields are assigned only after super() returns.
            mZoomMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, which is 0 before the first layout, so the base matrix
        // is rebuilt here. The zoom is kept.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, the view behaves like a plain ImageView.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        // While a pinch is in progress, the gesture detector is not fed, so two fingers do not
        // also scroll or count as a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Returning true claims the whole touch sequence, so the later moves and the up event keep
        // arriving here.
        return true;
    }

    private float getZoomScale() {
        float[] values = new float[9];
        mZoomMatrix.getValues(values);
        // The zoom is uniform and has no rotation, so the X scale entry alone is the zoom factor.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the drawable into the view, keeping its aspect ratio, and centres it.
     */
    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        // The fit uses only the content area, because ImageView shifts its drawing by the left and
        // top padding itself.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no image, an empty view or a drawable without an intrinsic size, the base stays the
        // identity.
        mBaseMatrix.reset();
        if (d != null && viewWidth > 0 && viewHeight > 0
                && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER scales by the smaller of the two ratios and centres what is left over.
            // Example: a 2000x1000 image in a 1000x1000 area is scaled by 0.5 to 1000x500 and
            // moved down by 250.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Sets the fitted matrix followed by the zoom, moved back so that a zoomed image never leaves
     * a gap at an edge and a smaller one stays centred.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        if (d != null) {
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // mRect becomes the image's bounds on screen under the full matrix.
            mDrawMatrix.mapRect(mRect);
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = getCorrection(mRect.left, mRect.right, viewWidth);
            float dy = getCorrection(mRect.top, mRect.bottom, viewHeight);
            if (dx != 0 || dy != 0) {
                // The correction is stored in the zoom matrix too, so the next gesture starts from
                // the corrected position.
                mZoomMatrix.postTranslate(dx, dy);
                mDrawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(mDrawMatrix);
    }

    private static float getCorrection(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            // An image no longer than the view on this axis is centred. Example: length 500 in
            // size 1000, starting at 100, gives 250 - 100 = 150.
            return (size - length) / 2 - start;
        }
        // A longer image moves only when one of its edges has come inside the view. A gap at the
        // start pulls it back by start, and a gap at the end pushes it by size - end.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
