package com.fensaro.awakened.client;

import java.util.function.IntPredicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/// The jetting flag as a clock every read can share: [#lit] tells whether
/// the entity is jetting, while [#throttle] ramps from 0 to 1 over the first
/// 15 ticks of jetting.
public final class PyroJetClock {

    /**
     * The clock's age is negative whenever the entity is not jetting.
     */
    private static final ClipClock CLOCK = new ClipClock((IntPredicate) AwakenedAnimations::isJetting);

    private PyroJetClock() {}

    public static boolean lit(Entity entity) {
        return CLOCK.age(entity) >= 0;
    }

    public static float throttle(Entity entity) {
        long age = CLOCK.age(entity);
        // Adding 1 makes the first jetting tick (age 0) give 1/15. Full throttle is reached at age
        // 14.
        return age < 0 ? 0F : Mth.clamp((age + 1) / 15.0F, 0F, 1F);
    }
}
