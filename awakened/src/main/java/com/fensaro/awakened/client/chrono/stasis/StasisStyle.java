/*
 * Base for stasis looks: subclasses override only the hooks they need, and the static helpers
 * shape sizes and easing curves for them.
 */
package com.fensaro.awakened.client.chrono.stasis;

import net.minecraft.util.Mth;

/**
 * How a body in stasis is drawn and cued. {@link #draw} is called when rendering; the cue hooks are
 * called from the client tick. Every hook does nothing by default.
 */
public abstract class StasisStyle {
    /** Ticks a released prop spends on its release. */
    public int releaseTicks() {
        return 0;
    }

    /** Draws the frozen prop in body space. */
    public void draw(StasisProp prop, PropCanvas canvas) {}

    /** Called when the stasis is cast. */
    public void cast(StasisCue cue) {}

    /** Called every client tick the effect runs. */
    public void tick(StasisCue cue) {}

    /** Called when the stasis is released. */
    public void release(StasisCue cue) {}

    /** {@code dimension * k}, clamped to {@code [min, max]}, where {@code max} is raised to at least {@code min}. */
    public static float sized(float dimension, float k, float min, float max) {
        // sized(1.8, 0.5, 0.4, 0.6) gives 0.9, clamped to 0.6. If max is below min, the result is
        // always min.
        return Mth.clamp(dimension * k, min, Math.max(min, max));
    }

    /** Quadratic ease-in over a clamped {@code t}. */
    public static float easeIn(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // easeIn(0.5) is 0.25; inputs outside 0..1 are clamped first.
        return t * t;
    }

    /** Quadratic ease-out over a clamped {@code t}. */
    public static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float inv = 1f - t;
        // easeOut(0.5) is 0.75, the mirror of easeIn.
        return 1f - inv * inv;
    }
}
