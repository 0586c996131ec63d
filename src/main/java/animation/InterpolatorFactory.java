package animation;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class InterpolatorFactory {

    public static Interpolator createInterpolator(float v, float v2, float v3, float v4) {
        // Cubic Bézier easing from (0,0) to (1,1) with control points (v, v2) and (v3, v4).
        return new PathInterpolator(v, v2, v3, v4);
    }
}
