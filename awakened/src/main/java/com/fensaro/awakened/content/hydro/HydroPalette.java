/*
 * Supplies fixed colors and opacities for hydro effects, selected by a wet flag. rgb, opacity and
 * lineOpacity return base constants directly, while the body colors blend their dry variants
 * toward DRY_RGB through mix.
 */
package com.fensaro.awakened.content.hydro;

/**
 * Colors and opacities shared by hydro visuals, with a wet and a dry variant of each.
 */
public final class HydroPalette {
    public static final int WET_RGB = 0x3F76E4;
    public static final int DRY_RGB = 0x7FB2EE;

    public static final float WET_OPACITY = 1.0f;
    public static final float DRY_OPACITY = 0.62f;

    private static final float BODY_WET_OPACITY = 2.0625f;
    private static final float BODY_DRY_OPACITY = 1.6875f;
    /** Fraction a body color is blended toward {@link #DRY_RGB} when dry. */
    private static final float BODY_DRY_PALE = 0.3f;
    private static final int BODY_DEEP_RGB = 0x2B5BC4;
    private static final int BODY_CREST_RGB = 0x8FCBF8;
    private static final float LINE_DRY_OPACITY = 0.85f;

    private HydroPalette() {}

    public static int rgb(boolean wet) {
        return wet ? WET_RGB : DRY_RGB;
    }

    public static float opacity(boolean wet) {
        return wet ? WET_OPACITY : DRY_OPACITY;
    }

    public static float lineOpacity(boolean wet) {
        return wet ? WET_OPACITY : LINE_DRY_OPACITY;
    }

    public static int bodyRgb(boolean wet) {
        // A dry body color lies 30% of the way toward DRY_RGB; wet returns the base color
        // unchanged.
        return wet ? WET_RGB : mix(WET_RGB, DRY_RGB, BODY_DRY_PALE);
    }

    public static int bodyDeepRgb(boolean wet) {
        return wet ? BODY_DEEP_RGB : mix(BODY_DEEP_RGB, DRY_RGB, BODY_DRY_PALE);
    }

    public static int bodyCrestRgb(boolean wet) {
        return wet ? BODY_CREST_RGB : mix(BODY_CREST_RGB, DRY_RGB, BODY_DRY_PALE);
    }

    public static float bodyOpacity(boolean wet) {
        return wet ? BODY_WET_OPACITY : BODY_DRY_OPACITY;
    }

    /** Linear blend of two RGB colors per channel. */
    private static int mix(int a, int b, float t) {
        // Each channel is shifted out, interpolated as a float, rounded and packed back. t = 0
        // returns a and t = 1 returns b; bits above the low 24 are not carried over.
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }
}
