/*
 * Holds tick constants and easing curves for the void. swept eases out cubically from 0 to 1 over
 * SWEEP ticks, starting at SWEEP_AT. left falls quadratically from 1 to 0 over CRACK_TO_CLEAR
 * ticks after the crack, and leftAt inverts left. shell multiplies the two, so a value first rises
 * with the sweep and then winds down after the crack. Every method is pure and takes fractional
 * ticks, so it can be evaluated at render-interpolated times.
 */
package com.fensaro.awakened.content.limitless.domain;

import net.minecraft.util.Mth;

/** Timing curves for the void: a look ramp sweeps the fields in, and after the crack the same
 * {@link #left} easing winds them back out. */
public final class VoidTimings {
    public static final int INTRO = 44;
    public static final int TITLE = 12;

    /** Absolute look-age at which the fields start sweeping. */
    public static final int SWEEP_AT = 20;
    /** Swept ramp length (eases out). */
    public static final int SWEEP = 10;
    public static final int PULL_BACK = 30;
    public static final int OPEN_FADE = 10;
    public static final int COLLAPSE = 24;
    public static final int UNVEIL = 12;

    // After the crack everything rides left = 1 − clamp(age/dur)², which can be read backward
    // (crackAge = dur · √(1 − left)); see leftAt.
    public static final int CRACK_TO_CLEAR = 24;
    public static final int CRACK_TO_END = 36;
    public static final int CRACK_TO_RELEASE = 44;

    private VoidTimings() {}

    /** Cast ticks since the fields started sweeping. */
    public static float lookAge(float t) {
        return t - SWEEP_AT;
    }

    /** Easing share swept (0..1). */
    public static float swept(float t) {
        // Example: t = 25 gives u = 0.5 and 1 − 0.5³ = 0.875. Any t at or below 20 gives 0, and
        // any t at or above 30 gives 1.
        float u = Mth.clamp((t - SWEEP_AT) / (float) SWEEP, 0, 1);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    /** Share left (1..0), quadratic over the wind-down after the crack. */
    public static float left(float sinceCrack) {
        // Example: 12 ticks after the crack gives u = 0.5, so 0.75 is left. A negative input
        // clamps to u = 0, so before the crack the result stays at 1.
        float u = Mth.clamp(sinceCrack / (float) CRACK_TO_CLEAR, 0, 1);
        return 1 - u * u;
    }

    /** Crack-relative tick at which [share] is left — {@link #left} inverted. */
    public static float leftAt(float share) {
        // Clamping the share keeps the square root real. For example, leftAt(0.75) = 24 · √0.25 =
        // 12, which matches left(12).
        return CRACK_TO_CLEAR * (float) Math.sqrt(1 - Mth.clamp(share, 0, 1));
    }

    /** The shared progression shell at [age]: the sweep ramp, wound down by {@link #left} after [crack]. */
    public static float shell(float age, float crack) {
        // age is measured from the sweep start, so adding SWEEP_AT back gives the absolute tick
        // that swept expects. crack must be on the same age scale as age.
        return swept(age + SWEEP_AT) * left(age - crack);
    }
}
