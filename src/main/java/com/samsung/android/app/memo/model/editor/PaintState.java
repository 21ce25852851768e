/*
 * Current pen settings: main color, style and stroke weight. getPaint builds a fresh Paint from
 * them on each call, with round joins and caps, anti-aliasing and corner smoothing.
 */
package com.samsung.android.app.memo.model.editor;

import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;

public class PaintState {
	

	private int mMainColor = Color.BLACK;
	private int mSubColor = Color.parseColor("#FAFAFA");
	
	private String mClearColor = "#FFFAFAFA"; 
	private Paint.Style mStyle = Paint.Style.STROKE;
	private float mStrokeWeight = 1.5f;
	//use for new pen color selection
	private boolean mNewColorUsage = false;
	
	public PaintState()
	{
	}
	
	@SuppressWarnings("unused")
	public int getMainColor()
	{
		return mMainColor;
	}
	
	public int getSubColor()
	{
		return mSubColor;
	}
	
	@SuppressWarnings("unused")
	public String getClearColor() {
		return mClearColor;
	}
	
	
	public void setMainColor(int fColor)
	{
		mMainColor = fColor;
		// Marks that a new color was chosen; the next getModifiedMainColor call clears the mark.
		mNewColorUsage = true;
		
	}
	
	public int getModifiedMainColor()
	{
		if (mNewColorUsage)
		{
			mNewColorUsage = false;
		}
		// getColor returns its argument unchanged, so the result is exactly the main color.
		return this.getColor(this.getMainColor()); 
	}
	

	public Paint getPaint()
	{
		// A new Paint is built per call, so a caller can keep it without later setting changes
		// affecting it.
		Paint p = new Paint();
		p.setColor(this.getModifiedMainColor());
	    p.setStrokeWidth(mStrokeWeight);
	    p.setStyle(mStyle);
	    p.setStrokeJoin(Paint.Join.ROUND);
	    p.setStrokeCap(Paint.Cap.ROUND);
	    p.setAntiAlias(true);
	    // Dithering is on only when the stroke color differs from the sub color. For example,
	    // black against #FAFAFA gives true, while a pen set to #FAFAFA gives false.
	    p.setDither(mSubColor !=p.getColor()); 
	    // The corner radius is half the stroke width; the default 1.5 gives 0.75.
	    p.setPathEffect(new CornerPathEffect(mStrokeWeight/2));
	    return p;
	}
	
	

	private int getColor(int aColor)
	{
		return aColor;
	}
	
	public Paint.Style getStyle() {
		return mStyle;
	}

	public void setStyle(Paint.Style fStyle) {
		mStyle = fStyle;
	}

	public void setStrokeWeight(float aStrokeWeigth){
		this.mStrokeWeight = aStrokeWeigth;
	}

	public float getStrokeWeight() {
		return mStrokeWeight;
	}

	


}
