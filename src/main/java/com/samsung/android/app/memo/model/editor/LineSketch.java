/*
 * Line tool that builds one LineSKetchOperation per stroke. The operation started or added last
 * stays current and receives appended points until stopSketchDrawing clears it.
 */
package com.samsung.android.app.memo.model.editor;

import android.graphics.Paint;
import android.graphics.Path;

import com.samsung.android.app.memo.control.ui.editor.DrawManager;
import com.samsung.android.app.memo.control.ui.editor.ISketchDrawing;
import com.samsung.android.app.memo.control.ui.editor.LineSKetchOperation;

public class LineSketch extends ISketch {

	private LineSKetchOperation mCurrentOperation = null;
	
	
	
	public LineSketch(DrawManager aManager)
	{
		super(aManager);
	}


	@Override
	public ISketchDrawing startSketchDrawing(float aX, float aY) {
		// The paint is captured when the stroke begins, so later setting changes do not alter this
		// stroke.
		mCurrentOperation = new LineSKetchOperation(aX, aY, this.getSketchPaint());
		return mCurrentOperation;
	}

	@Override
	public void updateSketchPath(float aX, float aY) {
		// Points that arrive before a start or after a stop are dropped, and no redraw happens for
		// them.
		if (mCurrentOperation!=null)
		{
			mCurrentOperation.appendPointOp(aX, aY);
			this.sketchRedraw();
		}
		
	}

	@Override
	public void stopSketchDrawing() {
		// Only the reference is dropped; the returned operation stays valid for its holder.
		mCurrentOperation = null;
	}

	@Override
	public ISketchDrawing addStroke(Path aPath, Paint aPaint) {
		// The added stroke becomes current, so updateSketchPath would keep extending it until the
		// next stop.
		mCurrentOperation = new LineSKetchOperation(aPath, aPaint);
		return mCurrentOperation;
	}

}
