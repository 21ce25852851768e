/*
 * Composes the basic builders into named effects: slides, fades, pivot-specific scales, chained
 * animations and combined add, delete and hide sets. Chaining works through AnimationListener
 * callbacks: the first animation's onAnimationEnd starts the next one. Because of this, calling
 * setAnimationListener on the same Animation later replaces the chain. The combined effects put
 * alpha, scale and translate children into an AnimationSet built with a shared interpolator. As a
 * result, the set's interpolator and, where one is set, the set's duration govern all of its
 * children.
 */
package com.samsung.android.app.memo.view.category.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.samsung.android.app.memo.view.category.animation.easing.QuintIn100;

@SuppressWarnings("unused")
public class ObjectAnimation {

    // Runs secondAni on the view once firstAni has ended.
    public static void concatenatedAnimation(final View view, final Animation firstAni, final Animation secondAni) {
        // Setting this listener replaces any listener already on firstAni. The second animation
        // therefore depends on this callback firing when firstAni ends.
        firstAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(secondAni);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(firstAni);
    }

    /**
     * Plays firstAni on firstView, then secondAni on secondView. secondView is switched to VISIBLE
     * only after its own animation ends.
     */
    public static void concatenatedAnimation(final View firstView, final Animation firstAni, final View secondView, final Animation secondAni) {
        firstAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                secondView.startAnimation(secondAni);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // This second listener replaces any listener already on secondAni. It sets secondView's
        // final visibility.
        secondAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                secondView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        firstView.startAnimation(firstAni);
    }

    public static void slideAndShakeObject(View view, long duration, float delta) {
        // The slide starts delta pixels left of the view's place and returns to it. For example,
        // delta 40 starts at -40 px. The rotation then swings from 15 to -15 degrees around a
        // point 50 px right of and 50 px below the view's top-left corner.
        TranslateAnimation slideLeft = createSlideX(duration, new QuintIn100(), -1.0f * delta, 0);
        RotateAnimation rotate = AnimationUtil.createRotate(duration, new QuintIn100(), 15, -15, Animation.ABSOLUTE, 50, Animation.ABSOLUTE, 50);
        concatenatedAnimation(view, slideLeft, rotate);
    }

