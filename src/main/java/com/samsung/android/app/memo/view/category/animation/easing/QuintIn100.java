package com.samsung.android.app.memo.view.category.animation.easing;

import android.view.animation.Interpolator;

/**
 * Quintic ease-in over the whole run: starts slowly and speeds up, f(t) = t^5.
 */
public class QuintIn100 implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        return t * t * t * t * t;
    }
}
