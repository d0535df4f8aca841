package com.fensaro.awakened.core;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A projectile that can report who shot it and how hard, and optionally be sent back.
 */
public interface OwnedProjectile {

    /** The entity that shot this projectile. */
    Entity shooter();

    float shotDamage();

    /**
     * Re-aims this projectile along {@code direction} at {@code speed}, with {@code newOwner} as its new
     * shooter. Returns whether it was sent back; the default cannot be sent back and returns {@code false}.
     */
    default boolean sendBack(Vec3 direction, double speed, Entity newOwner) {
        // Implementations that can be redirected override this. Callers must check the result
        // before treating the projectile as returned.
        return false;
    }
}
