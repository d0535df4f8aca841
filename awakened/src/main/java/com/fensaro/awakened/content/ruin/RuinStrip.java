package com.fensaro.awakened.content.ruin;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The bloom's ground geometry. A strip from the apex is a quadrilateral: the
 * near edge sits {@code halfNear} to each side of the cast point, and the
 * half-width changes linearly to {@code halfFar} at the far edge.
 */
record RuinStrip(Vec3 apex, Vec3 dir, double length, double halfNear, double halfFar, int travel) {
    /** Half-width of the footprint at {@code s} blocks along the strip. */
    double halfAt(double s) {
        // A near-zero length uses halfNear and avoids dividing by zero.
        return length <= 1e-6 ? halfNear
                : Mth.lerp(Mth.clamp(s / length, 0, 1), halfNear, halfFar);
    }

    /**
     * The leading edge's distance at {@code age} ticks in: fast off the slam,
     * easing into the tip.
     */
    double frontAt(int age) {
        // Math.max guards a travel of 0: every age from 1 on then counts as fully arrived.
        double t = Mth.clamp(age / (double) Math.max(1, travel), 0, 1);
        // Example: halfway through travel the front is at 1 − 0.5^1.5 ≈ 0.65 of the length.
        return length * (1 - Math.pow(1 - t, 1.5));
    }

    /**
     * The tick at which the leading edge reaches a point {@code s} along the strip.
     * Inverse of {@link #frontAt}: t = 1 − (1 − s/L)^(2/3).
     */
    int arrival(double s) {
        double f = Mth.clamp(s / Math.max(1e-6, length), 0, 1);
        double t = 1 - Math.pow(1 - f, 2.0 / 3.0);
        // ceil picks the first tick at which the front has reached s. With L 10, travel 20 and s
        // 5, t ≈ 0.37 gives tick 8; frontAt(7) ≈ 4.76 falls short and frontAt(8) ≈ 5.35 does not.
        return Mth.clamp((int) Math.ceil(t * travel), 0, travel);
    }

    /** World point {@code s} blocks out, {@code u} to the right of the forward vector. */
    Vec3 at(double s, double u) {
        // Only dir.x and dir.z are used, and the point stays at apex height. The u term matches
        // right().
        return new Vec3(apex.x + dir.x * s - dir.z * u, apex.y, apex.z + dir.z * s + dir.x * u);
    }

    /** Unit vector to the right of the forward direction. */
    Vec3 right() {
        return new Vec3(-dir.z, 0, dir.x);
    }
}
