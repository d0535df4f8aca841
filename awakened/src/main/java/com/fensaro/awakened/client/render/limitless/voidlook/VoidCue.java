/*
 * Describes one void look through accessors: its centre, radius, facing, seed, the entities it
 * holds, and a crackAt value.
 */
package com.fensaro.awakened.client.render.limitless.voidlook;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * What the void look is drawn from: a point in space, a size, a facing, a
 * deterministic seed, the entities caught in it, and when they crack.
 */
public interface VoidCue {
    Vec3 centre();
    float radius();
    Vec3 forward();
    long seed();

    /** The entities currently caught. */
    Iterable<? extends Entity> caught();

    float crackAt();
}
