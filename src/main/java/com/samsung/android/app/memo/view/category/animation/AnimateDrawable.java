package com.samsung.android.app.memo.view.category.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws another drawable, the proxy, through the transformation of an Animation at the current
 * animation time. The owner places the proxy with getProxy().setBounds() and keeps invalidating
 * while the animation runs.
 */
public class AnimateDrawable extends Drawable {

    private final Drawable mProxy;
    private Animation mAnimation;
    private final Transformation mTransformation = new Transformation();

    public AnimateDrawable(Drawable target) {
        mProxy = target;
    }

    public Drawable getProxy() {
        return mProxy;
    }

    public Animation getAnimation() {
        return mAnimation;
    }

    public void setAnimation(Animation animation) {
        mAnimation = animation;
    }

    public boolean hasStarted() {
        return mAnimation != null && mAnimation.hasStarted();
    }

    public boolean hasEnded() {
        return mAnimation == null || mAnimation.hasEnded();
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable dr = mProxy;
        if (dr == null) {
            return;
        }
        int sc = canvas.save();
        Animation anim = mAnimation;
        if (anim != null) {
            if (!anim.isInitialized()) {
                Rect bounds = dr.getBounds();
                anim.initialize(bounds.width(), bounds.height(), bounds.width(), bounds.height());
            }
            // May end the animation and call its listener, which can drop this drawable.
            anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
            canvas.concat(mTransformation.getMatrix());
        }
        dr.draw(canvas);
        canvas.restoreToCount(sc);
    }

    @Override
    public void setAlpha(int alpha) {
        mProxy.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mProxy.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mProxy.getOpacity();
    }
}
