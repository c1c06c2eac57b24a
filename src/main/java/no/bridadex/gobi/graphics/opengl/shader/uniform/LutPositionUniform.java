/*
 * Animates the float uniform that sets where the LUT shader splits between tables. shift moves the
 * value directly, setFrozen(true) stops easing, and setFrozen(false) picks a whole-number target
 * that update eases toward on each call. bind must run before update so the value goes to a real
 * location.
 */
package no.bridadex.gobi.graphics.opengl.shader.uniform;

import android.opengl.GLES20;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import no.bridadex.gobi.graphics.opengl.shader.ShaderProgram;
import no.bridadex.gobi.graphics.opengl.shader.ShaderUniform;

@ThreadSafe
public final class LutPositionUniform implements ShaderUniform {

    @GuardedBy("this")
    private float target;

    @GuardedBy("this")
    private float snapTarget;

    @GuardedBy("this")
    private float current;

    @GuardedBy("this")
    private boolean changed;

    private int location;

    private boolean frozen;

    private final String name;

    public LutPositionUniform(final String name) {
        current = 0.0f;
        changed = false;
        this.name = name;
    }

    @Override
    public void bind(final ShaderProgram program) {
        location = GLES20.glGetUniformLocation(program.getId(), name);
    }

    @Override
    public synchronized boolean update() {
        // A change is reported if shift ran since the last call or the value is still moving; from
        // 0 toward target 1, three calls give 0.3, 0.51 and 0.657.
        boolean didChange = changed;
        changed = false;

        if (!frozen) {
            didChange |= target != current;
            // Ease towards the target position
            current += (target - current) * 0.3f;
        }

        // glUniform1f writes to the program currently in use, so that program must be bound when
        // this runs.
        GLES20.glUniform1f(location, current);
        return didChange;
    }

    public synchronized void shift(final float amount) {
        current += amount;
        changed = true;
    }

    public synchronized void setFrozen(final boolean frozen)
    {
        this.frozen = frozen;
        if (frozen)
        {
            snapTarget = current;
        }
        else
        {
            // Snap back to the step the drag started from, or to its neighbour once moved more than 0.2 away
            final float finalTarget = Math.round(snapTarget);
            // With snapTarget 2, a current of 1.7 is below 1.8, so the target becomes 1; a current
            // of 2.1 stays within 0.2, so the target returns to 2.
            if (finalTarget > current && current < finalTarget - 0.2f)
            {
                target = finalTarget - 1;
            }
            else if (finalTarget < current && current > finalTarget + 0.2f)
            {
                target = finalTarget + 1;
            }
            else
            {
                target = finalTarget;
            }
        }
    }

}
