/*
 * Base for sketch tools. Subclasses build a stroke through startSketchDrawing, updateSketchPath
 * and stopSketchDrawing, or add a ready path through addStroke, and use the DrawManager for
 * redraws and paint.
 */
package com.samsung.android.app.memo.model.editor;

import android.graphics.Paint;
import android.graphics.Path;

import com.samsung.android.app.memo.control.ui.editor.DrawManager;
import com.samsung.android.app.memo.control.ui.editor.ISketchDrawing;

public abstract class ISketch {
	
	private final DrawManager mDrawManager;
	
	
	public ISketch(DrawManager aManager) {
		this.mDrawManager = aManager;
	}
	
	protected final void sketchRedraw() {
		this.mDrawManager.redraw();	
	}

	/**
	 * The Paint is requested from the manager's paint state on every call, so it reflects the
	 * settings at that moment.
	 */
	protected final Paint getSketchPaint() {
		return this.mDrawManager.getPaintState().getPaint();
	}
	
	/**
	 * Default no-op; subclasses override it if they keep clearable state.
	 */
	public void clearSketch()
	{
		//do nothing
	}
	
	public abstract ISketchDrawing startSketchDrawing(float aX, float aY);
	public abstract void updateSketchPath(float aX, float aY); 
	public abstract void stopSketchDrawing(); 
	public abstract ISketchDrawing addStroke(Path aPath, Paint aPaint);
	
}
