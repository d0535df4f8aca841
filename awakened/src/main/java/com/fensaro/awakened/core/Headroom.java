package com.fensaro.awakened.core;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Ceiling checks for size-changing powers, so an entity doesn't grow through blocks above it.
 */
public final class Headroom {
    /** Bisection iterations for the ceiling search. */
    private static final int SEARCH_STEPS = 4;

    /** The natural scale; at or below it no ceiling search is done. */
    public static final double NATURAL = 1.0;

    private Headroom() {}

    /**
     * Whether {@code entity}'s bounding box at {@code targetScale}, derived from its current pose,
     * is free of block collisions right now.
     */
    public static boolean fits(LivingEntity entity, double targetScale) {
        EntityDimensions current = entity.getDimensions(entity.getPose());
        // Clamping keeps a zero scale from causing a divide by zero.
        float currentScale = Math.max(0.0001f, entity.getScale());
        // The current dimensions already include the current scale, so only the ratio is applied.
        // Going from scale 2.0 to 3.0 scales by 1.5.
        EntityDimensions atTarget = current.scale((float) (targetScale / currentScale));
        // Deflate slightly so boxes that merely touch a block still pass.
        AABB box = atTarget.makeBoundingBox(entity.position()).deflate(1.0e-7);
        return entity.level().noBlockCollision(entity, box);
    }

    /**
     * The scale to clamp to: {@code maxScale} if it is at or below {@link #NATURAL} or the standing box
     * fits at it; otherwise the largest fitting scale found by bisecting between {@link #NATURAL} and
     * {@code maxScale}.
     */
    public static double standingCeiling(LivingEntity entity, double maxScale) {
        // Unlike fits, this uses the type's natural box and ignores the current pose.
        if (maxScale <= NATURAL || fitsStanding(entity, maxScale)) return maxScale;

        double lo = NATURAL;
        double hi = maxScale;
        // Four halvings narrow the gap to 1/16 of (maxScale - 1). For maxScale 3.0 the result is
        // within 0.125 of the real limit.
        for (int i = 0; i < SEARCH_STEPS; i++) {
            double mid = (lo + hi) * 0.5;
            if (fitsStanding(entity, mid)) lo = mid; else hi = mid;
        }
        // lo starts at NATURAL and that value is never tested, so NATURAL is returned even when
        // nothing fits.
        return lo;
    }

    /** Whether the entity type's standing box at {@code targetScale} fits at the entity's feet. */
    private static boolean fitsStanding(LivingEntity entity, double targetScale) {
        EntityDimensions natural = entity.getType().getDimensions();
        AABB box = natural.scale((float) targetScale).makeBoundingBox(entity.position())
                .deflate(1.0e-7);
        return entity.level().noBlockCollision(entity, box);
    }
}
