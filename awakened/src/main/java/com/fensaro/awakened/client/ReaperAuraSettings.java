package com.fensaro.awakened.client;

import net.minecraft.util.Mth;

/**
 * The Reaper's aura scale as held on the client: a value in 0..1, rounded to 10% steps,
 * seeded from the server and adjusted locally.
 */
public final class ReaperAuraSettings {
    private ReaperAuraSettings() {}

    /** Our live aura scale 0..1; seeded from the server, adjusted by the slider. */
    private static float shownPct = 1f;

    public static float get() { return shownPct; }

    /**
     * Clamping before rounding keeps the result inside 0..1.
     */
    public static void set(float pct) { shownPct = round(Mth.clamp(pct, 0f, 1f)); }

    /** Overwrite the local value with the server's. */
    public static void seedFromServer(float serverShown) {
        shownPct = round(Mth.clamp(serverShown, 0f, 1f));
    }

    /** One slider nudge; the result is clamped and snapped to the 10% grid. */
    public static void step(float delta) { set(shownPct + delta); }

    /**
     * Snaps to the nearest tenth: 0.34 → 0.3, 0.36 → 0.4.
     */
    private static float round(float v) { return Math.round(v * 10f) / 10f; }
}
