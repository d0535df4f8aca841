/*
 * Turns a width in screen pixels into world units at a given camera distance.
 */
package com.fensaro.awakened.client.render.limitless;

import net.minecraft.client.Minecraft;

import org.joml.Vector3f;

/**
 * Converts "how many pixels wide" into world units at the depth a segment sits at, so hairlines
 * read the same width on screen near or far.
 */
public final class Hairline {

    private Hairline() {}

    /** World units one screen pixel spans at the given depth, for the player's current fov. */
    public static float blocksPerPixel(Minecraft mc, float dist) {
        float fov = (float) Math.toRadians(mc.options.fov().get());
        int h = Math.max(1, mc.getWindow().getHeight());
        // This uses the vertical fov over the window height: at a 70 degree fov, 1080 pixels high
        // and 10 blocks away, one pixel spans about 0.013 blocks.
        return dist * 2f * (float) Math.tan(fov * 0.5f) / h;
    }

    public static float halfWidth(Minecraft mc, Vector3f at, float px) {
        return 0.5f * px * blocksPerPixel(mc, at.length());
    }
}
