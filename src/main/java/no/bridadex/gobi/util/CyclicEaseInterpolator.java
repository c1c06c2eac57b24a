/*
 * Turns progress into a parabola: 0 at t=0 and t=1, peaking at 1 when t=0.5.
 */
package no.bridadex.gobi.util;

import android.view.animation.Interpolator;

/**
 * Smoothly looping animation interpolator
 */
public class CyclicEaseInterpolator implements  Interpolator {
    @Override
    public float getInterpolation(float t) {
        return (float) Math.pow(((t + 0.5f) % 1) * 2.0 - 1.0, 2);
    }
}
