/*
 * Describes a seeded curling offset. at maps a fraction 0..1 along some path to a displacement
 * that circles the axis with a shrinking radius and drifts along it by lift. random derives every
 * parameter from hash salts 1 to 8. hash is the shared seeded source that other render code also
 * uses for jitter, and fall shapes a clamped progress value.
 */
package com.fensaro.awakened.client.render.limitless;

import org.joml.Vector3f;

/**
 * A parametric curl around one axis whose radius tightens toward the far end. Each instance is framed
 * by its own axis and radial start direction; {@link #random} builds a seeded instance.
 */
public record SpaceBend(Vector3f axis, Vector3f start, float radius, float turns, float lift, float tighten) {

    private static final float TWO_PI = 2 * (float) Math.PI;

    /** The bend offset at fraction {@code s} (0 = root, 1 = tip). */
    public Vector3f at(float s, Vector3f out) {
        s = Math.max(0f, Math.min(1f, s));
        float k = 1f - s;
        // s = 0 keeps the full radius and s = 1 gives 0. With tighten = 2, s = 0.5 gives radius/4.
        float r = radius * (float) Math.pow(k, tighten);                  // radius tightens toward the far end
        // s = 0 gives angle 0. At s = 0.75, k = 0.25 and sqrt(k) = 0.5, so half the turns are
        // already done.
        float ang = turns * TWO_PI * (1f - (float) Math.sqrt(k));         // angle sweeps, most of it near the tip
        float c = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        // Perpendicular to both axis and start, so start and b span the plane of the circle.
        float bx = axis.y * start.z - axis.z * start.y,
              by = axis.z * start.x - axis.x * start.z,
              bz = axis.x * start.y - axis.y * start.x;                   // axis × start
        // Scales with r, so the lift also vanishes at the tip.
        float h = lift * r;                                                // offset along the axis
        return out.set((start.x * c + bx * sn) * r + axis.x * h,
                       (start.y * c + by * sn) * r + axis.y * h,
                       (start.z * c + bz * sn) * r + axis.z * h);
    }

    /**
     * A seeded instance: random axis, start direction, radius, turn count and sign, and lift scale.
     */
    public static SpaceBend random(long seed, float rMin, float rMax, float turnsMin, float turnsMax,
                                   float lift, float tighten) {
        // Each component lies in −1..1. A near-zero vector falls back to +y before normalizing.
        Vector3f axis = new Vector3f(hash(seed, 1) * 2 - 1, hash(seed, 2) * 2 - 1, hash(seed, 3) * 2 - 1);
        if (axis.lengthSquared() < 1e-4f) {
            axis.set(0, 1, 0);
        }
        axis.normalize();
        Vector3f[] plane = LimitlessMesh.planeAxes(axis);
        float a = hash(seed, 4) * TWO_PI;
        Vector3f start = new Vector3f(plane[0]).mul((float) Math.cos(a))
                .add(new Vector3f(plane[1]).mul((float) Math.sin(a)));
        // Picks the handedness of the curl.
        float sign = hash(seed, 7) < 0.5f ? -1f : 1f;
        return new SpaceBend(axis, start.normalize(),
                rMin + (rMax - rMin) * hash(seed, 5),
                sign * (turnsMin + (turnsMax - turnsMin) * hash(seed, 6)),
                lift * (hash(seed, 8) * 2 - 1),
                tighten);
    }

    /**
     * {@code u} clamped to 0..1 and raised to {@code power}: below 1 it rises fast then settles,
     * above 1 it starts slow and accelerates late.
     */
    public static float fall(float u, float power) {
        u = Math.max(0f, Math.min(1f, u));
        return (float) Math.pow(u, power);
    }

    /** A deterministic hash of {@code seed} and {@code salt}, in [0, 1). */
    public static float hash(long seed, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Takes the top 24 bits over 2^24, so the largest result is (2^24−1)/2^24, just under 1.
        return (h >>> 40) / 16777216f;
    }
}
