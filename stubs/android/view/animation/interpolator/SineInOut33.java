package android.view.animation.interpolator;

/**
 * Stand-in for the SineInOut33 interpolator of Samsung's framework: an ease-in-out curve whose
 * number sets the length of the ease-out, 33% of the way; its control points are (0.33,0) and
 * (0.67,1).
 */
public class SineInOut33 extends CubicEase {

    public SineInOut33() {
        super(0.33f, 0.67f);
    }
}
