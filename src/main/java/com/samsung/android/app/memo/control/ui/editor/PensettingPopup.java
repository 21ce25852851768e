/*
 * Drives the pen and eraser settings panel of a drawing editor: it finds the panel's views in the
 * activity for the current orientation, wires their click listeners and keyboard focus order, and
 * sends each choice of color, pen size, eraser size or clear-all to the listener. The shared flag
 * isDrawingMode decides which size row, which panel (colors or erase-all) and which toggle state
 * are shown, and every mode switch updates it before refreshing the views. The constructor only
 * reads resources, so initPenSettingView must run before any listener or toggle method, because
 * they use the view fields and id arrays it fills.
 */
package com.samsung.android.app.memo.control.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Interpolator;
import android.view.animation.interpolator.SineInOut33;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.android.app.common.feature.Features;
import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.model.editor.PaintState;
import com.samsung.android.app.memo.model.editor.PensettingData;

/**
 * Each call to initPenSettingView rebinds the view fields to the layout for that orientation,
 * while isDrawingMode and the size-button caches keep their values between calls.
 */
public class PensettingPopup {
    private Activity mActivity;
    /**
     * Receives every user choice; the panel keeps no pen state of its own beyond what it shows.
     */
    private OnPenSettingChangeListner mListner;
    /**
     * Supplies the starting color and sizes; when null, initPenSettingView skips syncing the
     * selection, but onDrawingModeChange still reads it.
     */
    private PensettingData pensettingData;
    private ImageView mEraserButton;
    private ImageView mPenPointer;
    /**
     * The pen and eraser toggles slide vertically to show the mode, while the color picker and
     * erase-all layouts sit in the same place and swap by alpha.
     */
    private LinearLayout mPenView, mColorPickerView, mEraserView;
    private Button mEraseAllText;
    private LinearLayout mEraseAllBtn;
    /**
     * Index-aligned with colorBtns: entry i names the color of button i, so both arrays must keep
     * the same order and length.
     */
    private int[] colorNameIds = {
        R.string.colour_red,
        R.string.colour_orange,
        R.string.colour_yellow,
        R.string.colour_green,
        R.string.colour_sky_blue,
        R.string.colour_royal_blue,
        R.string.colour_black,
        R.string.colour_grey
    };

    /**
     * Index-aligned with sizeBtns and sizeBtnEraser, from smallest to largest, and used to build
     * the spoken size names.
     */
    private int[] sizeNameIds = {
        R.string.size_tiny,
        R.string.size_medium,
        R.string.size_thick,
        R.string.size_large
    };

    /**
     * Resource ids for the current orientation; rebuilt on every initPenSettingView call.
     */
    private int[] sizeBtns;
    private int[] sizeBtnEraser;
    private int[] colorBtns;
    /**
     * Views resolved from colorBtns, at the same indexes, so colorNameIds[i] describes
     * colorButtons[i].
     */
    private View[] colorButtons;
    boolean isPortraitMode = true;
    private static final int ANIMATION_DURATION = 300;
    /**
     * One interpolator instance is shared by every panel animation.
     */
    private static Interpolator SINE_IN_OUT_33 = new SineInOut33();
    /**
     * Vertical offsets applied to the inactive toggle; getDimension returns pixels and the cast
     * truncates, so 12.7 becomes 12.
     */
    private final int ANIMATION_PEN_Y;
    private final int ANIMATION_ERASER_Y;
    /**
     * True for pen mode and false for eraser mode; it persists across initPenSettingView calls, so
     * a re-init after rotation restores the same mode.
     */
    public boolean isDrawingMode = true;
    /**
     * Used so selection events are sent only while an accessibility service is enabled.
     */
    private AccessibilityManager accessibilityManager;
    /**
     * Lazily filled caches of the four size buttons per orientation; once filled they are reused
     * by later toggle calls.
     */
    View[] penSizeLandButton, penSizePortButton;
    View[] eraserSizeLandButton, eraserSizePortButton;

