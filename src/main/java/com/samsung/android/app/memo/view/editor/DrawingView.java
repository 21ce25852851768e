/*
 * Draws one freehand stroke at a time as a smoothed Path, shown through a view matrix and clipped
 * to the canvas size from dimension resources. Touches, its own or forwarded as
 * DrawManager.MyMotionEvent, are mapped through inputMatrix into drawing space; an ACTION_DOWN
 * outside the X/Y boundaries is ignored. On up or cancel the path and paint go to
 * OnDrawingEndListener and the path is reset, so only the stroke in progress is drawn here. The
 * boundaries default to 0, so they must be set before any stroke can start.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.ui.editor.DrawManager;
import com.samsung.android.app.memo.model.editor.PaintState;

public class DrawingView extends View {


    /**
     * Moves shorter than this in both axes add no segment.
     */
    private final float MIN_TOUCH_DIFF = 1f;

    /**
     * Boundaries are in raw touch coordinates, checked before mapping.
     */
    private float mStartX;
    private float mStartY;
    private float mEndx;
    private float mEndY;

    /**
     * Last mapped point; it becomes the control point of the next curve.
     */
    private float prevX, prevY;

    private boolean isDrawing;

    /**
     * Set at ACTION_DOWN and cleared at up or cancel, so it is non-null only while a stroke is
     * drawn.
     */
    private Paint mPaint;
    private Path path = new Path();

    private OnDrawingEndListener onDrawingEndListener;
    private PaintState mPaintState = new PaintState();

    /**
     * The setters store the caller's matrix; onDraw and onTouch copy it at each use, so later
     * changes to it take effect on the next event or frame.
     */
    private Matrix inputMatrix = new Matrix();
    private Matrix viewMatrix = new Matrix();

    private Matrix currMatrix = new Matrix();

    /**
     * Clip rectangle as left, top, right, bottom; the dimension values are cut to whole numbers.
     */
    float[] corners;

    public DrawingView(Context context, AttributeSet attr) {
        super(context, attr);
        if (corners == null) {
            corners = new float[4];
            corners[0] = 0;
            corners[1] = 0;
            corners[2] = (int) Utils.getDimension(R.dimen.drawing_canvas_width);
            corners[3] = (int) Utils.getDimension(R.dimen.drawing_canvas_height);
        }
    }

    /**
     * The first argument is the minimum X and the second the maximum X; setYBoundary does the same
     * for Y.
     */
    public void setXBoundary(float x, float y) {
        mStartX = x;
        mEndx = y;
    }

    public void setYBoundary(float x, float y) {
        mStartY = x;
        mEndY = y;
    }

    public void setOnDrawingEndListener(OnDrawingEndListener listener) {
        this.onDrawingEndListener = listener;
    }

    public PaintState getPaintState() {
        return mPaintState;
    }

    public void setInputMatrix(Matrix matrix) {
        inputMatrix = matrix;
    }


    public void setViewMatrix(Matrix matrix) {
        viewMatrix = matrix;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        currMatrix = new Matrix(viewMatrix);
        canvas.concat(currMatrix);
        canvas.clipRect(corners[0], corners[1], corners[2], corners[3]);
        // mPaint is set only while a stroke is drawn; a null paint would throw here.
        if (mPaint != null) {
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();
    }

    public boolean onTouch(View view, DrawManager.MyMotionEvent mME) {
        // The listener is cast to DrawManager here, so it must be one. Outside edit mode, a touch
        // on an empty drawing with the clear colour is taken and nothing is drawn.
        if (onDrawingEndListener != null && !((DrawManager) onDrawingEndListener).getIsEditMode()) {
            if (((DrawManager) onDrawingEndListener).isEmpty() && mPaintState.getPaint().getColor() == Color.parseColor(mPaintState.getClearColor())) {
                return true;
            }
        }

        float x = mME.getX();
        float y = mME.getY();

        // Only ACTION_DOWN is bounds-checked; a move that leaves the area keeps extending the
        // stroke.
        if ((mME.getAction() == MotionEvent.ACTION_DOWN && (x < mStartX || x > mEndx))) {
            return true;
        }

        if ((mME.getAction() == MotionEvent.ACTION_DOWN && (y < mStartY || y > mEndY))) {
            return true;
        }

        float[] srcPoints = new float[2];
        srcPoints[0] = x;
        srcPoints[1] = y;

        float[] destPoints = new float[2];

        Matrix matrix = new Matrix(inputMatrix);
        matrix.mapPoints(destPoints, srcPoints);
        x = destPoints[0];
        y = destPoints[1];

        switch (mME.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPaint = mPaintState.getPaint();
                isDrawing = true;
                path.moveTo(x, y);
                // Seeds a tiny curve so even a tap leaves a non-empty path. Example: down at
                // (10,10) gives quadTo(9,9, 9.5,9.5), then prev becomes (10,10).
                prevX = x - MIN_TOUCH_DIFF;
                prevY = y - MIN_TOUCH_DIFF;
                float startX = (prevX + x) / 2;
                float startY = (prevY + y) / 2;
                path.quadTo(prevX, prevY, startX, startY);
                prevX = x;
                prevY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // The listener hears only of a stroke that is still in progress; a multi-touch
                // move cancels it first.
                if (isDrawing && onDrawingEndListener != null) {
                    onDrawingEndListener.onDrawingEnd(path, mPaint);

                }
                mPaint = null;
                isDrawing = false;
                path.reset();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Each move curves from the previous point to the midpoint. Example: prev (10,10),
                // new (14,12) gives quadTo(10,10, 12,11). A second pointer drops the whole stroke.
                if (mME.getPointerCount() <= 1 && isDrawing) {
                    float dx = Math.abs(x - prevX);
                    float dy = Math.abs(y - prevY);
                    if (dx >= MIN_TOUCH_DIFF || dy >= MIN_TOUCH_DIFF) {
                        float moveX = (prevX + x) / 2;
                        float moveY = (prevY + y) / 2;
                        path.quadTo(prevX, prevY, moveX, moveY);
                        prevX = x;
                        prevY = y;
                    }
                } else {
                    path.reset();
                    isDrawing = false;
                }
                break;
        }
        // invalidating canvas.
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both touch entry points repack the event into a MyMotionEvent with action, x, y and
        // pointer count, and share one handler.
        return onTouch((View) this, new DrawManager.MyMotionEvent(event.getAction(), event.getX(), event.getY(), event.getPointerCount()));
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {

        return onTouch((View) this, new DrawManager.MyMotionEvent(motionEvent.getAction(), motionEvent.getX(), motionEvent.getY(), motionEvent.getPointerCount()));
    }


    /**
     * The cancel at (0,0) skips the bounds check, which applies only to ACTION_DOWN, so any stroke
     * in progress is delivered and reset.
     */
    public boolean finishCurrentDrawing() {
        //MotionEvent.ACTION_CANCEL for cross finishing the drawing.
        return onTouch((View) this, new DrawManager.MyMotionEvent(MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 1));
    }


    public interface OnDrawingEndListener {
        void onDrawingEnd(Path drawPath, Paint paint);
    }

}
