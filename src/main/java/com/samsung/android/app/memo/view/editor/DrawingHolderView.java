/*
 * Shows a zoomable drawing page on a SurfaceView, with a background thread doing the rendering and
 * a touch state machine deciding between drawing and zooming. The constructor sizes the page from
 * dimension resources and creates a DrawManager and a ZoomPanTouchListener. Both objects share one
 * view matrix (page to screen) and one input matrix (screen to page). The render thread sleeps on
 * mDrawLock until the DrawManager asks for a redraw (mDrawFlag) or the zoom listener asks for one
 * (mZoomFlag), then paints the background, clips to the page and lets the DrawManager draw.
 * Touches go first to the listener, which buffers, forwards or applies them as zoom and pan, and
 * can also drive edge-glow effects.
 */
package com.samsung.android.app.memo.view.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.control.ui.editor.DrawManager;
import com.samsung.android.app.memo.control.ui.editor.DrawManager.DrawListener;
import com.samsung.android.app.memo.control.ui.editor.DrawManager.MyMotionEvent;
import com.samsung.android.app.memo.control.ui.editor.animation.AnimationEndEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gets its surface callbacks from its own holder; the touch listener is attached only once a
 * surface exists.
 */
public class DrawingHolderView extends SurfaceView implements SurfaceHolder.Callback {

    // Resources
    private static float DEFAULT_PORTRAIT_SCALEFACTOR;
    /**
     * Set in the constructor from the landscape page width divided by the portrait page width;
     * used as the scale a page snaps to in landscape.
     */
    private static float DEFAULT_LANDSCAPE_SCALEFACTOR;

    /**
     * Page size in pixels at scale 1, truncated from dimension resources; every scaled size,
     * corner and limit is derived from these.
     */
    private int CANVASWIDTH;
    private int CANVASHEIGHT;

    /**
     * A finger must travel more than this many pixels from its start point before an edge effect
     * is triggered.
     */
    private static final int EFFECT_MIN_DISTANCE = 75;
    /**
     * Past this distance, the direction-ratio test is skipped for an edge effect.
     */
    private static final int EFFECT_MAX_DISTANCE = 200;
    /**
     * Smallest ratio of main-axis to cross-axis travel that still counts as a move along that
     * axis.
     */
    private static final float EFFECT_MIN_MOVE_RATE = (float) 0.7;

    private static final int EFFECT_DIRECTION_MOVE_TOP = 1;
    private static final int EFFECT_DIRECTION_MOVE_BOTTOM = 2;

    /**
     * Landscape page size from resources; the height sets the landscape minimum zoom and the width
     * sets the landscape default scale.
     */
    private int mHeightLandscape;
    private int mWidthLandscape;
    /**
     * Finger position at the previous MOVE, used to tell which way the finger is currently
     * heading.
     */
    private float mBeforePointX = 0;
    private float mBeforePointY = 0;
    /**
     * Finger position at ACTION_DOWN, used to measure total travel for edge effects.
     */
    private float mStartTouchPointX = 0;
    private float mStartTouchPointY = 0;
    private int mDirectionMove = 0;
    /**
     * When true, the first MOVE does not cancel the simulated tap, so a small jitter still counts
     * as a tap.
     */
    private boolean mIsLowSensitiveToDrawTouch = false;
    /**
     * Lower bound for mScale in landscape, the ratio of landscape height to portrait height.
     */
    private float mLandMinZoomFactor = 0;
    /**
     * Armed by a single-finger move in WAIT; a second finger arriving while it is armed can
     * trigger one undo of the stroke just begun.
     */
    private boolean doUndoOnceIfZoom = false;
    /**
     * Drawing stack size captured at ACTION_DOWN; the stack growing past it means this gesture
     * added to it.
     */
    private int mLastDrawingStackSize = 0;

    /**
     * Static because the static ViewThread reads it directly when it fills the surface.
     */
    private static int backgroundColor;

    public ZoomPanTouchListener mZoomManager;
    // A DrawManager is the internal part of drawing/rendering process,
    // which is responsible for changing the data structure and
    // drawing on the provided canvas
    private DrawManager mCanvasManager;
    /**
     * The render thread; replaced on each surfaceCreated and stopped on surfaceDestroyed or close.
     */
    private ViewThread mThread;
    private ViewDrawListener mDrawListener;
    private SurfaceHolder mHolder;
    private Context mContext;
    // Matrix containing the view information
    private Matrix mViewMatrix;
    // Inverse matrix, ie matrix able to reproduce the same transformation in opposite order
    private Matrix mInputMatrix;
    /**
     * Page size after scaling (base size times mScale), recomputed in limitDrag and on
     * configuration changes; it drives centring and the drawing boundaries.
     */
    private float mCanvasWidth;
    private float mCanvasHeight;
    /**
     * Size of this view, set in onSizeChanged; it starts as the page size until the first layout.
     */
    private int mCurrentDisplayWidth;
    private int mCurrentDisplayHeight;
    /**
     * Guards mDrawFlag and mZoomFlag; the render thread waits on mDrawCondition while both flags
     * are false.
     */
    private final Lock mDrawLock;
    private final Condition mDrawCondition;
    /**
     * Set by a DrawManager redraw request and cleared after a frame is posted; it starts true so
     * the first loop paints without waiting.
     */
    private boolean mDrawFlag;
    /**
     * Set when the zoom listener has new scale or translation values; the render thread rebuilds
     * the view matrix before clearing it.
     */
    private boolean mZoomFlag;
    /**
     * Scratch buffer for two points, the page's top-left and bottom-right corners, mapped to
     * screen space on each frame.
     */
    private float[] mCorners;

