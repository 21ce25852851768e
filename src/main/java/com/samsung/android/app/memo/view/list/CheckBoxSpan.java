package com.samsung.android.app.memo.view.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Check box in front of a to-do line of a list preview: the drawable (ticked or not) is drawn at
 * the start of the line's first row, and the text is indented by its width plus the padding.
 */
public class CheckBoxSpan implements LeadingMarginSpan {

    private final Drawable mDrawable;
    private final int mPadding;

    public CheckBoxSpan(Drawable drawable, int padding) {
        mDrawable = drawable;
        mPadding = padding;
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mDrawable.getIntrinsicWidth() + mPadding;
    }

    /**
     * The box is centred on the first row; rows that wrap keep the indent without a box.
     */
    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        if (!first) {
            return;
        }
        int width = mDrawable.getIntrinsicWidth();
        int left = (dir < 0) ? x - width : x;
        int dy = top + ((bottom - top) - mDrawable.getIntrinsicHeight()) / 2;
        c.save();
        c.translate(left, dy);
        mDrawable.draw(c);
        c.restore();
    }
}
