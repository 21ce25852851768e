package android.view.animation.interpolator;

/**
 * Stand-in for the SineInOut80 interpolator of Samsung's framework: an ease-in-out curve whose
 * number sets the length of the ease-out, 80% of the way; its control points are (0.33,0) and
 * (0.20,1).
 */
public class SineInOut80 extends CubicEase {

    public SineInOut80() {
        super(0.33f, 0.20f);
    }
}
