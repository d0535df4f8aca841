package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.FrozenAirParticle;

import net.minecraft.client.particle.Particle;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Slows a particle by a divisor: each real tick's movement is spread over {@code divisor} ticks by interpolating the
 * position slots between the true start and end of that tick.
 *
 * <p>{@link #awakened$beginTick} returns {@code true} on the in-between ticks, where the slots were written here and
 * the particle's own tick is skipped; on a real tick it returns {@code false}, and {@link #awakened$endTick} then
 * records the new span and draws only its first step.
 */
@Mixin(Particle.class)
public abstract class FrozenAirParticleMixin implements FrozenAirParticle {

    @Shadow
    protected double xo;
    @Shadow
    protected double yo;
    @Shadow
    protected double zo;
    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;
    @Shadow
    protected boolean removed;

    /** The divisor currently applied; 0 while none is. */
    @Unique
    private int awakened$divisor;
    /** The step within the current span, 0 on a real tick. */
    @Unique
    private int awakened$phase;

    // Start and end of the current real tick's movement.
    @Unique private double awakened$fromX;
    @Unique private double awakened$fromY;
    @Unique private double awakened$fromZ;
    @Unique private double awakened$toX;
    @Unique private double awakened$toY;
    @Unique private double awakened$toZ;

    @Override
    public boolean awakened$beginTick(int divisor) {
        // A divisor of 0 or 1 means normal speed.
        if (divisor < 2) {
            // No slowdown: put the true position back if one was applied.
            if (awakened$divisor != 0) {
                awakened$restoreTrue();
                awakened$divisor = 0;
            }
            return false;
        }
        // A change of rate throws away the span recorded at the old rate. The particle restarts
        // from its true position with a real tick.
        if (awakened$divisor != divisor) {
            // A fresh slowdown, or one whose rate has changed: start over with a real tick.
            if (awakened$divisor != 0) {
                awakened$restoreTrue();
            }
            awakened$divisor = divisor;
            awakened$phase = 0;
            return false;
        }
        // Example with divisor 3: the real tick draws 0 to 1/3, phase 1 draws 1/3 to 2/3, and
        // phase 2 draws 2/3 to 1. At phase 3 the counter wraps to 0, the true end is restored, and
        // the next real tick runs.
        awakened$phase++;
        if (awakened$phase >= divisor) {
            awakened$phase = 0;
            awakened$restoreTrue();
            return false;
        }
        // The float cast matters, because integer division would give 0 for every phase below the
        // divisor.
        float startFrac = awakened$phase / (float)divisor;
        float endFrac = (awakened$phase + 1) / (float)divisor;
        // The renderer blends from xo to x across the frame, so xo gets the start of this step and
        // x gets its end.
        xo = Mth.lerp(startFrac, awakened$fromX, awakened$toX);
        yo = Mth.lerp(startFrac, awakened$fromY, awakened$toY);
        zo = Mth.lerp(startFrac, awakened$fromZ, awakened$toZ);
        x = Mth.lerp(endFrac, awakened$fromX, awakened$toX);
        y = Mth.lerp(endFrac, awakened$fromY, awakened$toY);
        z = Mth.lerp(endFrac, awakened$fromZ, awakened$toZ);
        return true;
    }

    @Override
    public void awakened$endTick() {
        // A removed particle, or one that is not slowed, keeps whatever its own tick wrote.
        if (awakened$divisor < 2 || removed) {
            return;
        }
        // Record this tick's span and draw only its first step.
        awakened$fromX = xo;
        awakened$fromY = yo;
        awakened$fromZ = zo;
        awakened$toX = x;
        awakened$toY = y;
        awakened$toZ = z;
        // With a divisor of 4, for example, only the first quarter of the movement is drawn this
        // tick.
        float step = 1f / awakened$divisor;
        x = Mth.lerp(step, awakened$fromX, awakened$toX);
        y = Mth.lerp(step, awakened$fromY, awakened$toY);
        z = Mth.lerp(step, awakened$fromZ, awakened$toZ);
    }

    // The true position, rather than the interpolated one written into the slots.

    @Override
    public double awakened$trueX() {
        // While slowed, x holds an interpolated value. The true position is the end of the
        // recorded span.
        return awakened$divisor != 0 ? awakened$toX : x;
    }

    @Override
    public double awakened$trueY() {
        return awakened$divisor != 0 ? awakened$toY : y;
    }

    @Override
    public double awakened$trueZ() {
        return awakened$divisor != 0 ? awakened$toZ : z;
    }

    @Unique
    private void awakened$restoreTrue() {
        // Put the end of the recorded span back into both slots.
        x = awakened$toX;
        y = awakened$toY;
        z = awakened$toZ;
        // Setting xo equal to x means the next real tick starts its movement from the true end,
        // not from a point partway along.
        xo = x;
        yo = y;
        zo = z;
    }
}
