/*
 * Contract for one recorded drawing operation that DrawManager paints, undoes, redoes and replays
 * onto canvases.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface ISketchDrawing {
   
    public void drawOp(Canvas canvas);

    public Paint getLinePaintOp();

    public void undoOp();

    public void redoOp();

    public void doneOp();

}