    private static final String TAG = "DrawingView";

    private AnimationEndEffect mEndEffectAni;
    /**
     * Codes passed to setEndEffect to say which edge glows, 2001 to 2004 for top, bottom, right
     * and left.
     */
    private static final int END_EFFECT_TOP = 2001;
    private static final int END_EFFECT_BOTTOM = END_EFFECT_TOP + 1;
    private static final int END_EFFECT_RIGHT = END_EFFECT_BOTTOM + 1;
    private static final int END_EFFECT_LEFT = END_EFFECT_RIGHT + 1;

    public DrawingHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.RGBA_8888);
        mHolder.addCallback(this);

        // Must run first, because the DrawManager and the scale factors below read the dimensions
        // it fills in.
        initiliseCanvasDimensions();

        mCanvasManager = new DrawManager(CANVASWIDTH, CANVASHEIGHT);

        // The portrait factor is the width divided by itself, which gives 1. The landscape factor
        // is, for example, a landscape width of 600 over a width of 1000, which gives 0.6.
        DEFAULT_PORTRAIT_SCALEFACTOR = (float) CANVASWIDTH / CANVASWIDTH;
        DEFAULT_LANDSCAPE_SCALEFACTOR = (float) mWidthLandscape / CANVASWIDTH;

        mDrawListener = new ViewDrawListener();

        mCanvasManager.setDrawListener(mDrawListener);

        // The inner-class listener reads the outer fields directly and gets the same DrawManager
        // as its delegate for zoom start and stop calls.
        mZoomManager = new ZoomPanTouchListener(mCanvasManager);
        mCanvasManager.setCanvasView(this);

        mViewMatrix = new Matrix();
        // Fills the matrix with the listener's initial transform (scale 1, no translation) and
        // keeps this same object, so later updates are made in place and the render thread sees
        // them.
        mZoomManager.setViewMatrix(mViewMatrix);

        mInputMatrix = new Matrix();
        // Starts as identity, the inverse of the initial view matrix.
        mZoomManager.setInputMatrix(mInputMatrix);

        // The DrawManager maps touch points to page coordinates with this shared object.
        mCanvasManager.setInputMatrix(mInputMatrix);

        mCanvasWidth = CANVASWIDTH;
        mCanvasHeight = CANVASHEIGHT;
        mCurrentDisplayWidth = CANVASWIDTH;
        mCurrentDisplayHeight = CANVASHEIGHT;

        mDrawLock = new ReentrantLock();
        mDrawCondition = mDrawLock.newCondition();
        mDrawFlag = true;
        mZoomFlag = false;

        // Parsed once per construction into the shared static; it is the grey painted outside the
        // page.
        backgroundColor = Color.parseColor("#e6e6e6");

        mCorners = new float[4];

        // Read once per view, so a change to the feature value later does not affect an existing
        // view.
        mIsLowSensitiveToDrawTouch = Features.isLowSensitivetoDrawTouch();
    }

    public int getDisplayWidth() {
        return mCurrentDisplayWidth;
    }

    public int getDisplayHeight() {
        return mCurrentDisplayHeight;
    }

    /**
     * Truncates the scaled page width, so the width at scale 1.5 of a 1000-pixel page is 1500.
     */
    public int getCurrentPageWidth() {
        return (int) mCanvasWidth;
    }

    public int getCurrentPageHeight() {
        return (int) mCanvasHeight;
    }


    /**
     * Writes the listener's state machine directly; the next touch event is handled from this
     * state.
     */
    public void setState(STATE state) {
        mZoomManager.mState = state;
    }

    public ZoomPanTouchListener getZoomManager() {
        return mZoomManager;
    }

    public STATE getState() {
        return mZoomManager.mState;
    }

    public void setAnimationEndEffect(AnimationEndEffect animationEffect) {
        mEndEffectAni = animationEffect;
    }

    /**
     * Derive canvas height, width, scale factor etc.
     */
    private void initiliseCanvasDimensions() {
        // Resource dimensions are truncated to whole pixels.
        CANVASWIDTH = (int) Utils.getDimension(R.dimen.drawing_canvas_width);
        CANVASHEIGHT = (int) Utils.getDimension(R.dimen.drawing_canvas_height);
        mHeightLandscape = (int) Utils.getDimension(R.dimen.drawing_canvas_height_land);
        mWidthLandscape = (int) Utils.getDimension(R.dimen.drawing_canvas_width_land);
        // For example, a landscape height of 900 and a portrait height of 1600 give a minimum
        // landscape zoom of 0.5625.
        mLandMinZoomFactor = (float) mHeightLandscape / (float) CANVASHEIGHT;
    }

    /**
     * Get the canvas manager.
     *
     * @return the canvasManager
     */
    public DrawManager getCanvasManager() {
        return mCanvasManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        setOnTouchListener(mZoomManager);
        // A previous thread may survive a destroyed surface; stopping it and clearing its view
        // reference makes its loop exit before a second one starts.
        if (mThread != null) {
            // ViewThread is already created, but still running. Finish the ViewThread, Then create again.
            mThread.stopThread();
            mThread.mInstance = null;
        }
        mThread = new ViewThread(this, mDrawLock);
        mThread.start();
        // Sets mDrawFlag so the new thread paints a first frame at once.
        mCanvasManager.redraw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d(TAG, "width - " + w + " height - " + h);
        // The display size must be stored before updateZoomPan, because centring and drag limits
        // compare against it.
        mCurrentDisplayWidth = w;
        mCurrentDisplayHeight = h;
        // Any orientation other than portrait is handled as the landscape case in
        // updateConfigurationChanges.
        boolean isPotrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        updateZoomPan(isPotrait);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Any change of format or size only asks for a repaint, since the thread always draws over
        // the current surface frame.
        mDrawListener.redraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // mThread is kept here, so a later surfaceCreated finds it and detaches it before starting
        // a new thread.
        mThread.stopThread();
    }

    public void close() {
        mCanvasManager = null;
        // With no delegate, onTouch returns false at once, so touches after close are ignored.
        mZoomManager.mDelegate = null;
        mZoomManager = null;
        if (mThread != null) {
            mThread.stopThread();
            mThread.mInstance = null;
        }
    }

    public void updateZoomPan(boolean isChangedToPotrait) {
        mZoomManager.updateConfigurationChanges(isChangedToPotrait);
    }

    /**
     * Distance between the first two pointers, so the event needs at least two. For example,
     * (100,100) and (400,500) give a span of 500.
     */
    float getSpan(MotionEvent aEvent) {
        float x = aEvent.getX(0) - aEvent.getX(1);
        float y = aEvent.getY(0) - aEvent.getY(1);
        return (float) Math.hypot(x, y);
    }

    /**
     * Average of all pointer positions, reusing pt when one is passed. For example, (100,100) and
     * (300,500) give (200,300).
     */
    float[] getCenter(MotionEvent aEvent, float[] pt) {
        int pointerCount = aEvent.getPointerCount();
        if (pt == null) {
            pt = new float[2];
        }
        pt[0] = aEvent.getX(0);
        pt[1] = aEvent.getY(0);
        for (int i = 1; i < pointerCount; i++) {
            pt[0] += aEvent.getX(i);
            pt[1] += aEvent.getY(i);
        }
        pt[0] /= pointerCount;
        pt[1] /= pointerCount;
        return pt;
    }

    /**
     * Maps a screen point through the inverse matrix to page coordinates. At scale 2 with
     * translation (100,0), the screen point (300,50) becomes (300-100)/2 and 50/2, which is
     * (100,25).
     */
    float[] getConcreteCenter(float[] concreteCenter, final float[] relativeCenter) {
        if (concreteCenter == null) {
            concreteCenter = new float[2];
        }
        concreteCenter[0] = relativeCenter[0];
        concreteCenter[1] = relativeCenter[1];
        mInputMatrix.mapPoints(concreteCenter);
        return concreteCenter;
    }

    /**
     * INIT means idle, WAIT means one finger is buffered, DRAW means events go to the drawing
     * view, and ZOOM_PAN means a pinch. GESTURE_PAN_INIT is never set in this class, so only
     * setState can lead to the one-finger GESTURE_PAN.
     */
    static enum STATE {
        INIT, WAIT, DRAW, ZOOM_PAN, GESTURE_PAN_INIT, GESTURE_PAN
    }

    /**
     * The DrawManager's link to the render thread: redraw wakes the thread, and hadRedraw is
     * called by that thread after each frame.
     */
    private class ViewDrawListener implements DrawListener {
        public ViewDrawListener() {
        }

        @Override
        public void redraw() {
            // Condition.signalAll must be called while holding the lock, so the flag update and
            // the signal happen under mDrawLock.
            mDrawLock.lock();
            mDrawFlag = true;
            mDrawCondition.signalAll();
            mDrawLock.unlock();
        }

        public void hadRedraw() {
            // Called from the render thread while it already holds mDrawLock, which works because
            // the lock is reentrant.
            mDrawLock.lock();
            mDrawFlag = false;
            mDrawLock.unlock();
            mCanvasManager.setDrawingThreadEnd(true);
        }
    }

    /**
     * Static, so it reaches the view only through mInstance, which others can clear to make it
     * finish.
     */
    private static class ViewThread extends Thread {
        private DrawingHolderView mInstance;
        private boolean mRunning = true;
        /**
         * A separate copy of the view's lock, so the finally block can still unlock after
         * mInstance has been cleared.
         */
        private Lock drawLock;

        public ViewThread(DrawingHolderView aInstance, Lock drawLock) {
            mInstance = aInstance;
            this.drawLock = drawLock;
        }

        public void stopThread() {
            // Clearing the flag alone would not wake a thread parked in await; redraw sets
            // mDrawFlag and signals, so the woken thread can render one last frame before the
            // outer loop sees mRunning false.
            mRunning = false;
            if (mInstance != null && mInstance.mDrawListener != null) {
                mInstance.mDrawListener.redraw();
            }
        }

        @Override
        public void run() {
            // Run forever ....
            while (mRunning) {
                // Be sure only run if the instance is still alive
                if (mInstance == null)
                    return;
                try {
                    // Taken on every pass and released in the finally block on every path,
                    // including exceptions.
                    mInstance.mDrawLock.lock();
                    // Only draw if we are not ordered to stop
                    if (mRunning && mInstance != null) {
                        // A loop rather than a single wait, so a wakeup with neither flag set goes
                        // back to waiting.
                        while (!mInstance.mDrawFlag && !mInstance.mZoomFlag) {
                            mInstance.mDrawCondition.await();
                            if (mInstance == null) {
                                // If the view was detached while waiting, throwing here jumps to
                                // the empty catch and then the finally unlock, and the top of the
                                // loop then returns.
                                throw new InterruptedException("DrawingView is destroyed");
                            }
                        }
                        if (mInstance.mZoomFlag) {
                            // Rebuilds the shared view matrix from the listener's current scale
                            // and translation before this frame uses it.
                            mInstance.mZoomManager.setViewMatrix(mInstance.mViewMatrix);
                            mInstance.mZoomManager.hadZoomed();
                        }
                        // Ok, obtain a lock on the canvas an render the element. This call just rasterises the elements and does not contain
                        // any synchronisation code
                        final SurfaceHolder holder = mInstance.mHolder;
                        // lockCanvas returns null when the surface is not available; nothing is
                        // drawn then, the flags stay set, and the next pass tries again.
                        Canvas canvas = holder.lockCanvas(holder.getSurfaceFrame());
                        if (canvas != null) {
                            canvas.save();
                            try {
                                // Maps the page's corners to screen space. At scale 0.5 with
                                // translation (100,0), a 1000x2000 page lands at
                                // (100,0)-(600,1000).
                                mInstance.mCorners[0] = 0;
                                mInstance.mCorners[1] = 0;
                                mInstance.mCorners[2] = mInstance.CANVASWIDTH;
                                mInstance.mCorners[3] = mInstance.CANVASHEIGHT;
                                mInstance.mViewMatrix.mapPoints(mInstance.mCorners);
                                // Fills the whole surface first, then clips, so only the page
                                // rectangle takes the drawing and the rest stays grey.
                                canvas.drawColor(backgroundColor);
                                canvas.clipRect(mInstance.mCorners[0], mInstance.mCorners[1], mInstance.mCorners[2],
                                        mInstance.mCorners[3]);
                                // The clip was set before the matrix, so it is in screen pixels;
                                // the DrawManager then draws in page coordinates.
                                canvas.setMatrix(mInstance.mViewMatrix);
                                mInstance.mCanvasManager.draw(canvas);
                                // Flags are cleared only after a draw that did not throw, so a
                                // failed frame is tried again.
                                mInstance.mDrawListener.hadRedraw();
                            } finally {
                                // Unlock the lock and make the canvas available to the rendering process
                                canvas.restore();
                                holder.unlockCanvasAndPost(canvas);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                } catch (IllegalStateException e) {
                    // Logged without stopping the loop, so the thread tries again on the next
                    // pass.
                    Logger.e(TAG, "ViewThread", e);
                } catch (NullPointerException e) {
                    Logger.e(TAG, "ViewThread", e);
                } finally {
                    if (drawLock != null) {
                        drawLock.unlock();
                    }
                }
            }
            // Drops the reference to the view once the loop ends.
            mInstance = null;
        }
    }

    /**
     * Introducing a zoom/pan capability by generating a Matrix containing the transformations.
     * The transformations are performed when drawing, by setting this matrix to be iunstructed on canvas.
     * Also generating the inverse matrix, i'e the matrix able to reproduce the same transformation by inversing both
     * the order and the sense of each inner operation.
     * The inverse matrix is used on touch-based input, in order to ensure that the points are corrected positioned on
     * canvas.
     */
    public class ZoomPanTouchListener implements OnTouchListener {
        /**
         * Tolerance used by areEqual to compare scale factors that are computed from divisions.
         */
        public static final float FLOAT_TOLERANCE = 5e-8f;
        private Matrix mViewMatrix;
        private Matrix mInputMatrix;
        /**
         * The view transform is screen = page × mScale + (mTranslateX, mTranslateY).
         */
        private float mScale = 1.0f;
        /**
         * The scale at the start of the current pinch; updateZoom adds the span change to it, and
         * it is updated when a gesture ends.
         */
        private float mPreviousScale = 1.0f; //Previous scale
        private float mTranslateX = 0.0f;
        private float mTranslateY = 0.0f;
        /**
         * The finger distance when the pinch began.
         */
        private float mInitialSpan;
        /**
         * The finger centre in screen pixels at gesture start, and the page point under it at that
         * moment; updateTranslation keeps that page point under the moving centre.
         */
        private float[] mInitialCenterZoomScreen;
        private float[] mCenterZoomScreen;
        private float[] mInitialCenterZoomConcrete;
        private STATE mState = STATE.INIT;
        /**
         * Events held while in WAIT, replayed to the drawing view once the touch turns out to be a
         * stroke.
         */
        private List<MyMotionEvent> mPreviousEvents = new ArrayList<MyMotionEvent>();
        private DrawManager mDelegate;

        public ZoomPanTouchListener(DrawManager aDelegate) {
            mDelegate = aDelegate;
        }

        public void setViewMatrix(Matrix viewMatrix) {
            // Scale, then translate. For example, scale 2 with translation (-50,10) sends page
            // (100,100) to screen (150,210).
            viewMatrix.setScale(mScale, mScale);
            viewMatrix.postTranslate(mTranslateX, mTranslateY);
            mViewMatrix = viewMatrix;
        }

        public void setInputMatrix(Matrix inputMatrix) {
            // The exact inverse, which translates back and then divides. For example, (150,210)
            // becomes (200,200) and then (100,100).
            inputMatrix.setTranslate(-mTranslateX, -mTranslateY);
            inputMatrix.postScale(1.0f / mScale, 1.0f / mScale);
            mInputMatrix = inputMatrix;
        }

        public Matrix getViewMatrix() {
            return mViewMatrix;
        }

        public Matrix getInputMatrix() {
            return mInputMatrix;
        }

        /**
         * change and the forwarding paths use this without a null check, so setDrawingView must be
         * called before touches arrive.
         */
        private DrawingView drawView;

        public void setDrawingView(DrawingView drawView) {
            this.drawView = drawView;
        }

        /**
         * Commits a finished gesture: rebuilds the inverse matrix, passes it to the DrawManager,
         * and gives the drawing view the page's screen extent. For example, translation 100 and
         * width 800 give an x boundary of 100 to 900. The view matrix is rebuilt on the render
         * thread instead.
         */
        private void change() {
            setInputMatrix(mInputMatrix);
            mCanvasManager.setInputMatrix(mInputMatrix);
            drawView.setXBoundary(mTranslateX, mTranslateX + mCanvasWidth);
            drawView.setYBoundary(mTranslateY, mTranslateY + mCanvasHeight);
        }

        /**
         * Starts at 0, so the first MOVE from a view whose id is not 0 is taken as a view change
         * and consumed.
         */
        private int previousViewId;
        /**
         * Set on DOWN and cleared by movement; if it is still set at UP in WAIT, a synthetic down
         * and a one-pixel move are fed to the drawing view, so a tap is not lost.
         */
        boolean needSimulateMoveAction = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean needBoundaryEffect;

            // Returning false leaves the event unconsumed once close has cleared the delegate.
            if (mDelegate == null) {
                return false;
            }

            needBoundaryEffect = Features.isNeedDrawingBoundaryEffect();

            if (needBoundaryEffect) {
                enableEdgeEffect(event);
            }

            // getAction is not masked, so pointer-down and pointer-up events carry an index and
            // land in default; a second finger is noticed only on the next MOVE that reports two
            // pointers.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    needSimulateMoveAction = true;
                    doUndoOnceIfZoom = false;
                    // A snapshot taken so a MOVE can tell whether this gesture has already added
                    // to the drawing stack.
                    mLastDrawingStackSize = mCanvasManager.getDrawingStackSize();
                    // One finger from idle is not drawn yet; it is buffered until it moves far
                    // enough to count as a stroke.
                    if (mState == STATE.INIT && event.getPointerCount() == 1) {
                        mState = STATE.WAIT;
                        mPreviousEvents.add(new MyMotionEvent(event.getAction(), event.getX(), event.getY(),
                                event.getPointerCount()));
                    } else if (mState == STATE.INIT && event.getPointerCount() >= 2) {
                        mState = STATE.ZOOM_PAN;
                        initZoom(event);
                        mDelegate.onZoomStart();
                    } else if (mState == STATE.GESTURE_PAN_INIT) {
                        mState = STATE.GESTURE_PAN;
                        initPan(event);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    int currentViewId;
                    currentViewId = view.getId();
                    // MOVE events from a different view than the last one are consumed without any
                    // action; only repeats from the same view id are processed.
                    if (previousViewId != currentViewId) {
                        // it seems that OnTouch method is called several times form different touch node
                        // but we only should call once
                        previousViewId = currentViewId;
                        return true;
                    } else {
                        previousViewId = currentViewId;
                    }
                    // Without the low-sensitivity feature, any movement cancels the simulated tap.
                    if (!mIsLowSensitiveToDrawTouch) {
                        needSimulateMoveAction = false;
                    }
                    // True when the drawing stack has grown since DOWN.
                    boolean bCompareLastStackfromLocalData = mCanvasManager.getDrawingStackSize()
                            - mLastDrawingStackSize > 0;
                    // A stroke started by one finger and then joined by a second is undone once,
                    // 10 ms later on the handler of the current thread; clearing the flag stops a
                    // repeat.
                    if (doUndoOnceIfZoom && event.getPointerCount() >= 2 && bCompareLastStackfromLocalData) {
                        doUndoOnceIfZoom = false;
                        Handler undoHandler = new Handler();
                        undoHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doUndoForZoom();
                            }
                        }, 10);
                    }
                    if (mState == STATE.WAIT && event.getPointerCount() == 1) {
                        doUndoOnceIfZoom = true;
                        // Once the finger has really moved, the buffered events and then this one
                        // are replayed, so the stroke starts at the original down point.
                        if (trueMove(event)) {
                            mState = STATE.DRAW;
                            for (MyMotionEvent myMotionEvent : mPreviousEvents) {
                                drawView.onTouch(view, myMotionEvent);
                            }
                            drawView.onTouch(view, event);
                            mPreviousEvents.clear();
                        } else {
                            mPreviousEvents.add(new MyMotionEvent(event.getAction(), event.getX(), event.getY(),
                                    event.getPointerCount()));
                        }
                    } else if (mState == STATE.WAIT && event.getPointerCount() >= 2) {
                        mState = STATE.ZOOM_PAN;
                        initZoom(event);
                    } else if (mState == STATE.ZOOM_PAN && event.getPointerCount() >= 2) {
                        updateZoomAndPan(event);
                    } else if (mState == STATE.GESTURE_PAN) {
                        updatedPan(event);
                    } else if (mState == STATE.DRAW) {
                        if (event.getPointerCount() >= 2) {
                            drawView.onTouch(view, event);
                            mState = STATE.ZOOM_PAN;
                            initZoom(event);
                        } else {
                            drawView.onTouch(view, event);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A tap with no movement: a synthetic down and a move one pixel diagonally are
                    // sent at the lift point. The state becomes DRAW, so the branch below forwards
                    // this UP, and the buffered events are dropped unreplayed.
                    if (needSimulateMoveAction && mState == STATE.WAIT && event.getPointerCount() == 1) {
                        mState = STATE.DRAW;

                        long downTime = System.currentTimeMillis();
                        long eventTime = System.currentTimeMillis() + 1;
                        float x = event.getX();
                        float y = event.getY();
                        int emetaState = 0;

                        MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y,
                                emetaState);
                        MotionEvent moveEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x + 1,
                                y + 1, emetaState);
                        drawView.onTouch(view, downEvent);
                        drawView.onTouch(view, moveEvent);
                    }
                    needSimulateMoveAction = false;
                    if (needBoundaryEffect && mEndEffectAni != null) {
                        mEndEffectAni.setTurnOnEndEffectTopBottom(false);
                        mEndEffectAni.setTurnOnEndEffectLeftRight(false);
                        mEndEffectAni.releaseEdgeEffects();
                    }
                    doUndoOnceIfZoom = false;
                    // Ends a pinch or pan by committing the matrices and boundaries and storing
                    // the scale as the base for the next pinch.
                    if (mState == STATE.ZOOM_PAN || mState == STATE.GESTURE_PAN) {
                        closeAction();
                        mDelegate.onZoomStop();
                    } else if (mState == STATE.WAIT && event.getPointerCount() == 1) {
                        for (MyMotionEvent myMotionEvent : mPreviousEvents) {
                            drawView.onTouch(view, myMotionEvent);
                        }
                        mPreviousEvents.clear();
                        drawView.onTouch(view, event);
                    } else if (mState == STATE.DRAW && event.getPointerCount() == 1) {
                        drawView.onTouch(view, event);
                    }
                    // Every UP returns the state machine to idle with an empty buffer.
                    mState = STATE.INIT;
                    mPreviousEvents.clear();
                    break;

                // Other actions, including the unmasked pointer actions, change no state.
                default:
                    break;
            }
            return true;
        }

        // A move only counts once it leaves the first recorded point by more than 3px,
        // or once more than 5 events have been buffered
        private boolean trueMove(MotionEvent aEvent) {
            boolean result = true;
            if (mPreviousEvents.size() <= 5) {
                // WAIT always holds at least the DOWN event here. For example, a first point of
                // (100,100) and a current point of (103,102) are about 3.6 pixels apart, which
                // counts as a move, while (102,102) at about 2.8 does not.
                MyMotionEvent firstOne = mPreviousEvents.get(0);
                result = Math.hypot(aEvent.getX() - firstOne.getX(), aEvent.getY() - firstOne.getY()) > 3;
            }
            return result;
        }

        private void closeAction() {
            change();
            // Later pinches scale from the scale the gesture ended on.
            mPreviousScale = mScale;
        }

        private void updateZoomAndPan(MotionEvent aEvent) {
            // Scale is updated before translation, because the translation uses the new scale.
            updateZoom(aEvent);
            updateTranslation(aEvent);
            redraw();
        }

        private void updatedPan(MotionEvent aEvent) {
            updateTranslation(aEvent);
            redraw();
        }

        private void updateZoom(MotionEvent aEvent) {
            float span = getSpan(aEvent);
            float dSpan = span - mInitialSpan;
            // Scale changes linearly, by 0.0025 per pixel of span. For example, a previous scale
            // of 1 with the span going from 300 to 700 gives 2.0, before clamping.
            mScale = mPreviousScale + 0.0025f * dSpan;
            limitScale();
        }

        private void updateTranslation(MotionEvent aEvent) {
            mCenterZoomScreen = getCenter(aEvent, mCenterZoomScreen);
            // Keeps the anchored page point under the current finger centre. For example, page
            // point (200,300) at scale 2 with the centre at (500,700) gives translation (100,100),
            // and 200×2+100 = 500.
            mTranslateX = -mInitialCenterZoomConcrete[0] * mScale + mCenterZoomScreen[0];
            mTranslateY = -mInitialCenterZoomConcrete[1] * mScale + mCenterZoomScreen[1];
            limitDrag();
        }

        private void initZoom(MotionEvent aEvent) {
            mInitialSpan = getSpan(aEvent);
            initDrag(aEvent);
        }

        private void initPan(MotionEvent aEvent) {
            initDrag(aEvent);
        }

        private void initDrag(MotionEvent aEvent) {
            mInitialCenterZoomScreen = getCenter(aEvent, mInitialCenterZoomScreen);
            // Uses the input matrix as of the last committed gesture, which is the transform
            // currently on screen between gestures.
            mInitialCenterZoomConcrete = getConcreteCenter(mInitialCenterZoomConcrete, mInitialCenterZoomScreen);
        }

        public void redraw() {
            // Sets mZoomFlag, so the render thread rebuilds the view matrix from the new values
            // before its next frame.
            mDrawLock.lock();
            mZoomFlag = true;
            mDrawCondition.signalAll();
            mDrawLock.unlock();
        }

        public void hadZoomed() {
            // Called by the render thread while it holds mDrawLock, which is allowed because the
            // lock is reentrant.
            mDrawLock.lock();
            mZoomFlag = false;
            mDrawLock.unlock();

        }

        /**
         * Reset the Pan values for the position fit current orientation
         */
        public void resetZoomPan() {
            // A page smaller than the display is centred on that axis; otherwise it is aligned
            // top-left. For example, a 900-pixel page on a 1080-pixel display gets x = 90.
            mTranslateX = 0;
            mTranslateY = 0;
            if (mCanvasWidth < mCurrentDisplayWidth) {
                mTranslateX = (mCurrentDisplayWidth - mCanvasWidth) / 2f;
            }
            if (mCanvasHeight < mCurrentDisplayHeight) {
                mTranslateY = (mCurrentDisplayHeight - mCanvasHeight) / 2f;
            }
            change();
            redraw();
        }

        public void updateConfigurationChanges(boolean isPotrait) {
            // Portrait raises the scale to at least the portrait default. A page at either default
            // scale snaps to portrait and is re-centred, while a custom zoom keeps its scale and
            // only has its position clamped.
            if (isPotrait) {
                if (mScale < DEFAULT_PORTRAIT_SCALEFACTOR) {
                    mScale = DEFAULT_PORTRAIT_SCALEFACTOR;
                }

                if (areEqual(mScale, DEFAULT_PORTRAIT_SCALEFACTOR) || areEqual(mScale, DEFAULT_LANDSCAPE_SCALEFACTOR)) {
                    mScale = DEFAULT_PORTRAIT_SCALEFACTOR;
                    mCanvasHeight = CANVASHEIGHT * mScale;
                    mCanvasWidth = CANVASWIDTH * mScale;
                    resetZoomPan();
                } else {
                    mCanvasHeight = CANVASHEIGHT * mScale;
                    mCanvasWidth = CANVASWIDTH * mScale;
                    limitDrag();
                    change();
                    redraw();
                }
            } else {
                // Landscape snaps to the landscape default only from the portrait default scale;
                // any other zoom is kept and clamped.
                if (areEqual(mScale, DEFAULT_PORTRAIT_SCALEFACTOR)) {
                    mScale = DEFAULT_LANDSCAPE_SCALEFACTOR;
                    mCanvasHeight = CANVASHEIGHT * mScale;
                    mCanvasWidth = CANVASWIDTH * mScale;
                    resetZoomPan();
                } else {
                    mCanvasHeight = CANVASHEIGHT * mScale;
                    mCanvasWidth = CANVASWIDTH * mScale;
                    limitDrag();
                    change();
                    redraw();
                }
            }
            // Makes the next pinch start from the adjusted scale, ends any zoom in the delegate,
            // and switches off the edge glows.
            mPreviousScale = mScale;
            mDelegate.onZoomStop();
            if (mEndEffectAni != null) {
                mEndEffectAni.setTurnOnEndEffectTopBottom(false);
                mEndEffectAni.setTurnOnEndEffectLeftRight(false);
                mEndEffectAni.releaseEdgeEffects();
            }

        }

        private boolean areEqual(float first, float second) {
            // The exact test is done first, and the tolerance handles values that differ only by
            // rounding.
            return first == second || Math.abs(first - second) <= FLOAT_TOLERANCE;
        }

        public void limitScale() {
            // Zoom is capped at 3x; the minimum is the landscape height ratio in landscape and 1
            // in any other orientation.
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mScale > 3f) {
                    mScale = 3f;
                } else if (mScale < mLandMinZoomFactor) {
                    mScale = mLandMinZoomFactor;
                }
            } else {
                if (mScale > 3f) {
                    mScale = 3f;
                } else if (mScale < 1f) {
                    mScale = 1f;
                }
            }
        }

        /**
         * In order to ensure that the limit calculation is correct we assume that the content is always bounded by
         * the Height and Width defined and the initials values. This linited calculation is based on the
         * current dislpay dimensions (To avoid showing the previous page later scroll).
         */
        public void limitDrag() {
            // The size is recomputed first, because every bound below depends on the scale.
            mCanvasWidth = CANVASWIDTH * mScale;
            mCanvasHeight = CANVASHEIGHT * mScale;
            boolean needBoundaryEffect = Features.isNeedDrawingBoundaryEffect();
            // Translation is kept within [display − page, 0]. With a 2000-pixel page on a
            // 1000-pixel display, -1200 is clamped to -1000 and the horizontal glow is switched
            // on.
            if (mTranslateX < -mCanvasWidth + mCurrentDisplayWidth) {
                mTranslateX = -mCanvasWidth + mCurrentDisplayWidth;
                // When the page is narrower, the bounds invert: a 600-pixel page on a 1000-pixel
                // display gives 400, halved to 200, which centres it.
                if (mCanvasWidth < mCurrentDisplayWidth) {
                    mTranslateX = mTranslateX / 2f;
                }
                if (needBoundaryEffect && mEndEffectAni != null) {
                    mEndEffectAni.setTurnOnEndEffectLeftRight(true);
                }

            } else if (mTranslateX > 0) {
                mTranslateX = 0;
                if (mCanvasWidth < mCurrentDisplayWidth) {
                    mTranslateX = -mCanvasWidth + mCurrentDisplayWidth;
                    mTranslateX = mTranslateX / 2f;
                }
                if (needBoundaryEffect && mEndEffectAni != null) {
                    mEndEffectAni.setTurnOnEndEffectLeftRight(true);
                }
            } else if (mTranslateX < 0
                    && mTranslateX > (-mCanvasWidth + mCurrentDisplayWidth) && mEndEffectAni != null) {
                mEndEffectAni.setTurnOnEndEffectLeftRight(false);
            }

            // The same clamping and centring as for x, applied to the vertical axis and the top
            // and bottom glow.
            if (mTranslateY < -mCanvasHeight + mCurrentDisplayHeight) {
                mTranslateY = -mCanvasHeight + mCurrentDisplayHeight;
                if (mCanvasHeight < mCurrentDisplayHeight) {
                    mTranslateY = mTranslateY / 2f;
                }
                if (needBoundaryEffect && mEndEffectAni != null) {
                    mEndEffectAni.setTurnOnEndEffectTopBottom(true);
                }
            } else if (mTranslateY > 0) {
                mTranslateY = 0;
                if (mCanvasHeight < mCurrentDisplayHeight) {
                    mTranslateY = -mCanvasHeight + mCurrentDisplayHeight;
                    mTranslateY = mTranslateY / 2f;
                }
                if (needBoundaryEffect && mEndEffectAni != null) {
                    mEndEffectAni.setTurnOnEndEffectTopBottom(true);
                }
            } else if ((mTranslateY < 0)
                    && (mTranslateY > (-mCanvasHeight + mCurrentDisplayHeight))
                    && mEndEffectAni != null) {
                mEndEffectAni.setTurnOnEndEffectTopBottom(false);
            }
        }
    }

    private void doUndoForZoom() {
        // The undo runs 10 ms after being posted, and close may have cleared the manager by then.
        if (mCanvasManager != null) {
            mCanvasManager.undoForZoom();
        }
    }

    public void clearEdgeEffect() {
        // Destroys the effect and drops it, so every later edge-effect call is skipped.
        if (mEndEffectAni != null) {
            mEndEffectAni.onDestroy();
            mEndEffectAni = null;
        }
    }

    /**
     * DOWN records the start point, MOVE checks whether to show a glow, and UP releases the glows.
     */
    private void enableEdgeEffect(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mBeforePointX = event.getX(0);
                mBeforePointY = event.getY(0);
                mStartTouchPointX = mBeforePointX;
                mStartTouchPointY = mBeforePointY;
                break;
            case MotionEvent.ACTION_UP:
                if (mEndEffectAni != null) {
                    mEndEffectAni.releaseEdgeEffects();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                enableEdgeEffectActionMove(event);
                break;
            default:
                break;
        }
    }

    /**
     * Total travel is start minus current, so it is positive when the finger has gone left or up;
     * step travel is current minus previous, so it is negative when the finger is moving left or
     * up now.
     */
    private void enableEdgeEffectActionMove(MotionEvent event) {

        float pointX = event.getX(0);
        float pointY = event.getY(0);
        float moveRangeXinTime = pointX - mBeforePointX;
        float moveRangeYinTime = pointY - mBeforePointY;

        float moveRangeX = mStartTouchPointX - pointX;
        float moveRangeY = mStartTouchPointY - pointY;

        if (mEndEffectAni != null) {
            if (mEndEffectAni.isEndEffectLeftRightOn()) {
                // Right glow: the finger has gone more than 75 pixels left and is still moving
                // left. For example, start (500,500) and now (400,450) give 100 and 50, a ratio of
                // 2 > 0.7, which calls setEndEffect with 100.
                if (moveRangeX > EFFECT_MIN_DISTANCE && moveRangeXinTime < 0) {
                    if (moveRangeY == 0
                            || (moveRangeY != 0 && (moveRangeX > EFFECT_MAX_DISTANCE
                                    || (moveRangeX < EFFECT_MAX_DISTANCE && Math
                                            .abs(moveRangeX / moveRangeY) > EFFECT_MIN_MOVE_RATE)))) {
                        if (mEndEffectAni != null) {
                            mEndEffectAni.setEndEffect(END_EFFECT_RIGHT, moveRangeX, event);
                        }
                    }
                } else if (-moveRangeX > EFFECT_MIN_DISTANCE && moveRangeXinTime > 0) {
                    if (moveRangeY == 0
                            || (moveRangeY != 0 && (moveRangeX > EFFECT_MAX_DISTANCE
                                    || (moveRangeX < EFFECT_MAX_DISTANCE && Math
                                            .abs(moveRangeX / moveRangeY) > EFFECT_MIN_MOVE_RATE)))
                            && mEndEffectAni != null) {
                        mEndEffectAni.setEndEffect(END_EFFECT_LEFT, -moveRangeX, event);
                    }
                }
            }
            if (mEndEffectAni.isEndEffectTopBottomOn()) {
                // The vertical glows follow the same rules with the axes swapped: dragging up
                // shows the bottom glow and dragging down shows the top glow.
                if (moveRangeY > EFFECT_MIN_DISTANCE && moveRangeYinTime < 0) {
                    if (moveRangeX == 0
                            || (moveRangeX != 0 && (moveRangeY > EFFECT_MAX_DISTANCE
                                    || (moveRangeY < EFFECT_MAX_DISTANCE && Math
                                            .abs(moveRangeY / moveRangeX) > EFFECT_MIN_MOVE_RATE)))) {
                        mEndEffectAni.setEndEffect(END_EFFECT_BOTTOM, moveRangeY, event);
                    }
                } else if (-moveRangeY > EFFECT_MIN_DISTANCE && moveRangeYinTime > 0) {
                    if (moveRangeX == 0
                            || (moveRangeX != 0 && (moveRangeY > EFFECT_MAX_DISTANCE
                                    || (moveRangeY < EFFECT_MAX_DISTANCE && Math
                                            .abs(moveRangeY / moveRangeX) > EFFECT_MIN_MOVE_RATE)))) {
                        mEndEffectAni.setEndEffect(END_EFFECT_TOP, -moveRangeY, event);
                    }
                }
            }
            // The previous point is updated only when an effect object exists.
            mBeforePointX = pointX;
            mBeforePointY = pointY;
        }
    }
}
