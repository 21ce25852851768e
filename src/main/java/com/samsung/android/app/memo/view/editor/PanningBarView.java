/*
 * Shows vertical and horizontal guide bars beside a drawing canvas when the current page is larger
 * than the visible display, and lets a drag on a bar pan the canvas. setInit stores the
 * DrawManager and draws the bar images. showPanningBarView compares display and page sizes and
 * posts a message whose handler applies the visibility. Touches on either bar are rewritten and
 * forwarded to the canvas view taken from the DrawManager. The touch listener reads that manager
 * without a null check, so setInit must run with a non-null manager before the bars take touches.
 */
package com.samsung.android.app.memo.view.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.ui.editor.DrawManager;

public class PanningBarView extends LinearLayout {

	private static final String TAG = "PanningBarView";

	/**
	 * The constructor casts the context to Activity, so this view must be inflated with an
	 * Activity context.
	 */
	private final Activity mContext;
	private LinearLayout mVerticalPanningBar, mHorizontalPanningBar;
	/**
	 * Holds the bar that received the latest down event; a later event from the other bar is
	 * turned into an up.
	 */
	private View mCurrentToouchView;

	private DrawManager mBase;

	/**
	 * Pending visibilities are written by showPanningBarView and applied by mHandler; both start
	 * as GONE.
	 */
	private int verticalVisibility = View.GONE;
	private int horizontalVisibility = View.GONE;
	private boolean mIsNeedToUpdate = false;

