/*
 * Draws the standard Android edge glow on any of this view's four edges, over whatever lies
 * beneath it. Callers switch on the top/bottom or left/right pair, then call setEndEffect with a
 * side code and the current touch event to pull a glow. onDraw rotates each unfinished glow into
 * place on its edge and keeps requesting animation frames while any is still moving.
 * releaseEdgeEffects lets every glow fade out, while finishEndEffect clears them at once.
 */
package com.samsung.android.app.memo.control.ui.editor.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;

public class AnimationEndEffect extends View {
    /**
     * Side codes passed as pos to setEndEffect; any other value pulls nothing.
     */
    private static final int END_EFFECT_BOTTOM = 2002;
    private static final int END_EFFECT_LEFT = 2004;
    private static final int END_EFFECT_RIGHT = 2003;
    private static final int END_EFFECT_TOP = 2001;
    private static final int MULTIPLE_PULL = 3;
    private EdgeEffect mEdgeEffectBottom;
    private EdgeEffect mEdgeEffectLeft;
    private EdgeEffect mEdgeEffectRight;
    private EdgeEffect mEdgeEffectTop;
    /**
     * Both flags start false, so setEndEffect does nothing until a setter enables a pair; they do
     * not stop drawing an effect that is already pulled.
     */
    private boolean isLeftRight;
    private boolean isTopBottom;

    public AnimationEndEffect(Context context) {
        super(context, null, 0);
        initAnimationEndEffect(context);
    }

    public AnimationEndEffect(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initAnimationEndEffect(context);
    }

