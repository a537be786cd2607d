// Stand-in for MPAndroidChart (a chart library not served here), written from the app's calls in GestioneVeicoli.
package com.github.mikephil.charting.animation;

public class Easing {

    public interface EasingFunction {
        float getInterpolation(float input);
    }

    /** Quadratic ease in and out over 0..1. */
    public static final EasingFunction EaseInOutQuad = t -> t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
}