    /**
     * Reads the animation offsets from resources right away, so the activity must be non-null here
     * even though initPenSettingView checks it again.
     */
    public PensettingPopup(Activity activity, OnPenSettingChangeListner listner, PensettingData penSettingData) {
        mActivity = activity;
        mListner = listner;
        pensettingData = penSettingData;
        ANIMATION_PEN_Y = (int) activity.getResources().getDimension(R.dimen.drawing_pen_animation_y);
        ANIMATION_ERASER_Y = (int) activity.getResources().getDimension(R.dimen.drawing_eraser_animation_y);
        accessibilityManager = (AccessibilityManager) mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Binds to the portrait or landscape views, sets focus links and listeners, then syncs the
     * selected size, color and mode from pensettingData and snaps the panel to the current mode
     * without the slide durations.
     */
    public void initPenSettingView(boolean isportrait) {

        if (mActivity == null) {
            return;
        }

        isPortraitMode = isportrait;
        // Every lookup picks the portrait or the landscape id, so the views must exist in the
        // layout currently inflated for that orientation.
        mEraserButton = (ImageView) mActivity.findViewById(isPortraitMode ? R.id.btn_eraser : R.id.btn_eraser_land);
        mPenPointer = (ImageView) mActivity.findViewById(isPortraitMode ? R.id.btn_pen_pointer : R.id.btn_pen_pointer_land);
        mPenView = (LinearLayout) mActivity.findViewById(isPortraitMode ? R.id.pen_view : R.id.pen_view_land);
        mEraserView = (LinearLayout) mActivity.findViewById(isPortraitMode ? R.id.eraser_view : R.id.eraser_view_land);

        // Keyboard focus leaves the toggles toward the size row that is currently shown. In
        // either orientation this is the pen row or the eraser row, depending on isDrawingMode.
        if (isPortraitMode) {
            mEraserView.setNextFocusRightId(isDrawingMode ? R.id.thickness_small : R.id.thickness_small_eraser);
        } else {
            if (isDrawingMode) {
                mPenView.setNextFocusDownId(R.id.thickness_small_land);
                mEraserView.setNextFocusDownId(R.id.thickness_small_land);
            } else {
                mPenView.setNextFocusDownId(R.id.thickness_small_eraser_land);
                mEraserView.setNextFocusDownId(R.id.thickness_small_eraser_land);
            }
        }

        // The toggles themselves switch modes; the listeners ignore clicks on the mode that is
        // already active.
        mPenView.setOnClickListener(mPenButtonListner);
        mEraserView.setOnClickListener(mEraserButtonListner);
        // The erase-all background depends on Utils.isShowBtnBg; the chosen id is applied further
        // down only when the button exists.
        int drawableBgId;
        if (Utils.isShowBtnBg()) {
            drawableBgId = R.drawable.tw_drawing_toolbar_material_light;
        } else {
            drawableBgId = R.drawable.erase_all_btn_bg;
        }
        if (isPortraitMode) {
            sizeBtns = new int[] {
                    R.id.thickness_small, R.id.thickness_medium,
                    R.id.thickness_large, R.id.thickness_extra_large
            };

            sizeBtnEraser = new int[] {
                    R.id.thickness_small_eraser, R.id.thickness_medium_eraser,
                    R.id.thickness_large_eraser, R.id.thickness_extra_large_eraser
            };

            colorBtns = new int[] {
                    R.id.btn_color_red, R.id.btn_color_orange,
                    R.id.btn_color_yellow, R.id.btn_color_green,
                    R.id.btn_color_blue, R.id.btn_color_indigo,
                    R.id.btn_color_black, R.id.btn_color_grey
            };
            mEraseAllText = (Button) mActivity.findViewById(R.id.erase_all_text);
            mColorPickerView = (LinearLayout) mActivity.findViewById(R.id.layout_color_selection);
            mEraseAllBtn = (LinearLayout) mActivity.findViewById(R.id.layout_eraser_selection);
        } else {
            sizeBtns = new int[] {
                    R.id.thickness_small_land, R.id.thickness_medium_land,
                    R.id.thickness_large_land, R.id.thickness_extra_large_land
            };

            sizeBtnEraser = new int[] {
                    R.id.thickness_small_eraser_land, R.id.thickness_medium_eraser_land,
                    R.id.thickness_large_eraser_land, R.id.thickness_extra_large_eraser_land
            };

            colorBtns = new int[] {
                    R.id.btn_color_red_land, R.id.btn_color_orange_land,
                    R.id.btn_color_yellow_land, R.id.btn_color_green_land,
                    R.id.btn_color_blue_land, R.id.btn_color_indigo_land,
                    R.id.btn_color_black_land, R.id.btn_color_grey_land
            };
            mEraseAllText = (Button) mActivity.findViewById(R.id.erase_all_land_text_land);
            mColorPickerView = (LinearLayout) mActivity.findViewById(R.id.layout_color_selection_land);
            mEraseAllBtn = (LinearLayout) mActivity.findViewById(R.id.layout_eraser_selection_land);
        }

        if (mEraseAllText != null) {
            // Scales the button with the user's font size; for example, a fontScale of 1.3 with a
            // 40px dimension gives a height of 52px after truncation, and the text size grows the
            // same way.
            float font = mActivity.getResources().getConfiguration().fontScale;
            if(Features.isTablet() && mEraseAllText!=null)
            {
                ViewGroup.LayoutParams params = mEraseAllText.getLayoutParams();
                if(params!=null)
                {
                    params.height = (int) (font * (mActivity.getResources()
                            .getDimensionPixelSize(R.dimen.eraser_all_btn_height)));
                    mEraseAllText.setLayoutParams(params);

                }
            }
            // getDrawable with a null theme uses the resources without applying any theme
            // attributes.
            mEraseAllText.setBackground(mActivity.getResources().getDrawable(drawableBgId, null));
            mEraseAllText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    font * mActivity.getResources().getDimension(R.dimen.eraser_all_btn_text_size));
        }

        // colorButtons must be filled before addColorClickListner and toggleColorButton, which
        // both iterate over it.
        colorButtons = new View[colorBtns.length];
        for (int j = 0; j < colorBtns.length; j++) {
            colorButtons[j] = mActivity.findViewById(colorBtns[j]);
            // In landscape the first four colors sit under the four pen sizes, so up-focus goes to
            // the size directly above, and colors 4 to 6 chain right-focus to the next color.
            if (!isPortraitMode) {
                if (j == 0) {
                    colorButtons[j].setNextFocusUpId(R.id.thickness_small_land);
                } else if (j == 1) {
                    colorButtons[j].setNextFocusUpId(R.id.thickness_medium_land);
                } else if (j == 2) {
                    colorButtons[j].setNextFocusUpId(R.id.thickness_large_land);
                } else if (j == 3) {
                    colorButtons[j].setNextFocusUpId(R.id.thickness_extra_large_land);
                } else if (j == 4) {
                    colorButtons[j].setNextFocusRightId(R.id.btn_color_indigo_land);
                } else if (j == 5) {
                    colorButtons[j].setNextFocusRightId(R.id.btn_color_black_land);
                } else if (j == 6) {
                    colorButtons[j].setNextFocusRightId(R.id.btn_color_grey_land);
                }
            } else {
                // In portrait only the blue button gets explicit right and forward links, both to
                // indigo; the rest use default focus search.
                if (j == 4) {
                    colorButtons[j].setNextFocusRightId(R.id.btn_color_indigo);
                    colorButtons[j].setNextFocusForwardId(R.id.btn_color_indigo);
                }
            }
        }

        if (mEraseAllText != null) {
            // Clear-all also returns to drawing mode, repeating the pen toggle steps but without
            // checking the current mode first.
            mEraseAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListner.clearAll();
                    isDrawingMode = true;
                    // Uses the orientation this button was set up for
                    if (isportrait) {
                        mEraserView.setNextFocusRightId(R.id.thickness_small);
                    } else {
                        mEraserView.setNextFocusRightId(R.id.thickness_small_land);
                        mPenView.setNextFocusDownId(R.id.thickness_small_land);
                        mEraserView.setNextFocusDownId(R.id.thickness_small_land);
                    }
                    animateForDrawMode();
                    onDrawingModeChange();
                }
            });
        }

        addColorClickListner();
        // Each id in these arrays must resolve to a view, as the result is used without a null
        // check.
        for (int i : sizeBtns) {
            View sizeBtn = mActivity.findViewById(i);
            sizeBtn.setOnClickListener(thicknessSizeListner);
        }
        for (int i : sizeBtnEraser) {
            View sizeBtn = mActivity.findViewById(i);
            sizeBtn.setOnClickListener(eraserThicknessSizeListner);
        }
        if (!isPortraitMode) {

            // Right-focus walks the landscape eraser sizes from small to extra large and then on
            // to the erase-all button.
            mActivity.findViewById(sizeBtnEraser[0]).setNextFocusRightId(R.id.thickness_medium_eraser_land);
            mActivity.findViewById(sizeBtnEraser[1]).setNextFocusRightId(R.id.thickness_large_eraser_land);
            mActivity.findViewById(sizeBtnEraser[2]).setNextFocusRightId(R.id.thickness_extra_large_eraser_land);
            mActivity.findViewById(sizeBtnEraser[3]).setNextFocusRightId(R.id.erase_all_land_text_land);

            // Left-focus reverses that walk, and the smallest size goes back to the eraser toggle.
            mActivity.findViewById(sizeBtnEraser[3]).setNextFocusLeftId(R.id.thickness_large_eraser_land);
            mActivity.findViewById(sizeBtnEraser[2]).setNextFocusLeftId(R.id.thickness_medium_eraser_land);
            mActivity.findViewById(sizeBtnEraser[1]).setNextFocusLeftId(R.id.thickness_small_eraser_land);
            mActivity.findViewById(sizeBtnEraser[0]).setNextFocusLeftId(R.id.eraser_view_land);

            // Down from any eraser size reaches erase-all, and up reaches the eraser toggle.
            mActivity.findViewById(sizeBtnEraser[0]).setNextFocusDownId(R.id.erase_all_land_text_land);
            mActivity.findViewById(sizeBtnEraser[1]).setNextFocusDownId(R.id.erase_all_land_text_land);
            mActivity.findViewById(sizeBtnEraser[2]).setNextFocusDownId(R.id.erase_all_land_text_land);
            mActivity.findViewById(sizeBtnEraser[3]).setNextFocusDownId(R.id.erase_all_land_text_land);

            mActivity.findViewById(sizeBtnEraser[0]).setNextFocusUpId(R.id.eraser_view_land);
            mActivity.findViewById(sizeBtnEraser[1]).setNextFocusUpId(R.id.eraser_view_land);
            mActivity.findViewById(sizeBtnEraser[2]).setNextFocusUpId(R.id.eraser_view_land);
            mActivity.findViewById(sizeBtnEraser[3]).setNextFocusUpId(R.id.eraser_view_land);

            // Right from erase-all points to itself, so right-focus stays on it; left and up
            // return to the largest eraser size.
            mActivity.findViewById(R.id.erase_all_land_text_land).setNextFocusRightId(R.id.erase_all_land_text_land);
            mActivity.findViewById(R.id.erase_all_land_text_land).setNextFocusLeftId(R.id.thickness_extra_large_eraser_land);
            mActivity.findViewById(R.id.erase_all_land_text_land).setNextFocusUpId(R.id.thickness_extra_large_eraser_land);
        }

        if (pensettingData != null) {
            // Only the row for the current mode is synced here; the other row is synced by
            // onDrawingModeChange.
            toggleSizeButton(isDrawingMode ? pensettingData.getCurrentPensize() : pensettingData.getEraserSize());
            View drawingSettingView = mActivity.findViewById(isPortraitMode ? R.id.drawing_setting_view_portrait : R.id.drawing_setting_view_landscape);
            // The color button is found by a tag equal to the stored color; when none matches,
            // toggleColorButton falls back to the button at index 6.
            toggleColorButton(drawingSettingView.findViewWithTag(pensettingData.getCurrentColor()));
            onDrawingModeChange();
        }
        // Snaps the toggles and panels to the current mode, so a re-init after rotation shows the
        // same state.
        penSettingViewUpdate();
    }

    /**
     * Marks one of the four pen-size buttons as selected and refreshes the spoken labels of the
     * pen-size row.
     */
    private void toggleSizeButton(float pensize) {
        View temp [] ;
        if (isPortraitMode) {
            if (penSizePortButton == null) {
                penSizePortButton = new View[4];
                penSizePortButton[0] = mActivity.findViewById(R.id.thickness_small);
                penSizePortButton[1] = mActivity.findViewById(R.id.thickness_medium);
                penSizePortButton[2] = mActivity.findViewById(R.id.thickness_large);
                penSizePortButton[3] = mActivity.findViewById(R.id.thickness_extra_large);
            }
            temp = penSizePortButton;
        } else {
            if (penSizeLandButton == null) {
                penSizeLandButton = new View[4];
                penSizeLandButton[0] = mActivity.findViewById(R.id.thickness_small_land);
                penSizeLandButton[1] = mActivity.findViewById(R.id.thickness_medium_land);
                penSizeLandButton[2] = mActivity.findViewById(R.id.thickness_large_land);
                penSizeLandButton[3] = mActivity.findViewById(R.id.thickness_extra_large_land);
            }
            temp = penSizeLandButton;
        }
        // Unmatched sizes default to index 3; for example, mediumBrush or ERASER_mediumBrush gives
        // pos 1, and any value outside the three checked sizes selects the extra-large button.
        int pos =3;
        if (pensize == PensettingData.smallBrush || pensize == PensettingData.ERASER_smallBrush) {
            pos = 0;
        } else if (pensize == PensettingData.mediumBrush || pensize == PensettingData.ERASER_mediumBrush) {
            pos =  1;
        } else if (pensize == PensettingData.largeBrush || pensize == PensettingData.ERASER_largeBrush) {
            pos = 2;
        }
        for (int i = 0; i < 4; i++) {
            if(i==pos)
            {
                temp[i].setSelected(true);
                // Called only for the selected index, since one call relabels all four buttons.
                setPenAndEraserContent(i,true);
            }else
            {
                temp[i].setSelected(false);
            }
        }
    }

    /**
     * Sets the spoken label of each size button in the pen row (isPen true) or the eraser row to
     * size, name, then selected or not selected, using sizeNameIds at the same index.
     */
    private void setPenAndEraserContent(int posSelected, boolean isPen)
    {
        if (sizeBtns == null || sizeBtnEraser == null || sizeNameIds == null || mActivity == null) {
            return;
        }
        int len = sizeBtns.length;

        // Indexes at or past the four buttons change no labels.
        if (posSelected<len) {
            View selectedView = null;
            if(isPen)
            {
                selectedView= mActivity.findViewById(sizeBtns[posSelected]);
            }else
            {
                selectedView= mActivity.findViewById(sizeBtnEraser[posSelected]);
            }
            if (selectedView != null) {
                selectedView.setContentDescription(
                        mActivity.getResources().getString(R.string.string_size) + ", " + mActivity.getResources().getString(sizeNameIds[posSelected])
                                + ", " + mActivity.getResources().getString (R.string.selected));
            }
            for (int i = 0; i < len; i++) {
                if (i!= posSelected) {
                    View unselectedView = null;
                    if(isPen)
                    {
                        unselectedView= mActivity.findViewById(sizeBtns[i]);
                    } else
                    {
                        unselectedView= mActivity.findViewById(sizeBtnEraser[i]);
                    }
                    if (unselectedView != null) {
                        unselectedView.setContentDescription(
                                mActivity.getResources().getString(R.string.string_size) + ", " + mActivity.getResources().getString(sizeNameIds[i])
                                        +", " + mActivity.getResources().getString (R.string.not_selected));
                    }
                }
            }
        }
    }
    /**
     * Same mapping as toggleSizeButton, applied to the eraser-size buttons and their own caches,
     * so pos 3 again covers every unmatched size.
     */
    private void toggleEraserSizeButton(float pensize) {
        View temp [] ;
        if (isPortraitMode) {
            if (eraserSizePortButton == null) {
                eraserSizePortButton = new View[4];
                eraserSizePortButton[0] = mActivity.findViewById(R.id.thickness_small_eraser);
                eraserSizePortButton[1] = mActivity.findViewById(R.id.thickness_medium_eraser);
                eraserSizePortButton[2] = mActivity.findViewById(R.id.thickness_large_eraser);
                eraserSizePortButton[3] = mActivity.findViewById(R.id.thickness_extra_large_eraser);
            }
            temp = eraserSizePortButton;
        } else {
            if (eraserSizeLandButton == null) {
                eraserSizeLandButton = new View[4];
                eraserSizeLandButton[0] = mActivity.findViewById(R.id.thickness_small_eraser_land);
                eraserSizeLandButton[1] = mActivity.findViewById(R.id.thickness_medium_eraser_land);
                eraserSizeLandButton[2] = mActivity.findViewById(R.id.thickness_large_eraser_land);
                eraserSizeLandButton[3] = mActivity.findViewById(R.id.thickness_extra_large_eraser_land);
            }
            temp = eraserSizeLandButton;
        }
        int pos =3;
        if (pensize == PensettingData.smallBrush || pensize == PensettingData.ERASER_smallBrush) {
            pos = 0;
        } else if (pensize == PensettingData.mediumBrush || pensize == PensettingData.ERASER_mediumBrush) {
            pos =  1;
        } else if (pensize == PensettingData.largeBrush || pensize == PensettingData.ERASER_largeBrush) {
            pos = 2;
        }
        for (int i = 0; i < 4; i++) {
            if(i==pos)
            {
                temp[i].setSelected(true);
                setPenAndEraserContent(i,false);
            }else
            {
                temp[i].setSelected(false);
            }
        }
    }

    /**
     * Selects one color button, relabels all eight, and tints the pen pointer with the chosen
     * color.
     */
    private void toggleColorButton(View btn) {
        if (btn == null) {
            // A null button, meaning no tag matched, selects the button at index 6.
            btn = colorButtons[6];
        }
        for (int i = 0; i < colorButtons.length; i++) {
            if (colorButtons[i] == btn) {
                colorButtons[i].setSelected(true);
                setColorIconDescription(colorButtons[i], true, i);
            } else {
                colorButtons[i].setSelected(false);
                setColorIconDescription(colorButtons[i], false, i);
            }
        }
        if (Features.isTablet()) {
            // Color.parseColor reads the button's tag, for example "#FF0000", and throws
            // IllegalArgumentException for a tag it cannot parse; tablets paint the pointer
            // background, while other devices tint its image.
            mPenPointer.setBackgroundColor(Color.parseColor(btn.getTag().toString()));
        } else {
            mPenPointer.setColorFilter(Color.parseColor(btn.getTag().toString()));
        }
    }

    /**
     * Builds the spoken color label from the name at colorPos, so colorPos must be a valid index
     * into colorNameIds.
     */
    private void setColorIconDescription(View view, boolean selected, int colorPos) {

        if (colorNameIds == null || colorButtons == null) {
            return;
        }
        Resources resources = mActivity.getResources();
        String content = resources.getString(R.string.string_color), notselected = resources.getString(R.string.not_selected);
        if (selected) {
            view.setContentDescription(content + ", " + resources.getString(colorNameIds[colorPos]) + ", " +
                    resources.getString(R.string.selected));
        } else {
            view.setContentDescription(content + ", " + resources.getString(colorNameIds[colorPos]) + ", " + notselected);
        }
    }

    /**
     * All color buttons share one listener, which tells them apart by tag.
     */
    private void addColorClickListner() {
        for (View colorBtn : colorButtons) {
            colorBtn.setOnClickListener(colorListner);
        }
    }

    /**
     * Slides the pen toggle to its resting place and the eraser toggle down by its offset over 300
     * ms, fades the colors in and erase-all out, and disables erase-all so it cannot be clicked
     * while hidden.
     */
    private void animateForDrawMode() {
        mPenView.animate().translationY(0).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);
        mEraserView.animate().translationY(ANIMATION_ERASER_Y).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);

        mEraseAllBtn.animate().alpha(0).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);
        mColorPickerView.animate().alpha(1).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);

        // bringToFront raises the visible panel above the faded one in their shared parent.
        mColorPickerView.bringToFront();
        enableColorButtons(true);
        mEraseAllText.setEnabled(false);
    }

    /**
     * Mirror of animateForDrawMode: the pen toggle moves by its offset, erase-all becomes visible
     * and enabled, and the color buttons are disabled.
     */
    private void animateForEraseMode() {
        mPenView.animate().translationY(ANIMATION_PEN_Y).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);
        mEraserView.animate().translationY(0).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);

        mEraseAllBtn.animate().alpha(1).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);
        mColorPickerView.animate().alpha(0).setDuration(ANIMATION_DURATION).setInterpolator(SINE_IN_OUT_33);

        mEraseAllBtn.bringToFront();
        enableColorButtons(false);
        mEraseAllText.setEnabled(true);
    }

    /**
     * Enabled state is what keeps the faded color buttons from reacting to clicks.
     */
    private void enableColorButtons(Boolean enable) {
        for (View colorBtn : colorButtons) {
            colorBtn.setEnabled(enable);
        }
    }

    /**
     * Applies the same end state as the two animate methods for the current mode, but does not set
     * a duration or interpolator.
     */
    private void penSettingViewUpdate() {
        if (isDrawingMode) {
            mPenView.animate().translationY(0);
            mEraserView.animate().translationY(ANIMATION_ERASER_Y);

            mEraseAllBtn.animate().alpha(0);
            mColorPickerView.animate().alpha(1);

            mColorPickerView.bringToFront();
        } else {
            mPenView.animate().translationY(ANIMATION_PEN_Y);
            mEraserView.animate().translationY(0);

            mEraseAllBtn.animate().alpha(1);
            mColorPickerView.animate().alpha(0);

            mEraseAllBtn.bringToFront();
        }
        enableColorButtons(isDrawingMode);
        // Only updates erase-all when the current layout has the button.
        if (mEraseAllText != null) {
            mEraseAllText.setEnabled(!isDrawingMode);
        }
    }

    /**
     * Reads isDrawingMode, so callers must update it first; it relabels the toggles, sends the
     * color for the mode to the listener, and syncs the size row for that mode.
     */
    private void onDrawingModeChange() {

        if (isDrawingMode) {
            mPenView.setContentDescription(Utils.getString(R.string.string_pen) + " " +
                    Utils.getString(R.string.selected));
            mEraserButton.setContentDescription(Utils.getString(R.string.toolbar_eraser_btn) + " " +
                    Utils.getString(R.string.not_selected));
            mEraserButton.setSelected(false);
            // Returning to pen mode resends the stored color, since eraser mode had replaced it.
            mListner.onColorChange(pensettingData.getCurrentColor());
            toggleSizeButton(pensettingData.getCurrentPensize());
        } else {
            mEraserButton.setSelected(true);
            mPenView.setContentDescription(Utils.getString(R.string.string_pen) + " " +
                    Utils.getString(R.string.not_selected));
            mEraserButton.setContentDescription(Utils.getString(R.string.toolbar_eraser_btn) + " " +
                    Utils.getString(R.string.selected));
            // Eraser mode draws with the color from a new PaintState's getClearColor.
            mListner.onColorChange(new PaintState().getClearColor());
            toggleEraserSizeButton(pensettingData.getEraserSize());
        }
    }

    /**
     * Maps each eraser-size button, portrait or landscape, to its size, reports it, and updates
     * the row; eraser clicks are not checked against the mode.
     */
    View.OnClickListener eraserThicknessSizeListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.thickness_small_eraser || v.getId() == R.id.thickness_small_eraser_land) {
                mListner.setEraserSize(PensettingData.ERASER_smallBrush);
                toggleEraserSizeButton(PensettingData.ERASER_smallBrush);
            } else if (v.getId() == R.id.thickness_medium_eraser || v.getId() == R.id.thickness_medium_eraser_land) {
                mListner.setEraserSize(PensettingData.ERASER_mediumBrush);
                toggleEraserSizeButton(PensettingData.ERASER_mediumBrush);
            } else if (v.getId() == R.id.thickness_large_eraser || v.getId() == R.id.thickness_large_eraser_land) {
                mListner.setEraserSize(PensettingData.ERASER_largeBrush);
                toggleEraserSizeButton(PensettingData.ERASER_largeBrush);
            } else if (v.getId() == R.id.thickness_extra_large_eraser || v.getId() == R.id.thickness_extra_large_eraser_land) {
                mListner.setEraserSize(PensettingData.ERASER_extraLargeBrush);
                toggleEraserSizeButton(PensettingData.ERASER_extraLargeBrush);
            }
            // The selection event is sent on every click, even when the id matches none of the
            // buttons.
            if(accessibilityManager.isEnabled())
            {
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }
        }
    };

    /**
     * Pen sizes change only in drawing mode; a click in eraser mode changes nothing but still
     * sends the accessibility event.
     */
    View.OnClickListener thicknessSizeListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.thickness_small || v.getId() == R.id.thickness_small_land) {
                if(isDrawingMode)
                {
                    mListner.onPenSizeChange(PensettingData.smallBrush);
                    toggleSizeButton(PensettingData.smallBrush);
                }
            } else if (v.getId() == R.id.thickness_medium || v.getId() == R.id.thickness_medium_land) {
                if(isDrawingMode) {
                    mListner.onPenSizeChange(PensettingData.mediumBrush);
                    toggleSizeButton(PensettingData.mediumBrush);
                }
            } else if (v.getId() == R.id.thickness_large || v.getId() == R.id.thickness_large_land) {
                if(isDrawingMode) {
                    mListner.onPenSizeChange(PensettingData.largeBrush);
                    toggleSizeButton(PensettingData.largeBrush);
                }
            } else if (v.getId() == R.id.thickness_extra_large || v.getId() == R.id.thickness_extra_large_land) {
                if(isDrawingMode) {
                    mListner.onPenSizeChange(PensettingData.extraLargeBrush);
                    toggleSizeButton(PensettingData.extraLargeBrush);
                }
            }
            if(accessibilityManager.isEnabled())
            {
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }
        }
    };

    /**
     * Reselects and announces only when the tag differs from the stored color, but always passes
     * the color on through paintClicked.
     */
    View.OnClickListener colorListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (pensettingData != null && !v.getTag().equals(pensettingData.getCurrentColor())) {
                toggleColorButton(v);
                if(accessibilityManager.isEnabled())
                {
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                }
            }
            paintClicked(v);
        }
    };


    /**
     * Switches to pen mode only from eraser mode: points focus at the pen sizes, flips the flag,
     * then animates and refreshes.
     */
    View.OnClickListener mPenButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isDrawingMode) {
                isDrawingMode = true;
                if (isPortraitMode) {
                    mEraserView.setNextFocusRightId(R.id.thickness_small);
                } else {
                    mEraserView.setNextFocusRightId(R.id.thickness_small_land);
                    mPenView.setNextFocusDownId(R.id.thickness_small_land);
                    mEraserView.setNextFocusDownId(R.id.thickness_small_land);
                }
                animateForDrawMode();
                onDrawingModeChange();
            }
        }
    };

    /**
     * Focus is redirected to the eraser sizes before the flag flips; the flag must change before
     * onDrawingModeChange, which branches on it.
     */
    View.OnClickListener mEraserButtonListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isDrawingMode) {
                if (isPortraitMode) {
                    mEraserView.setNextFocusRightId(R.id.thickness_small_eraser);
                } else {
                    mEraserView.setNextFocusRightId(R.id.thickness_small_eraser_land);
                    mPenView.setNextFocusDownId(R.id.thickness_small_eraser_land);
                    mEraserView.setNextFocusDownId(R.id.thickness_small_eraser_land);
                }
                isDrawingMode = false;
                animateForEraseMode();
                onDrawingModeChange();
            }
        }
    };

    /**
     * The button's tag string is the color value given to the listener.
     */
    private void paintClicked(View v) {
        String color = v.getTag().toString();
        mListner.onColorChange(color);
    }
}
