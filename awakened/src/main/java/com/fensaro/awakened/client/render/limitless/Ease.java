/*
 * Float easing helpers built on a clamped smooth step; ramp and envelope turn tick counts into 0
 * to 1 weights.
 */
package com.fensaro.awakened.client.render.limitless;

/**
 * Time curves for FX that run over a number of ticks and fade in and out.
 */
public final class Ease {

    private Ease() {}

    public static float clamp01(float x) {
        return x < 0f ? 0f : Math.min(1f, x);
    }

    /** Smooth step: zero slope at both ends, so nothing snaps. */
    public static float smooth(float x) {
        x = clamp01(x);
        // This is 3x² − 2x³: x = 0.5 gives 0.5 and x = 0.25 gives 0.15625.
        return x * x * (3f - 2f * x);
    }

    /** Rises 0 to 1 over {@code ticks} starting at {@code from}, then holds. */
    public static float ramp(float t, float from, float ticks) {
        // The 1e-4 floor keeps a zero-length ramp from dividing by zero, so such a ramp jumps
        // straight to 1.
        return smooth((t - from) / Math.max(1e-4f, ticks));
    }

    /**
     * A 0 to 1 to 0 envelope: rises over {@code rise} ticks, holds, and falls over {@code fall}
     * ticks so it is fully gone by {@code end}.
     */
    public static float envelope(float t, float rise, float end, float fall) {
        // With rise 5, end 40 and fall 10, t = 2.5 gives 0.5 and t = 35 gives 1 − 0.5 = 0.5.
        return Math.min(ramp(t, 0f, rise), 1f - ramp(t, end - fall, fall));
    }

    /** Ease out: fast first, settling: for things that land in place. */
    public static float out(float x, float power) {
        return 1f - (float) Math.pow(1f - clamp01(x), power);
    }

    public static float frac(float x) {
        return x - (float) Math.floor(x);
    }
}
