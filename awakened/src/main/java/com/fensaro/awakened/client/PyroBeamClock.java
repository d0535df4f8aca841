package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Clock for the flame beam clip on an entity.
 */
public final class PyroBeamClock {

    private static final ClipClock CLOCK = new ClipClock(AwId.of("flame_beam"));

    private PyroBeamClock() {
    }

    /** Clip age in ticks, or a negative value while not playing. */
    public static long age(Entity entity) {
        return CLOCK.age(entity);
    }

    /** 0..1 ramp across the first 60 ticks of the clip, held thereafter; 0 while not playing. */
    public static float ramp(Entity entity) {
        long age = CLOCK.age(entity);
        // The +1 makes age 0 read 1/60 already. Age 59 reaches 1.0, and the value holds there
        // after.
        return age < 0 ? 0.0F : Mth.clamp((age + 1L) / 60.0F, 0.0F, 1.0F);
    }
}