    public static TranslateAnimation createSlideX(long duration,
                                                  Interpolator interpolator, float fromXDelta, float toXDelta) {
        // Pixel offsets on X only, with Y pinned at 0.
        return AnimationUtil.createTranslate(duration, interpolator,
                Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
    }

    public static TranslateAnimation createSlideXByPercent(long duration,
                                                  Interpolator interpolator, float fromXDelta, float toXDelta) {
        // Here the X values are fractions of the view's own width. For example, 1.0 to 0 on a 200
        // px view slides it in from 200 px to the right.
        return AnimationUtil.createTranslate(duration, interpolator,
                Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
    }

    public static TranslateAnimation createSlideY(long duration,
                                                  Interpolator interpolator, float fromYDelta, float toYDelta) {
        return AnimationUtil.createTranslate(duration, interpolator,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE, toYDelta);
    }

    public static TranslateAnimation createMoveXY(long duration, Interpolator interpolator, float xMove, float yMove) {
        // Starts at the view's own place and ends xMove and yMove pixels away, so the deltas are
        // relative to the current layout position.
        return AnimationUtil.createTranslate(duration, interpolator,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, xMove,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yMove);
    }

    public static AlphaAnimation createFadeIn(long duration, Interpolator interpolator) {
        return AnimationUtil.createAlpha(duration, interpolator, 0.0f, 1.0f);
    }

    public static AlphaAnimation createFadeOut(long duration, Interpolator interpolator) {
        return AnimationUtil.createAlpha(duration, interpolator, 1.0f, 0.0f);
    }

    public static ObjectAnimator createFadeIn(long duration, Interpolator interpolator, Object target) {
        // Unlike the AlphaAnimation overload above, this changes the target's real alpha property
        // through setAlpha, so the value remains after the animator ends without any fill setting.
        return AnimationUtil.createAnimator(duration, interpolator, target, "alpha", 0.0f, 1.0f);
    }

    public static ObjectAnimator createFadeOut(long duration, Interpolator interpolator, Object target) {
        return AnimationUtil.createAnimator(duration, interpolator, target, "alpha", 1.0f, 0.0f);
    }

    public static ObjectAnimator createBouncerY(long duration, Interpolator interpolator, Object target, float fromDeltaY, float toDeltaY) {
        // The "y" property maps to setY, which is the view's absolute position. From and to are
        // therefore positions rather than offsets from the current place.
        return AnimationUtil.createAnimator(duration, interpolator, target, "y", fromDeltaY, toDeltaY);
    }

    public static ObjectAnimator createBouncerX(long duration, Interpolator interpolator, Object target, float fromDeltaX, float toDeltaX) {
        return AnimationUtil.createAnimator(duration, interpolator, target, "x", fromDeltaX, toDeltaX);
    }

    public static ScaleAnimation createScaleAtCenter(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        // The pivot is at half the width and height. For a 200x100 view, scaling happens around
        // the point (100, 50).
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    public static ScaleAnimation createScaleAtLeft(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        // ABSOLUTE values are pixels, so this pivot sits 0.5 px from the view's left and top
        // edges.
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, Animation.ABSOLUTE, 0.5f, Animation.ABSOLUTE, 0.5f);
    }

    public static ScaleAnimation createScaleAtRight(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        // The pivot is at the full width and half the height, which is the middle of the right
        // edge.
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
    }

    public static ScaleAnimation createScaleAtRightTop(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        // Scaling happens around the top-right corner (1.0 of the width, 0.0 of the height).
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    }

    public static ScaleAnimation createScaleAtRightBottom(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    }

    public static ScaleAnimation createScaleAtCustomType(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        return AnimationUtil.createScale(duration, interpolator, fromXScale, toXScale, fromYScale, toYScale, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    public static AnimationSet createAddEffect(long duration, Interpolator interpolator) {
        // Width stays at 1.0 while height grows from 10% to full, and the view fades in at the
        // same time. Both parts use the same duration.
        AnimationSet aniSet = ObjectAnimation
                .createScaleFadeInSet(duration, duration, interpolator, 1.0f, 1.0f, 0.1f, 1.0f);
        aniSet.setInterpolator(interpolator);
        return aniSet;
    }

    public static AnimationSet createDeleteEffect(long duration, Interpolator interpolator) {
        // Height shrinks from full to 10% while the view fades out. The set's fill-after keeps it
        // faded and collapsed after the end.
        AnimationSet aniSet = ObjectAnimation
                .createScaleFadeOutSet(duration, duration, interpolator, 1.0f, 1.0f, 1.0f, 0.1f);
        aniSet.setInterpolator(interpolator);
        return aniSet;
    }

    public static AnimationSet createScaleFadeInSet(long durationScale, long duratoinAlpha, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        // With shareInterpolator true, the set's interpolator overrides the children's, which is
        // why each child gets null. The two durations can differ: for example, alpha at 300 ms and
        // scale at 200 ms means the scale finishes first.
        AnimationSet myAnimation = new AnimationSet(true);
        final AlphaAnimation alphaAni = createFadeIn(duratoinAlpha, null);
        final ScaleAnimation scaleAni = createScaleAtCenter(durationScale, null, fromXScale, toXScale, fromYScale, toYScale);
        myAnimation.setInterpolator(interpolator);
        myAnimation.addAnimation(alphaAni);
        myAnimation.addAnimation(scaleAni);
        return myAnimation;
    }

    public static AnimationSet createScaleFadeOutSet(long durationScale, long duratoinAlpha, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale) {
        AnimationSet myAnimation = new AnimationSet(true);
        final AlphaAnimation alphaAni = createFadeOut(duratoinAlpha, null);
        final ScaleAnimation scaleAni = createScaleAtCenter(durationScale, null, fromXScale, toXScale, fromYScale, toYScale);
        myAnimation.setInterpolator(interpolator);
        myAnimation.addAnimation(alphaAni);
        myAnimation.addAnimation(scaleAni);
        // Fill-after on the set keeps the end state, alpha 0 and the target scale, after the
        // animation ends.
        myAnimation.setFillAfter(true);
        myAnimation.setFillEnabled(true);
        return myAnimation;
    }

    public static AnimationSet createMoveHideEffect(long duration, final Interpolator interpolator,
                                                    float toXScale, float toYScale, float xMove, float yMove, float startAlpha, float endAlpha) {
        // Scales toward the top-right corner while moving by xMove and yMove pixels and fading
        // from startAlpha to endAlpha.
        ScaleAnimation scaleAnim = createScaleAtRightTop(duration, null, 1.0f, toXScale, 1.0f, toYScale);
        TranslateAnimation transAnim = createMoveXY(duration, null, xMove, yMove);
        AlphaAnimation alphaAnim = AnimationUtil.createAlpha(duration, null, startAlpha, endAlpha);
        final AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(scaleAnim);
        aniSet.addAnimation(transAnim);
        aniSet.addAnimation(alphaAnim);
        aniSet.setFillEnabled(true);
        // Fill-after is enabled but set to false, so once the set ends the view is drawn without
        // its scale, offset or alpha change.
        aniSet.setFillAfter(false);
        // A duration set on an AnimationSet is pushed down to every child.
        aniSet.setDuration(duration);
        aniSet.setInterpolator(interpolator);
        return aniSet;
    }

}
