package android.view.animation.interpolator;

/**
 * Stand-in for the SineInOut70 interpolator of Samsung's framework: an ease-in-out curve whose
 * number sets the length of the ease-out, 70% of the way; its control points are (0.33,0) and
 * (0.30,1).
 */
public class SineInOut70 extends CubicEase {

    public SineInOut70() {
        super(0.33f, 0.30f);
    }
}
