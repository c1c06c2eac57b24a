/*
 * Drives LutPositionUniform through freeze, shift and update, and reads each value it hands to
 * glUniform1f from the Gl shadow's list. The asserted numbers fit an easing that keeps 0.7 of the
 * remaining distance to the nearest whole step at each unfrozen update.
 */
package no.bridadex.gobi.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import no.bridadex.gobi.graphics.opengl.shader.uniform.LutPositionUniform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The filter preview's drag: the LUT position follows the finger, then eases to a whole filter
 * step. OpenGL does not run here, so the values the uniform writes are read off GLES20.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LutPositionUniformTest.Gl.class)
public class LutPositionUniformTest {

    /** GLES20 as far as the uniform uses it: the values written. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        /**
         * Static, so it is shared by every test in the class; clear() empties it before each test.
         */
        static final List<Float> written = new ArrayList<>();

        @Implementation
        protected static void glUniform1f(int location, float value) {
            written.add(value);
        }
    }

    private final LutPositionUniform position = new LutPositionUniform("u_lut_position");

    @Before
    public void clear() {
        Gl.written.clear();
    }

    @Test
    public void aDragPastAFifthOfAStepEasesOnToTheNextFilter() {
        // While frozen, the update writes the shifted value unchanged (0.5); it does not ease.
        position.setFrozen(true);
        position.shift(0.5f);
        assertTrue(position.update());
        position.setFrozen(false);
        // Toward 1: 1 - 0.7 × 0.5 = 0.65, then 1 - 0.7 × 0.35 = 0.755.
        assertTrue(position.update());
        assertTrue(position.update());
        assertEquals(List.of(0.5f, 0.65f, 0.755f), rounded());
    }

    @Test
    public void aShortDragEasesBackToTheSameFilter() {
        position.setFrozen(true);
        // From -0.1 the target is 0: -0.1 × 0.7 = -0.07.
        position.shift(-0.1f);
        position.update();
        position.setFrozen(false);
        position.update();
        assertEquals(List.of(-0.1f, -0.07f), rounded());
        // After 100 more updates the distance left is at most 0.1 × 0.7^100, within the 0.0001
        // tolerance of 0.
        for (int i = 0; i < 100; i++) {
            position.update();
        }
        assertEquals(0f, Gl.written.get(Gl.written.size() - 1), 0.0001f);
    }

    @Test
    public void aDragTheOtherWayEasesToThePreviousFilter() {
        position.setFrozen(true);
        // With no update while frozen, nothing is written before unfreezing. The first update
        // already eases toward -1: -1 + 0.7 × 0.7 = -0.51.
        position.shift(-0.3f);
        position.setFrozen(false);
        position.update();
        assertEquals(List.of(-0.51f), rounded());
    }

    private static List<Float> rounded() {
        List<Float> out = new ArrayList<>();
        for (float value : Gl.written) {
            // Rounds to three decimals, so float noise does not break the exact list comparisons.
            out.add(Math.round(value * 1000) / 1000f);
        }
        return out;
    }
}