    public AnimationEndEffect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimationEndEffect(context);
    }

    private void initAnimationEndEffect(Context context) {
        // A plain View skips onDraw unless told it will draw, and the glows are drawn only there.
        setWillNotDraw(false);
        this.mEdgeEffectLeft = new EdgeEffect(context);
        this.mEdgeEffectTop = new EdgeEffect(context);
        this.mEdgeEffectRight = new EdgeEffect(context);
        this.mEdgeEffectBottom = new EdgeEffect(context);
    }

    public void setTurnOnEndEffectTopBottom(boolean turnOn) {
        this.isTopBottom = turnOn;
    }

    public void setTurnOnEndEffectLeftRight(boolean turnOn) {
        this.isLeftRight = turnOn;
    }

    public boolean isEndEffectLeftRightOn() {
        return this.isLeftRight;
    }

    public boolean isEndEffectTopBottomOn() {
        return this.isTopBottom;
    }

    /**
     * Unlike onRelease, finish stops each glow at once with no fade-out.
     */
    public void finishEndEffect() {
        this.mEdgeEffectLeft.finish();
        this.mEdgeEffectRight.finish();
        this.mEdgeEffectTop.finish();
        this.mEdgeEffectBottom.finish();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEdgeEffectsUnclipped(canvas);
    }

    private void drawEdgeEffectsUnclipped(Canvas canvas) {
        boolean needsInvalidate = false;
        int restoreCount;
        // The top glow needs no transform because an EdgeEffect draws along the top edge of its
        // own coordinates.
        if (!this.mEdgeEffectTop.isFinished()) {
            restoreCount = canvas.save();
            this.mEdgeEffectTop.setSize(getWidth(), getHeight());
            needsInvalidate = false | this.mEdgeEffectTop.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!this.mEdgeEffectBottom.isFinished()) {
            restoreCount = canvas.save();
            // Translating by (-w, h) and then rotating 180 degrees about (w, 0) maps effect point
            // (x, y) to (w - x, h - y), so the glow sits on the bottom edge, facing up.
            canvas.translate(-((float) getWidth()), (float) getHeight());
            canvas.rotate(180.0f, (float) getWidth(), 0.0f);
            this.mEdgeEffectBottom.setSize(getWidth(), getHeight());
            needsInvalidate |= this.mEdgeEffectBottom.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!this.mEdgeEffectLeft.isFinished()) {
            restoreCount = canvas.save();
            // Rotating 270 degrees and then shifting down by h maps (x, y) to (y, h - x), so the
            // glow's length runs up the left edge; that is why width and height are swapped in
            // setSize.
            canvas.translate(0.0f, (float) getHeight());
            canvas.rotate(270.0f, 0.0f, 0.0f);
            this.mEdgeEffectLeft.setSize(getHeight(), getWidth());
            needsInvalidate |= this.mEdgeEffectLeft.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!this.mEdgeEffectRight.isFinished()) {
            restoreCount = canvas.save();
            // Rotating 90 degrees and then shifting right by w maps (x, y) to (w - y, x), so the
            // glow's length runs down the right edge.
            canvas.translate((float) getWidth(), 0.0f);
            canvas.rotate(90.0f, 0.0f, 0.0f);
            this.mEdgeEffectRight.setSize(getHeight(), getWidth());
            needsInvalidate |= this.mEdgeEffectRight.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        // draw returns true while a glow still animates, so frames keep being requested until all
        // four settle.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setEndEffect(int pos, MotionEvent event) {
        boolean needsInvalidate = false;
        if (pos == END_EFFECT_TOP && this.isTopBottom) {
            // Each call adds a fixed pull of one tenth of the size; the glow's centre is the
            // touch's raw screen X over the view width, so rawX 540 on a 1080-wide view gives 0.5.
            this.mEdgeEffectTop.onPull(0.1f, event.getRawX() / ((float) getWidth()));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_BOTTOM && this.isTopBottom) {
            // The bottom glow is drawn rotated 180 degrees, which reverses its axis, so the ratio
            // is flipped.
            this.mEdgeEffectBottom.onPull(0.1f, 1.0f - (event.getRawX() / ((float) getWidth())));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_RIGHT && this.isLeftRight) {
            this.mEdgeEffectRight.onPull(0.1f, event.getRawY() / ((float) getHeight()));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_LEFT && this.isLeftRight) {
            // The left glow's axis runs upward from the bottom, so the Y ratio is flipped.
            this.mEdgeEffectLeft.onPull(0.1f, 1.0f - (event.getRawY() / ((float) getHeight())));
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setEndEffect(int pos, float pullValue, MotionEvent event) {
        boolean needsInvalidate = false;
        if (pos == END_EFFECT_TOP && this.isTopBottom) {
            // The pull distance is turned into a fraction of the edge depth, so 60 px on a
            // 1200-high view pulls 0.05.
            this.mEdgeEffectTop.onPull(pullValue / ((float) getHeight()), event.getRawX() / ((float) getWidth()));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_BOTTOM && this.isTopBottom) {
            this.mEdgeEffectBottom.onPull(pullValue / ((float) getHeight()), 1.0f - (event.getRawX() / ((float) getWidth())));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_RIGHT && this.isLeftRight) {
            this.mEdgeEffectRight.onPull(pullValue / ((float) getWidth()), event.getRawY() / ((float) getHeight()));
            needsInvalidate = true;
        } else if (pos == END_EFFECT_LEFT && this.isLeftRight) {
            // The left pull is tripled: 100 px on a 400-wide view pulls 0.75, while the right edge
            // pulls 0.25.
            this.mEdgeEffectLeft.onPull(((float) 3) * pullValue / ((float) getWidth()), 1.0f - (event.getRawY() / ((float) getHeight())));
            needsInvalidate = true;
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void releaseEdgeEffects() {
        // EdgeEffect.onRelease() returns nothing: release all four, then redraw so that they fade.
        this.mEdgeEffectLeft.onRelease();
        this.mEdgeEffectTop.onRelease();
        this.mEdgeEffectRight.onRelease();
        this.mEdgeEffectBottom.onRelease();
        boolean needsInvalidate = true;
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void onDestroy() {
    }
}
