/*
 * Builds pre-configured view animations (translate, rotate, alpha, scale) and property animators,
 * each with the given duration and interpolator already applied. Each method constructs one
 * object, configures it and returns it without starting it; the caller starts it or combines it
 * into a set. The alpha and scale builders enable fill-after, so the view keeps their final frame
 * after they end. The translate and rotate builders leave fill unset.
 */
package com.samsung.android.app.memo.view.category.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AlphaAnimation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {
    /**
     * Each X and Y coordinate pairs a type with a value: Animation.ABSOLUTE reads the value as
     * pixels, while RELATIVE_TO_SELF or RELATIVE_TO_PARENT reads it as a fraction of the view or
     * parent size. For example, RELATIVE_TO_SELF with -1.0 to 0 on a 300 px wide view moves it
     * from 300 px left of its place back to its place.
     */
    public static TranslateAnimation createTranslate(long duration,
                                                     Interpolator interpolator,
                                                     int translateXType, float fromXDelta, int toXType, float toXDelta,
                                                     int translateYType, float fromYDelta, int toYType, float toYDelta) {
        TranslateAnimation slideX = new TranslateAnimation(translateXType, fromXDelta, toXType, toXDelta, translateYType, fromYDelta, toYType, toYDelta);
        slideX.setDuration(duration);
        slideX.setInterpolator(interpolator);
        return slideX;
    }

    public static RotateAnimation createRotate(long duration,
                                               Interpolator interpolator, float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
        rotate.setDuration(duration);
        rotate.setInterpolator(interpolator);
        return rotate;
    }

    public static AlphaAnimation createAlpha(long duration,
                                             Interpolator interpolator,
                                             float fromAlpha, float toAlpha) {
        AlphaAnimation alpah = new AlphaAnimation(fromAlpha, toAlpha);
        // Enabling fill-after keeps the last alpha on screen once the animation ends, so a fade
        // from 1 to 0 leaves the view invisible instead of snapping back to opaque.
        alpah.setFillAfter(true);
        alpah.setFillEnabled(true);
        alpah.setDuration(duration);
        alpah.setInterpolator(interpolator);
        return alpah;
    }

    public static ScaleAnimation createScale(long duration, Interpolator interpolator, float fromXScale, float toXScale, float fromYScale, float toYScale, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        ScaleAnimation scale = new ScaleAnimation(fromXScale, toXScale, fromYScale, toYScale, pivotXType, pivotXValue, pivotYType, pivotYValue);
        // As with alpha, the final scale stays applied after the end rather than reverting to full
        // size.
        scale.setFillAfter(true);
        scale.setFillEnabled(true);
        scale.setDuration(duration);
        scale.setInterpolator(interpolator);
        return scale;
    }

    public static ObjectAnimator createAnimator(long duration, Interpolator interpolator,
                                                Object target, String propertyName,
                                                float from, float to) {
        // ObjectAnimator finds the target's setter from propertyName, so "alpha" calls
        // setAlpha(float) on every frame; this float overload needs a float setter on the target.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(propertyName, from, to);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(target, pvhY);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        return objectAnimator;
    }

    public static ObjectAnimator createAnimator(long duration, Interpolator interpolator,
                                                Object target, String propertyName,
                                                int from, int to) {
        // Java picks this overload when from and to are both ints (for example 0 and 255), so the
        // target needs an int setter for the property.
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofInt(propertyName, from, to);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(target, pvhY);
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        return objectAnimator;
    }
}
