package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.PyroFlameLayer;

import net.minecraft.world.entity.Entity;

/**
 * Progress clock for the Pyro Backdraft clip, measured over 43 ticks.
 */
public final class PyroBackdraftClock {

    private static final ClipClock CLOCK = new ClipClock(PyroFlameLayer.BACKDRAFT);

    private PyroBackdraftClock() {
    }

    /** Clip age divided by 43 ticks, or -1 while not playing. */
    public static float progress(Entity entity) {
        long age = CLOCK.age(entity);
        // Not clamped. Example: age 21 gives about 0.49, and the value passes 1 if the clip plays
        // past 43 ticks.
        return age < 0 ? -1.0F : age / 43.0F;
    }
}
