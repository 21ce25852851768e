/*
 * Holds one freehand sketch stroke: a path and the paint it is drawn with. Touch points are
 * appended as quadratic curves ending at the midpoint between samples, which smooths the line.
 * drawOp and appendPointOp are synchronized, so drawing never sees the path halfway through an
 * update. Undo, redo and done do nothing for a single stroke.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class LineSKetchOperation implements ISketchDrawing {

    private Path mLinePath;

    private Paint mLinePaint;

    private float prevX;

    private float prevY;

    /**
     * Movement below this on both axes is ignored.
     */
    private static final float MIN_TOUCH_DIFF = 1;

    public LineSKetchOperation(float x, float y, Paint aPaint) {
        mLinePath = new Path();
        mLinePath.moveTo(x, y);
        mLinePaint = aPaint;
        prevX = x;
        prevY = y;
    }
    
    public LineSKetchOperation(Path path, Paint aPaint) {
        // The path is copied, so later edits to the source path do not change this stroke.
        mLinePath = new Path(path);
        mLinePaint = aPaint;
    }

    @Override
    synchronized public void drawOp(Canvas aCanvas) {
        if (aCanvas != null) {
            aCanvas.drawPath(mLinePath, mLinePaint);
        }
    }

    synchronized public void appendPointOp(float x, float y) {
        
            float dx = Math.abs(x - prevX);
            float dy = Math.abs(y - prevY);
            // From (10,10), a touch at (10.5,10.8) is dropped, while one at (12,10) is kept
            // because dx is 2.
            if (dx < MIN_TOUCH_DIFF && dy < MIN_TOUCH_DIFF) {
                return;
            }
            // From (0,0), a touch at (4,2) gives quadTo(0,0,2,1): the previous point is the
            // control point and the midpoint is the end.
            mLinePath.quadTo(prevX, prevY, (x + prevX) / 2, (y + prevY) / 2);
            prevX = x;
            prevY = y;
        
    }

    @Override
    public void undoOp() {
    }

    @Override
    public void redoOp() {
    }

    @Override
    public void doneOp() {
    }

    @Override
    public Paint getLinePaintOp() {
        // Returns the paint reference given to the constructor.
        return mLinePaint;
    }
}
