/*
 * Reads the game's screen effect scale option and clamps it to 0..1 so effects can scale their
 * distortion by it; nothing is cached between calls.
 */
package com.fensaro.awakened.client.render.limitless;

import net.minecraft.client.Minecraft;

/**
 * Per-player comfort gates for the effect, read from the in-game "Screen Distortion" setting.
 */
public final class LimitlessComfort {

    private LimitlessComfort() {}

    /** The player's Screen Distortion setting, clamped to [0, 1]. */
    public static float distortion(Minecraft mc) {
        double v = mc.options.screenEffectScale().get();
        return (float) Math.max(0.0, Math.min(1.0, v));
    }
}
