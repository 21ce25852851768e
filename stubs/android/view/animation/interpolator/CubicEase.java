package android.view.animation.interpolator;

import android.view.animation.Interpolator;

/**
 * Shared part of the stand-ins for the sine ease-in-out interpolators of Samsung's framework: a
 * cubic Bezier curve from (0,0) to (1,1) with the control points (x1,0) and (x2,1), so the
 * motion starts and ends at rest. The curve is solved for its x by bisection, which needs no
 * native path code.
 */
abstract class CubicEase implements Interpolator {

    private final float mX1;
    private final float mX2;

    CubicEase(float x1, float x2) {
        mX1 = x1;
        mX2 = x2;
    }

    private static float bezier(float t, float p1, float p2) {
        float u = 1 - t;
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t;
    }

    @Override
    public float getInterpolation(float input) {
        if (input <= 0) {
            return 0;
        }
        if (input >= 1) {
            return 1;
        }
        // x(t) rises monotonically because both control x values lie in [0,1].
        float lo = 0, hi = 1, t = input;
        for (int i = 0; i < 24; i++) {
            t = (lo + hi) / 2;
            if (bezier(t, mX1, mX2) < input) {
                lo = t;
            } else {
                hi = t;
            }
        }
        return bezier(t, 0, 1);
    }
}