	public PanningBarView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = (Activity) context;
		initView(context);
	}

	/**
	 * A null manager is ignored, and any earlier one stays in place.
	 */
	public void setInit(DrawManager base) {
		if (base != null) {
			mBase = base;
			panningBarDraw();
		}
	}

	private void initView(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's children to it, so both bars can
		// be found by id right afterwards.
		mInflater.inflate(R.layout.note_panningbar_view, this);
		mVerticalPanningBar = (LinearLayout) findViewById(R.id.VerticalPanningBar);
		mHorizontalPanningBar = (LinearLayout) findViewById(R.id.HorizontalPanningBar);
		initTouchListener();
	}

	private void initTouchListener() {

		mVerticalPanningBar.setOnTouchListener(mPanningBarTouchListener);
		mHorizontalPanningBar.setOnTouchListener(mPanningBarTouchListener);
	}

	public void showPanningBarView() {

		if (mBase != null) {
			// Both bars are reset to GONE first, so a bar shown earlier hides once the page fits.
			// Example: with a 1080x1920 display and a 1080x3000 page, only the vertical bar
			// becomes visible.
			verticalVisibility = View.GONE;
			horizontalVisibility = View.GONE;
			int displayHeight = mBase.getCanvasView().getDisplayHeight();
			int displayWidth = mBase.getCanvasView().getDisplayWidth();
			if (displayHeight < mBase.getCanvasView().getCurrentPageHeight()) {
				verticalVisibility = View.VISIBLE;
			}
			if (displayWidth < mBase.getCanvasView().getCurrentPageWidth()) {
				horizontalVisibility = View.VISIBLE;
			}

			// The visibility is applied later, by mHandler on its looper, rather than directly
			// here.
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * In portrait, vertical_p and horizontal_p are used with the portrait dimens; otherwise the
	 * other two images and the landscape dimens are used. Each call adds new ImageViews, so
	 * callers clear the bars first.
	 */
	private void makePanningBarView(int vertical, int vertical_p, int horizontal, int horizontal_p) {

		ImageView verticalPanningBarImg = new ImageView(getContext());
		ImageView horizontalPanningBarImg = new ImageView(getContext());
		int imgHorHeight;
		int imgHorWidth;
		int imgVerHeight;
		int imgVerWidth;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			imgHorHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_height_image_p);
			imgHorWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_width_image_p);
			imgVerHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_height_image_p);
			imgVerWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_width_image_p);
			verticalPanningBarImg.setImageResource(vertical_p);
			horizontalPanningBarImg.setImageResource(horizontal_p);
		} else {
			imgHorHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_height_image_l);
			imgHorWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_width_image_l);
			imgVerHeight = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_height_image_l);
			imgVerWidth = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_width_image_l);
			verticalPanningBarImg.setImageResource(vertical);
			horizontalPanningBarImg.setImageResource(horizontal);
		}

		mVerticalPanningBar.addView(verticalPanningBarImg, imgVerWidth, imgVerHeight);
		mHorizontalPanningBar.addView(horizontalPanningBarImg, imgHorWidth, imgHorHeight);
	}

	public void panningBarDraw() {
		panningBarDraw(false);
	}

	public void panningBarDraw(boolean zoomPadVisibility) {

		// The old images are removed first; otherwise each redraw would stack another image in
		// each bar.
		mVerticalPanningBar.removeAllViewsInLayout();
		mHorizontalPanningBar.removeAllViewsInLayout();
		makePanningBarView(R.drawable.zoomin_guide_h_vertical, R.drawable.zoomin_guide_vertical,
				R.drawable.zoomin_guide_h_horizontal, R.drawable.zoomin_guide_horizontal);
		setViewOnZoomPad(zoomPadVisibility);
	}

	public void hidePanningBarDisplay() {
		mVerticalPanningBar.setVisibility(View.GONE);
		mHorizontalPanningBar.setVisibility(View.GONE);
	}

	@Override
	protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Redraws with the new orientation's images and margins, then recomputes which bars are
		// visible.
		panningBarDraw();
		showPanningBarView();
		super.onConfigurationChanged(newConfig);
	};

	private void updateBuffer() {
		if (mIsNeedToUpdate) {
			mIsNeedToUpdate = false;
		}
	}

	private final OnTouchListener mPanningBarTouchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// While the canvas is drawing or in zoom-pan state, the bar consumes the touch without
			// forwarding it.
			if (mBase.getCanvasView().getState() == DrawingHolderView.STATE.DRAW
					|| mBase.getCanvasView().getState() == DrawingHolderView.STATE.ZOOM_PAN) {
				return true;
			}

			final int action = event.getAction();
			// Masking drops the pointer index bits, so a second finger's pointer-down matches its
			// case.
			final int actionMasked = MotionEvent.ACTION_MASK & action;

			switch (actionMasked) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					mCurrentToouchView = v;
					// Only a single-finger down moves the canvas into GESTURE_PAN_INIT; a
					// multi-finger down just records the bar.
					if (event.getPointerCount() == 1) {
						mBase.getCanvasView().setState(DrawingHolderView.STATE.GESTURE_PAN_INIT);
					}
				}
					break;
			}

			// An event from a bar other than the one that got the last down is forwarded as an up,
			// which ends the gesture on the canvas. The event object is changed in place.
			if (mCurrentToouchView != v) {
				event.setAction(MotionEvent.ACTION_UP);
				mBase.getCanvasView().dispatchTouchEvent(event);

			} else {
				// The event's bar-local coordinates are replaced with raw screen coordinates
				// before the canvas receives it.
				event.setLocation(event.getRawX(), event.getRawY());
				mBase.getCanvasView().dispatchTouchEvent(event);
				mCurrentToouchView = v;
			}
			return true;
		}
	};

	/**
	 * The handler is created without a Looper argument, so it runs on the looper of the thread
	 * that builds the view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			mVerticalPanningBar.setVisibility(verticalVisibility);
			mHorizontalPanningBar.setVisibility(horizontalVisibility);
		}
	};

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		updateBuffer();
		return false;
	}

	private void setViewOnZoomPad(boolean isVisible) {

		// Both bars' layout params are cast to RelativeLayout.LayoutParams, so their parent in the
		// inflated layout must be a RelativeLayout. Portrait and landscape read different margin
		// dimens.
		RelativeLayout.LayoutParams layoutParamsH = (RelativeLayout.LayoutParams) mHorizontalPanningBar.getLayoutParams();
		RelativeLayout.LayoutParams layoutParamsV = (RelativeLayout.LayoutParams) mVerticalPanningBar.getLayoutParams();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParamsH.setMarginEnd(mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_margin_right));
			layoutParamsH.setMarginStart(mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_margin_left));
			layoutParamsV.bottomMargin = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_margin_bottom);
			layoutParamsV.topMargin = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_margin_top);
		} else {
			layoutParamsH.setMarginEnd(mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_margin_right_land));
			layoutParamsH.setMarginStart(mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_horizontal_margin_left_land));
			layoutParamsV.bottomMargin = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_margin_bottom_land);
			layoutParamsV.topMargin = mContext.getResources().getDimensionPixelSize(
					R.dimen.note_panningbar_vertical_margin_top_land);
		}

		mHorizontalPanningBar.setLayoutParams(layoutParamsH);
		mVerticalPanningBar.setLayoutParams(layoutParamsV);
	}
}
