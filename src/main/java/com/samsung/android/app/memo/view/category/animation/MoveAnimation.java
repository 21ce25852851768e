package com.samsung.android.app.memo.view.category.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves by absolute pixel offsets, from (fromX, fromY) to (toX, toY), while scaling about a pivot
 * given in the same coordinates. By default it lasts DEFAULT_DURATION and keeps its end state, so
 * a row pushed aside by a drag stays there until its animation is cleared.
 */
public class MoveAnimation extends Animation {
    private static final long DEFAULT_DURATION = 200;

    private float mFromX;
    private float mToX;
    private float mFromY;
    private float mToY;
    private float mFromScaleX = 1.0f;
    private float mToScaleX = 1.0f;
    private float mFromScaleY = 1.0f;
    private float mToScaleY = 1.0f;
    private float mPivotX;
    private float mPivotY;

    /**
     * The values of the last frame, where reverseAnimation turns back from.
     */
    private float mCurX;
    private float mCurY;
    private float mCurScaleX = 1.0f;
    private float mCurScaleY = 1.0f;

    public MoveAnimation(int fromX, int toX, int fromY, int toY) {
        mFromX = fromX;
        mToX = toX;
        mFromY = fromY;
        mToY = toY;
        mCurX = fromX;
        mCurY = fromY;
        setDuration(DEFAULT_DURATION);
        setFillAfter(true);
    }

    public void setScale(float fromX, float toX, float fromY, float toY) {
        mFromScaleX = fromX;
        mToScaleX = toX;
        mFromScaleY = fromY;
        mToScaleY = toY;
        mCurScaleX = fromX;
        mCurScaleY = fromY;
    }

    public void setPivot(int pivotX, int pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Turns back mid-way: restarts now from where the last frame was, towards the start values.
     */
    public void reverseAnimation() {
        mToX = mFromX;
        mToY = mFromY;
        mToScaleX = mFromScaleX;
        mToScaleY = mFromScaleY;
        mFromX = mCurX;
        mFromY = mCurY;
        mFromScaleX = mCurScaleX;
        mFromScaleY = mCurScaleY;
        startNow();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mCurX = mFromX + (mToX - mFromX) * interpolatedTime;
        mCurY = mFromY + (mToY - mFromY) * interpolatedTime;
        mCurScaleX = mFromScaleX + (mToScaleX - mFromScaleX) * interpolatedTime;
        mCurScaleY = mFromScaleY + (mToScaleY - mFromScaleY) * interpolatedTime;

        Matrix matrix = t.getMatrix();
        matrix.setScale(mCurScaleX, mCurScaleY, mPivotX, mPivotY);
        matrix.postTranslate(mCurX, mCurY);
    }
}
