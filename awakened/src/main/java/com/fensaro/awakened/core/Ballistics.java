package com.fensaro.awakened.core;

import net.minecraft.world.phys.Vec3;

/**
 * Flight math for lobbed projectiles that advance with AIR_DRAG drag per tick plus gravity.
 * {@link #arc} solves against the same per-tick integrals the projectiles follow.
 */
public final class Ballistics {

    /** Per-tick air drag — the constant the flight integrals use. */
    public static final double AIR_DRAG = 0.99;
    private static final double MOVE_LEAD = 0.99;

    private Ballistics() {
    }

    /**
     * The initial velocity that carries a projectile from {@code from} to {@code to} after exactly
     * {@code flightTicks}: vx/z = dx/travel, vy = (dy + g·drop)/travel. Zero when the flight is too
     * short to travel.
     */
    public static Vec3 arc(Vec3 from, Vec3 to, int flightTicks, double gravity) {
        // Example: 10 ticks give travel = 99 × (1 − 0.99¹⁰) ≈ 9.47, so a 9.47-block gap needs a
        // speed of 1.
        double travel = travel(flightTicks);
        if (travel < 1.0e-6) return Vec3.ZERO;
        Vec3 delta = to.subtract(from);
        // Adding the fall depth lifts the shot so that gravity over the whole flight brings it
        // down exactly on the target.
        double lift = (delta.y + gravity * drop(flightTicks)) / travel;
        return new Vec3(delta.x / travel, lift, delta.z / travel);
    }

    /** Distance covered per unit of initial velocity under 0.99 drag after {@code n} ticks. */
    public static double travel(int n) {
        // This is the sum 0.99 + 0.99² + … + 0.99ⁿ. Example: travel(1) = 0.99.
        return AIR_DRAG * (1 - Math.pow(AIR_DRAG, n)) / (1 - AIR_DRAG);
    }

    /** Fall depth per unit of gravity after {@code n} ticks — {@link #arc}'s vertical term. */
    public static double drop(int n) {
        // Example: drop(1) = 99 × (1 − 0.99) = 0.99. Zero ticks give zero.
        return AIR_DRAG / (1 - AIR_DRAG) * (n - travel(n));
    }
}
