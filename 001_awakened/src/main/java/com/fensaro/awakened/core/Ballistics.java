/*
 * Computes launch velocities that land a projectile at a target after a fixed number of ticks,
 * when each tick keeps AIR_DRAG of the velocity and adds gravity. Geometric-series sums stand in
 * for stepping through the flight, so the velocity scales linearly with the offset.
 */
package com.fensaro.awakened.core;

import net.minecraft.world.phys.Vec3;

/**
 * Launch velocities for projectiles under per-tick gravity and per-tick drag, solved in closed form rather than by simulating steps.
 */
public final class Ballistics {

    /**
     * Fraction of its velocity a projectile keeps each tick.
     */
    public static final double AIR_DRAG = 0.99;

    /**
     * Factor applied to the distance covered per unit of launch velocity.
     */
    private static final double MOVE_LEAD = 1.0;

    private Ballistics() {
    }

    /**
     * Launch velocity that carries a shot from {@code from} to {@code to} arriving after {@code travel} ticks, under per-tick gravity of {@code gravity} and per-tick drag {@link #AIR_DRAG}.
     *
     * @return the velocity, or {@link Vec3#ZERO} when the shot would cover no distance in that time
     */
    public static Vec3 arc(Vec3 from, Vec3 to, int travel, double gravity) {
        // Example: for 10 ticks, (1 - 0.99^10) / 0.01 ≈ 9.56 blocks per unit of launch velocity.
        double distance = travel(travel);
        // Zero or negative travel makes the sum zero or negative, so ZERO is returned rather than
        // dividing by it.
        if (distance < 1.0e-6) {
            return Vec3.ZERO;
        }
        Vec3 delta = to.subtract(from);
        // The shot aims above the target by the fall over the flight. Example: for 10 ticks drop ≈
        // 43.8, so with gravity 0.05 it aims about 2.19 blocks higher.
        double dy = (delta.y + gravity * drop(travel)) / distance;
        return new Vec3(delta.x / distance, dy, delta.z / distance);
    }

    /**
     * Distance covered per unit of launch velocity after {@code travel} ticks, with the velocity shrinking by {@link #AIR_DRAG} each tick.
     */
    public static double travel(int travel) {
        return MOVE_LEAD * (1.0 - Math.pow(AIR_DRAG, travel)) / (1.0 - AIR_DRAG);
    }

    /**
     * Distance fallen per unit of per-tick gravity after {@code travel} ticks.
     */
    public static double drop(int travel) {
        // Example: for 10 ticks, (10 - 9.56) × 100 ≈ 43.8 per unit of gravity.
        return (travel - travel(travel)) * (1.0 / (1.0 - AIR_DRAG));
    }
}
