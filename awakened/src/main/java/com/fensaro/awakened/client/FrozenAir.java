package com.fensaro.awakened.client;

import net.minecraft.client.particle.Particle;

/**
 * Particle tick hooks that slow particles inside a {@link TimelessFieldClient} field.
 *
 * <br>With no field active every particle ticks at divisor 1; otherwise the divisor is taken at
 * the particle's true position, so only particles inside the field are slowed.
 */
public final class FrozenAir {
    private FrozenAir() {
    }

    /**
     * Every particle passed here must implement FrozenAirParticle, or the cast throws
     * ClassCastException.
     */
    public static boolean beginTick(Particle particle) {
        FrozenAirParticle slow = (FrozenAirParticle) particle;
        // With no field active, the field lookup is skipped and the divisor is 1.
        if (!TimelessFieldClient.active()) {
            return slow.awakened$beginTick(1);
        }
        int divisor = TimelessFieldClient.divisorAt(
                slow.awakened$trueX(), slow.awakened$trueY(), slow.awakened$trueZ());
        return slow.awakened$beginTick(divisor);
    }

    public static void endTick(Particle particle) {
        ((FrozenAirParticle) particle).awakened$endTick();
    }
}
