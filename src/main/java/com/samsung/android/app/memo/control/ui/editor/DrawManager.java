/*
 * Keeps a freehand sketch as an opaque bitmap plus an ordered list of stroke operations, turning
 * touch events into strokes and offering undo, redo and clear-all. Touches go through onTouch and
 * are mapped by the input matrix. They are then passed to the current pen, which returns an
 * operation that addOperation appends, and finishOp paints that operation onto the committed
 * bitmap. A second bitmap holds only the base layer, so backup() can rebuild the picture by
 * repainting that layer and replaying every remaining operation. Stack and canvas changes
 * synchronize on the main canvas, and most changes end with a redraw request to the listener.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.app.memo.model.editor.ISketch;
import com.samsung.android.app.memo.model.editor.LineSketch;
import com.samsung.android.app.memo.model.editor.PaintState;
import com.samsung.android.app.memo.view.editor.DrawingHolderView;
import com.samsung.android.app.memo.view.editor.DrawingView;
import com.samsung.android.app.memo.view.editor.PanningBarView;

import java.util.LinkedList;

public class DrawManager implements View.OnTouchListener , CanvasHelperZoomPadListener, DrawingView.OnDrawingEndListener{
    /**
     * Cap on the redo stack: undo only pushes while mUndo holds at most this many entries, and the
     * undo button is disabled once it reaches this size.
     */
    private static final int MAX_UNDO = 50;
    /**
     * Minimum gap in milliseconds between accepted undo or redo calls; quicker repeats are
     * ignored.
     */
    private static final long minClickDiff = 200;
    
    public interface DrawListener {

        public void redraw();

    }

    /**
     * Plain copy of the fields onTouch needs, so the drawing logic can be fed without a real
     * MotionEvent. The action is stored unmasked, so pointer-down and pointer-up of extra fingers
     * carry index bits and fall to onTouch's default branch.
     */
    public static class MyMotionEvent {

        int action;

        float x;

        float y;
        
        int pointerCount;

        public MyMotionEvent(int aAction, float aX, float aY, int pointerCount) {
            action = aAction;
            x = aX;
            y = aY;
            this.pointerCount = pointerCount;
        }

        public int getAction() {
            return action;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
        
        public int getPointerCount(){
            return pointerCount;
        }
    }

    private DrawListener mDrawListener;
    
    private UndoRedoUpdateListner mUndoRedoUpdateListner;

    /**
     * Committed picture shown by draw(): the base layer with every finished operation painted on
     * top.
     */
    private final Bitmap mBackgroundImage;

    /**
     * Base layer only (fill colour and any loaded image, no strokes); backup() paints it first on
     * each rebuild.
     */
    private final Bitmap mBackgroundImageBackUP;

    /**
     * Image loaded by putBitmapAsBackground; backup() draws it back when isBitMapUndo is set, and
     * it is recycled once a new stroke makes that restore impossible.
     */
    private Bitmap mEditBitmap;
    
    private final Canvas mBackgroundCanvas;

    private final Canvas mBackgroundCanvasBackUP;
    
    private ISketch mCurrentPenType;

    /**
     * Operations currently shown, oldest first; backup() replays them in this order.
     */
    LinkedList<ISketchDrawing> mDrawingOperations;

    /**
     * Redo stack: undone operations are pushed at the front and redo takes from the front. clear()
     * stores the removed operations between two null markers, e.g. [null, A, B, C, null] for
     * strokes A, B, C, so undo can restore them as a group.
     */
    LinkedList<ISketchDrawing> mUndo;

    private Matrix mInputMatrix = new Matrix();

    private final Paint mDitherPaint = new Paint();

    /**
     * Set when the last undo restored a cleared group, making the next redo repeat clear().
     */
    private boolean isClearAll = false;

    private boolean mIsFromClearAll = false;

    /**
     * When set, the next backup() first draws mEditBitmap into both layers, bringing back an image
     * wiped by clear().
     */
    private boolean isBitMapUndo = false;
    
    private PanningBarView mPanningBarView;

    private final PaintState mPaintState = new PaintState();
    
    private boolean isEditMode;
    
    private DrawingHolderView canvasView;
    
    private boolean isDirty = false;
    
    private boolean isDrawingOpRuning = false;
    
    /**
     * Raw view coordinates of the last touch, before matrix mapping; finishCurrentDrawing reuses
     * them for a synthetic ACTION_UP.
     */
    private float lastX, lastY;

    /**
     * Static, so the undo and redo throttles are shared by every instance.
     */
    private static long lastUndoClickTime = 0L;

    private static long lastRedoClickTime = 0L;
    
    /**
     * Set from outside through setDrawingThreadEnd; onDrawingEnd polls it after committing a
     * stroke.
     */
    private boolean isDrawingThreadEnd;
    
    /**
     * Both bitmaps are ARGB_8888 at the given size and start filled with the sub colour. OR-ing
     * with 0xff000000 forces alpha to 255, so 0x00FFFFFF becomes 0xFFFFFFFF.
     */
    public DrawManager(int aWidth, int aHeight) {
        isEditMode = false;
        
        mBackgroundImage = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        mBackgroundCanvas = new Canvas(mBackgroundImage);
        
        mBackgroundImageBackUP = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        mBackgroundCanvasBackUP = new Canvas(mBackgroundImageBackUP);
        
        mBackgroundCanvas.drawColor(0xff000000 | mPaintState.getSubColor(), PorterDuff.Mode.SRC);
        mBackgroundCanvasBackUP.drawColor(0xff000000 | mPaintState.getSubColor());
        mDrawingOperations = new LinkedList<ISketchDrawing>();
        mUndo = new LinkedList<ISketchDrawing>();
       
        mCurrentPenType = new LineSketch(this);
        mDitherPaint.setAntiAlias(true);
        mDitherPaint.setFilterBitmap(true);
        mDitherPaint.setDither(true);
    }

    public PaintState getPaintState() {
        return mPaintState;
    }
    
    public void clear() {
        clear(mPaintState.getSubColor());
    }

    /**
     * Wipes both layers to aColor, forced opaque, and moves every operation to the redo stack as a
     * null-bracketed group, calling undoOp on each from newest to oldest. mUndoRedoUpdateListner
     * must already be set.
     */
    public void clear(int aColor) {
        synchronized (mBackgroundCanvas) {
            mBackgroundCanvas.drawColor(0xff000000 | aColor, PorterDuff.Mode.SRC);
            mBackgroundCanvasBackUP.drawColor(0xff000000 | aColor);
            
            mUndoRedoUpdateListner.setEnableRedo(false);
            // Undo is offered only if there were operations to clear.
            mUndoRedoUpdateListner.setEnableUndo(mDrawingOperations.size() == 0 ? false : true);
            mUndo.clear();
            mUndo.addFirst(null);
            while (!mDrawingOperations.isEmpty()) {
                ISketchDrawing op = mDrawingOperations.removeLast();
                op.undoOp();
                mUndo.addFirst(op);
            }
            mUndo.addFirst(null);
            // Rebuilds the main bitmap from the freshly filled base layer, with no operations left
            // to replay.
            backup();
            // The flag is set after backup(), so the loaded image stays wiped now and is redrawn
            // by the backup() of the following undo.
            if (isEditMode && mEditBitmap != null) {
                mUndoRedoUpdateListner.setEnableUndo(true);
                isBitMapUndo = true;
                isDirty = true;
            }
            
            if(mCurrentPenType != null){
                mCurrentPenType.clearSketch();
            }
        }
        redraw();
    }

    public void setBitmapUndoFlag(boolean flag) {
        isBitMapUndo = flag;
    }
    
    /**
     * Reverts either the most recent clear-all group or the newest single operation, then rebuilds
     * the bitmap.
     */
    public void undo() {
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastUndoClickTime) >= minClickDiff) {
            synchronized (mBackgroundCanvas) {
                // A null at the end of mUndo means the last action was clear(). Drop that marker,
                // then pop operations from the end until the opening null, putting each back at
                // the front of mDrawingOperations so the original order returns.
                if (!mUndo.isEmpty() && mUndo.getLast() == null) {
                    mUndo.removeLast();
                    ISketchDrawing op = mUndo.removeLast();
                    while (op != null) {
                        op.undoOp();
                        mDrawingOperations.addFirst(op);
                        op = mUndo.removeLast();
                        mIsFromClearAll = true;

                    }
                    backup();
                    isDirty = false;
                    isClearAll = true;
                } else if (mDrawingOperations.size() != 0 && mUndo.size() <= MAX_UNDO) {
                    ISketchDrawing op = mDrawingOperations.removeLast();
                    op.undoOp();
                    mUndo.addFirst(op);
                    backup();
                    isClearAll = false;
                }

                // Redo stays enabled unless the redo stack is empty and neither clear flag is set.
                mUndoRedoUpdateListner.setEnableRedo(mUndo.size() == 0 && mIsFromClearAll != true && isClearAll != true ? false : true);
                mUndoRedoUpdateListner.setEnableUndo(mDrawingOperations.size() == 0 || mUndo.size() >= MAX_UNDO ? false : true);
            }
            redraw();
            lastUndoClickTime = currentClickTime;
        }
    }
    
    /**
     * Like undo() but without the click throttle and without keeping anything for redo. The single
     * branch discards the removed operation, and the group branch empties the cleared group
     * without restoring it to mDrawingOperations.
     */
    public void undoForZoom() {
        synchronized (mBackgroundCanvas) {
            if (!mUndo.isEmpty() && mUndo.getLast() == null) {
                mUndo.removeLast();
                ISketchDrawing op = mUndo.removeLast();
                while (op != null) {
                    op.undoOp();
                    op = mUndo.removeLast();
                    mIsFromClearAll = true;
                }
                backup();
                isClearAll = true;
            } else if (mDrawingOperations.size() != 0) {
                ISketchDrawing op = mDrawingOperations.removeLast();
                op.undoOp();
                backup();
                isClearAll = false;
            }

            mUndoRedoUpdateListner.setEnableUndo(mDrawingOperations.size() == 0  ? false : true);
        }
        
        redraw();
    }
    
    public int getDrawingStackSize() {
        return mDrawingOperations != null ? mDrawingOperations.size() : 0;
    }
    
    /**
     * Re-applies what undo removed. After a clear-all undo it clears again; otherwise it moves the
     * front of mUndo back to the end of mDrawingOperations and rebuilds.
     */
    public void redo() {
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastRedoClickTime) >= minClickDiff) {
            synchronized (mBackgroundCanvas) {
                if (isClearAll) {
                    clear();
                    isClearAll = false;
                    mUndoRedoUpdateListner.setEnableRedo(false);
                } else if (mUndo.size() != 0) {
                    ISketchDrawing op = mUndo.removeFirst();
                    if (op != null) {
                        op.redoOp();
                    }
                    mDrawingOperations.addLast(op);
                    backup();

                    mUndoRedoUpdateListner.setEnableRedo(mUndo.size() != 0 || mIsFromClearAll  == true ? true : false);
                } else if (mUndo.size() == 0 && mIsFromClearAll) {
                    clear();
                    mIsFromClearAll = false;
                    mUndoRedoUpdateListner.setEnableRedo(false);
                }
                
                mUndoRedoUpdateListner.setEnableUndo(mDrawingOperations.size() != 0 || isClearAll  == false ? true : false);
            }
            redraw();
            lastRedoClickTime = currentClickTime;
        }
    }

    /**
     * Rebuilds the main bitmap: it optionally restores mEditBitmap into both layers, paints the
     * base layer over the main canvas, then replays every remaining operation. All callers hold
     * the mBackgroundCanvas lock.
     */
    private void backup() {
        if (isBitMapUndo) {
            mBackgroundCanvas.drawBitmap(mEditBitmap, 0, 0, null);
            mBackgroundCanvasBackUP.drawBitmap(mEditBitmap, 0, 0, null);
            isBitMapUndo = false;
        }
        mBackgroundCanvas.drawBitmap(mBackgroundImageBackUP, 0, 0, mDitherPaint);
        if (mDrawingOperations.size() != 0) {
            for (ISketchDrawing op : mDrawingOperations) {
                op.drawOp(mBackgroundCanvas);
            }
        }
    }

    public void setInputMatrix(Matrix aInputMatrix) {
        mInputMatrix = aInputMatrix;
    }

    public Matrix getInputMatrix() {
        return mInputMatrix;
    }

    public void setDrawListener(DrawListener aDrawListener) {
        mDrawListener = aDrawListener;
    }
    
    public void setUndoRedoListner(UndoRedoUpdateListner listner) {
        mUndoRedoUpdateListner = listner;
    }

    public boolean isRedoEnable() {
        return mUndo != null && mUndo.size() != 0;
    }
    
    public boolean isUndoEnable() {
        return mDrawingOperations != null && mDrawingOperations.size() != 0;
    }

    /**
     * Registers this manager with the bar and shows the bar immediately.
     */
    public void setPanningView(PanningBarView mPanningBarView) {
        this.mPanningBarView = mPanningBarView;
        this.mPanningBarView.setInit(this);
        this.mPanningBarView.setVisibility(View.VISIBLE);
        this.mPanningBarView.showPanningBarView();
    }

    public DrawingHolderView getCanvasView() {
        return canvasView;
    }

    public void setCanvasView(DrawingHolderView canvasView) {
        this.canvasView = canvasView;
    }

    @Override
    public void onZoomStop() {

        if (mPanningBarView != null) {
            mPanningBarView.showPanningBarView();
        }
    }

    @Override
    public void onZoomStart() {

        if (mPanningBarView != null && mPanningBarView.getVisibility() == View.VISIBLE) {
            mPanningBarView.hidePanningBarDisplay();
        }
    }
    
    /**
     * Ends a stroke in progress by dispatching a synthetic ACTION_UP at the last raw touch
     * position, which onTouch then treats like a finger lift.
     */
    public void finishCurrentDrawing(View memoDrawingView) {
        if(isDrawingOpRuning){
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, lastX, lastY, 0);
            memoDrawingView.dispatchTouchEvent(event);
        }
    }
    
    public void setDrawingThreadEnd(boolean end){
        isDrawingThreadEnd = end;
    }
    
    /**
     * Commits a finished stroke handed over by the drawing view, then blocks the calling thread
     * polling isDrawingThreadEnd every 20 ms. After 10 polls, about 200 ms, it gives up and sets
     * the flag itself.
     */
    @Override
    public void onDrawingEnd(Path linePath, Paint linePaint) {
        isDrawingThreadEnd = false;
        addOperation(mCurrentPenType.addStroke(linePath, linePaint));
        mCurrentPenType.stopSketchDrawing();
        finishOp();
        
        int count = 0;
        while(!isDrawingThreadEnd){
            try {
                Thread.sleep(20);
                count++;
                if(count == 10)
                    isDrawingThreadEnd = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        isDrawingOpRuning = false;
    }

    @Override
    public boolean onTouch(View view , MotionEvent motionEvent) {
        return onTouch(view , new MyMotionEvent(motionEvent.getAction(), motionEvent.getX(), motionEvent.getY(), motionEvent.getPointerCount()));
    }

    public boolean onTouch(View view, MyMotionEvent motionEvent) {
        boolean ret = true;

        // Touches are ignored, though still reported as handled, only when not editing, nothing is
        // drawn yet and the paint colour equals the parsed clear colour.
        boolean isOkayToDraw = isEditMode || !isEmpty() || mPaintState.getPaint().getColor() != Color.parseColor(mPaintState.getClearColor());

        if (isOkayToDraw) {
            int action = motionEvent.getAction();
            
            lastX = motionEvent.getX();
            lastY = motionEvent.getY();
            
            float[] point = {lastX, lastY};
            // Maps the view point into bitmap coordinates through mInputMatrix; lastX and lastY
            // keep the unmapped values.
            mInputMatrix.mapPoints(point);
            if(mCurrentPenType != null){
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isDrawingOpRuning = true;
                    // The stroke becomes an operation at once, so draw() shows it live before
                    // finishOp commits it.
                    addOperation(mCurrentPenType.startSketchDrawing(point[0], point[1]));
                    break;
                case MotionEvent.ACTION_UP:
                    mCurrentPenType.stopSketchDrawing();
                    finishOp();
                    isDrawingOpRuning = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A second finger during a move ends the stroke instead of extending it.
                    if(motionEvent.getPointerCount() == 1){
                        mCurrentPenType.updateSketchPath(point[0], point[1]);
                    }else{
                        mCurrentPenType.stopSketchDrawing();
                        finishOp();
                        isDrawingOpRuning = false;
                    }
                    break;
                // Any other action, including extra-pointer down and up, stops tracking and
                // returns false.
                default:
                    isDrawingOpRuning = false;
                    ret = false;
                    break;
            }
        }
        }
        return ret;
    }

    public void redraw() {
        if (mDrawListener != null) {
            mDrawListener.redraw();
        }
    }
    /**
     * Operation still being drawn; draw() paints it over the committed bitmap until finishOp
     * commits it.
     */
    ISketchDrawing mCurrentOperation = null;

    /**
     * A new operation clears the redo stack and both clear flags. If an image restore was pending,
     * the image is recycled, since the cleared group it belonged to is gone.
     */
    public void addOperation(ISketchDrawing op) {
        mUndo.clear();
        synchronized (mBackgroundCanvas) {
            mCurrentOperation = op;
            mDrawingOperations.addLast(mCurrentOperation);
        }
        isClearAll = false;
        mIsFromClearAll = true;
        mIsFromClearAll = false;
        isDirty = true;
        if (isBitMapUndo == true) {
            if (mEditBitmap != null && !mEditBitmap.isRecycled()) {
                mEditBitmap.recycle();
                mEditBitmap = null;
            }
            isBitMapUndo = false;
        }
    }

    /**
     * Paints the current operation into the committed bitmap, ends the live preview and refreshes
     * the buttons; this step tolerates a missing listener.
     */
    private void finishOp() {
        synchronized (mBackgroundCanvas) {
            if (mCurrentOperation != null) {
                mCurrentOperation.drawOp(mBackgroundCanvas);
            }
            mCurrentOperation = null;
        }
        if (mUndoRedoUpdateListner != null) {
            mUndoRedoUpdateListner.setEnableRedo(mUndo.size() != 0);
            mUndoRedoUpdateListner.setEnableUndo(mDrawingOperations.size() == 0  ? false : true);
        }
        redraw();
    }

    /**
     * Composites the committed bitmap and, if a stroke is in progress, that stroke on top.
     */
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBackgroundImage, 0, 0, mDitherPaint);
        if (mCurrentOperation != null) {
            mCurrentOperation.drawOp(canvas);
        }
    }

    public int getWidth() {
        return mBackgroundImage.getWidth();
    }

    public int getHeight() {
        return mBackgroundImage.getHeight();
    }

    /**
     * Returns a new bitmap of the same size holding what draw() would show, including a stroke in
     * progress.
     */
    public Bitmap copyBitmap() {
        Bitmap ret = Bitmap.createBitmap(mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        draw(canvas);
        return ret;
    }
    
    /**
     * Returns the live committed bitmap itself, not a copy.
     */
    public Bitmap getBitmap(){
        return mBackgroundImage;
    }

    /**
     * Starts a fresh sketch on top of aBitmap. It fills the main layer with the sub colour, drops
     * all history, and draws the image at (x, y) into both layers so backup() keeps it.
     */
    public void putBitmapAsBackground(Bitmap aBitmap, int x, int y) {
        mEditBitmap = aBitmap;
        synchronized (mBackgroundCanvas) {
            mBackgroundCanvas.drawColor(0xff000000 | mPaintState.getSubColor(), PorterDuff.Mode.SRC);
            mDrawingOperations.clear();
            mUndo.clear();
            mBackgroundCanvas.drawBitmap(aBitmap, x, y, null);
            mBackgroundCanvasBackUP.drawBitmap(aBitmap, x, y, null);
            
            if(mCurrentPenType != null){
                mCurrentPenType.clearSketch();
            }
        }
        redraw();
    }
    
    /**
     * Detaches both listeners and recycles the loaded image.
     */
    public void removeListeners() {
        mDrawListener = null;
        mUndoRedoUpdateListner = null;
        if (mEditBitmap != null && !mEditBitmap.isRecycled()) {
            mEditBitmap.recycle();
            mEditBitmap = null;
        }

    }
    public boolean isEmpty(){
        return mDrawingOperations.size() == 0;
    }
    
    /**
     * Set by every new operation and by clear() in edit mode with a loaded image; a clear-group
     * undo resets it.
     */
    public boolean isDrawingDirty(){
        return isDirty;
    }

    public void setEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    public boolean getIsEditMode() {
        return this.isEditMode;
    }
}
