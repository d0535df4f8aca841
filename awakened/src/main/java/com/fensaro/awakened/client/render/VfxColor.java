package com.fensaro.awakened.client.render;

import net.minecraft.util.Mth;

/**
 * Colour helpers for the VFX drawers. Colours are packed {@code 0xRRGGBB} (the alpha byte of an
 * input is ignored); {@link #argb} adds the alpha. A secondary colour of {@code -1} means unset.
 */
public final class VfxColor {

    private VfxColor() {
    }

    /** {@code rgb} with alpha {@code a}, clamped to 0..255. */
    public static int argb(int a, int rgb) {
        return Mth.clamp(a, 0, 255) << 24 | rgb & 0xFFFFFF;
    }

    /** The hot core colour: {@code color2} when set, else {@code color} lightened by {@code whiten}. */
    public static int core(int color, int color2, float whiten) {
        return color2 != -1 ? color2 & 0xFFFFFF : lighten(color, whiten);
    }

    /** {@code rgb} moved toward white by {@code t} (0 = unchanged, 1 = white). */
    public static int lighten(int rgb, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return Math.round(r + (255 - r) * t) << 16 | Math.round(g + (255 - g) * t) << 8 | Math.round(b + (255 - b) * t);
    }

    /** {@code rgb} with each channel scaled by {@code factor} (0 = black, 1 = unchanged). */
    public static int shade(int rgb, float factor) {
        factor = Mth.clamp(factor, 0f, 1f);
        return Math.round((rgb >> 16 & 0xFF) * factor) << 16 | Math.round((rgb >> 8 & 0xFF) * factor) << 8
                | Math.round((rgb & 0xFF) * factor);
    }

    /** {@code rgb} with its hue turned by {@code degrees}, keeping saturation and brightness. */
    public static int hueShift(int rgb, float degrees) {
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        if (d <= 0f) return rgb & 0xFFFFFF; // grey has no hue
        float h = max == r ? (g - b) / d : max == g ? 2f + (b - r) / d : 4f + (r - g) / d;
        h = ((h / 6f + degrees / 360f) % 1f + 1f) % 1f;
        return Mth.hsvToRgb(h, d / max, max) & 0xFFFFFF;
    }
}
