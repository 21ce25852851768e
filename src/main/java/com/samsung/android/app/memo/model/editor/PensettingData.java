/*
 * Pen and eraser settings for the sketch editor. Preset sizes are static values read from
 * dimension resources, and each instance tracks the current color as an ARGB string plus the
 * current pen and eraser sizes.
 */
package com.samsung.android.app.memo.model.editor;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;

public class PensettingData {


	public static final String defaultColor = "#ff000000";

	/**
	 * These presets are evaluated once, when the class is first initialized, and are then shared
	 * by every instance.
	 */
	public static float smallBrush = Utils.getDimension(R.dimen.small_size);
	public static float mediumBrush = Utils.getDimension(R.dimen.medium_size);
	public static float largeBrush = Utils.getDimension(R.dimen.large_size);
	public static float extraLargeBrush = Utils.getDimension(R.dimen.extra_large_size);

	public static float ERASER_smallBrush = Utils.getDimension(R.dimen.eraser_small_size);
	public static float ERASER_mediumBrush = Utils.getDimension(R.dimen.eraser_medium_size);
	public static float ERASER_largeBrush = Utils.getDimension(R.dimen.eraser_large_size);
	public static float ERASER_extraLargeBrush = Utils.getDimension(R.dimen.eraser_extra_large_size);

	/**
	 * Starts opaque black, as in defaultColor.
	 */
	private String currentColor = defaultColor;//ARGB
	private float currentPensize = mediumBrush;
	
	private float eraserSize = ERASER_mediumBrush;
	
	public float getEraserSize() {
		return eraserSize;
	}
	
	public void setEraserSize(float eraserSize) {
		// Sizes are clamped only from below, so any value under the small eraser preset, for
		// example 0, becomes ERASER_smallBrush; no upper limit is applied.
		if(eraserSize < ERASER_smallBrush){
			this.eraserSize = ERASER_smallBrush;
		} else {
			this.eraserSize = eraserSize;
		}
	}



	public float getCurrentPensize() {
		return currentPensize;
	}


	public void setCurrentPensize(float currentPensize) {
		// Same lower-only clamp for the pen, with smallBrush as the floor.
		if (currentPensize < smallBrush){
			this.currentPensize = smallBrush;
		}else 
			this.currentPensize = currentPensize;
	}


	public String getCurrentColor() {
		return currentColor;
	}


	public void setCurrentColor(String currentColor) {
		// The string is stored as given; no format check is done here.
		this.currentColor = currentColor;
	}

}
