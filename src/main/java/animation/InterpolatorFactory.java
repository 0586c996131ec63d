package animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class InterpolatorFactory {

    public static Interpolator createInterpolator(float controlX1, float controlY1, float controlX2, float controlY2) {
        // Cubic Bézier easing from (0,0) to (1,1) with control points (controlX1, controlY1) and
        // (controlX2, controlY2).
        return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
    }
}
