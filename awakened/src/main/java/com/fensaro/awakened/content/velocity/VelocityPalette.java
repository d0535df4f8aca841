/*
 * Builds six-tone RGB palettes (body, hot highlight, warm ember, dark, near-black fog, pale
 * vapour) from one body colour, and caches one per dye colour when the class loads. For dye
 * palettes, the dye's diffuse colour is first made more saturated and raised to a minimum
 * luminance; the other five tones are then mixed from it. Red uses the hand-set DEFAULT instead.
 * Lookups go by dye, by player (through the colour in VelocityVisualState) or by raw body RGB. The
 * public helpers work on 0xRRGGBB ints and ignore any alpha bits in their inputs.
 */
package com.fensaro.awakened.content.velocity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;

public record VelocityPalette(int body, int hot, int ember, int dark, int fog, int vapour) {

    public static final int SCARLET     = 0xE8323C;
    public static final int WHITE_HOT   = 0xFFF3F0;
    public static final int EMBER       = 0xFF7A3D;
    public static final int DARK        = 0x2A0A10;
    public static final int PHASE_FOG   = 0x0A0103;
    public static final int VAPOUR      = 0xF2E8E8;
    /**
     * SCARLET with a fully opaque alpha byte, for callers that need ARGB.
     */
    public static final int THEME_ARGB  = 0xFFE8323C;

    public static final DyeColor DEFAULT_DYE = DyeColor.RED;
    public static final VelocityPalette DEFAULT =
            new VelocityPalette(SCARLET, WHITE_HOT, EMBER, DARK, PHASE_FOG, VAPOUR);

    private static final int NEAR_WHITE = WHITE_HOT;
    private static final int WARM = EMBER;
    private static final float HOT_BODY_MIX = 0.60f;
    private static final float EMBER_LIGHTEN = 0.35f;
    private static final float EMBER_WARM_MIX = 0.25f;
    private static final float DARK_BRIGHTNESS = 0.18f;
    private static final float FOG_BRIGHTNESS = 0.043f;
    private static final float VAPOUR_BODY_MIX = 0.09f;
    private static final float SATURATION_BOOST = 1.15f;
    private static final float NEUTRAL_SATURATION = 0.12f;
    private static final float MIN_LUMINANCE = 0.22f;

    private static final VelocityPalette[] BY_DYE = new VelocityPalette[DyeColor.values().length];
    /**
     * Keyed by body RGB. If two dyes end up with the same body, the dye enumerated later replaces
     * the earlier entry.
     */
    private static final Map<Integer, VelocityPalette> BY_BODY = new HashMap<>();
    static {
        for (DyeColor dye : DyeColor.values()) {
            // The default dye keeps the hand-tuned DEFAULT palette. Every other dye is derived
            // from its diffuse colour.
            VelocityPalette palette = dye == DEFAULT_DYE ? DEFAULT : derive(bodyOf(dye));
            BY_DYE[dye.getId()] = palette;
            BY_BODY.put(palette.body(), palette);
        }
    }

    public static VelocityPalette of(DyeColor dye) {
        // A null dye falls back to DEFAULT. The array is sized from DyeColor.values(), so every
        // dye id has an entry.
        return dye == null ? DEFAULT : BY_DYE[dye.getId()];
    }

    public static VelocityPalette of(Player player) {
        return player == null ? DEFAULT : of(VelocityVisualState.of(player).color());
    }

    public static VelocityPalette fromBody(int bodyRgb) {
        // Alpha is masked off so an ARGB value matches the RGB keys. An unknown body goes straight
        // to build and skips the saturate and luminance step.
        VelocityPalette known = BY_BODY.get(bodyRgb & 0xFFFFFF);
        return known != null ? known : build(bodyRgb & 0xFFFFFF);
    }

    public int bodyArgb() {
        return 0xFF00_0000 | body;
    }

    private static int bodyOf(DyeColor dye) {
        return dye.getTextureDiffuseColor() & 0xFFFFFF;
    }

    private static VelocityPalette derive(int dyeRgb) {
        return build(readable(dyeRgb));
    }

    /**
     * hot is 60% body over near-white and vapour is 9% body over near-white. dark and fog scale
     * each channel to 18% and 4.3%, so a 232 red channel gives 41 for dark and 9 for fog.
     */
    private static VelocityPalette build(int body) {
        return new VelocityPalette(
                body,
                mix(NEAR_WHITE, body, HOT_BODY_MIX),
                mix(lighten(body, EMBER_LIGHTEN), WARM, EMBER_WARM_MIX),
                shade(body, DARK_BRIGHTNESS),
                shade(body, FOG_BRIGHTNESS),
                mix(NEAR_WHITE, body, VAPOUR_BODY_MIX));
    }

    private static int readable(int rgb) {
        return atLeastLuminance(saturate(rgb, SATURATION_BOOST), MIN_LUMINANCE);
    }

    public static int saturate(int rgb, float factor) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        // Pure black has no hue, and dividing by max would fail, so it is returned unchanged.
        if (max <= 0f) {
            return rgb;
        }
        float saturation = (max - min) / max;
        // Colours with saturation below 0.12 (greys, whites) stay untouched, so they are not
        // tinted by a boost.
        if (saturation < NEUTRAL_SATURATION) {
            return rgb;
        }
        // The brightest channel is kept and the lowest channel is lowered to stretch the spread.
        // For example, (1, 0.5, 0.5) has saturation 0.5, is scaled to 0.575, and gives newMin
        // 0.425, which yields (255, 108, 108).
        float scaled = Math.min(1f, saturation * factor);
        float newMin = max * (1f - scaled);
        float span = max - min;
        return pack(rescale(r, min, span, newMin, max),
                rescale(g, min, span, newMin, max),
                rescale(b, min, span, newMin, max));
    }

    private static float rescale(float c, float min, float span, float newMin, float max) {
        return span <= 0f ? max : newMin + ((c - min) / span) * (max - newMin);
    }

    /**
     * Rec. 709 weights applied straight to 0–255 channel values with no gamma step, giving 0..1.
     */
    public static float luminance(int rgb) {
        return (0.2126f * ((rgb >> 16) & 0xFF)
                + 0.7152f * ((rgb >> 8) & 0xFF)
                + 0.0722f * (rgb & 0xFF)) / 255f;
    }

    public static int atLeastLuminance(int rgb, float target) {
        float lum = luminance(rgb);
        // The lum >= 1 check keeps the later division by (1 - lum) away from zero.
        if (lum >= target || lum >= 1f) {
            return rgb;
        }
        // Blending toward white by f raises this luminance by f × (1 − lum), so f = (target − lum)
        // / (1 − lum) lands on the target. For example, lum 0.1 and target 0.22 give f ≈ 0.133.
        return mix(rgb, 0xFFFFFF, (target - lum) / (1f - lum));
    }

    private static int pack(float r, float g, float b) {
        return (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    public static int mix(int a, int b, float t) {
        // t is clamped to [0, 1], and each channel step is truncated toward zero. For example,
        // mix(0x000000, 0xFFFFFF, 0.5) gives 0x7F7F7F.
        float f = Math.max(0f, Math.min(1f, t));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((ar + (int) ((br - ar) * f)) << 16)
                | ((ag + (int) ((bg - ag) * f)) << 8)
                | (ab + (int) ((bb - ab) * f));
    }

    public static int lighten(int rgb, float t) {
        return mix(rgb, 0xFFFFFF, t);
    }

    public static int shade(int rgb, float f) {
        // Each channel is scaled and truncated, so f = 0 gives black and f = 1 returns the colour
        // unchanged.
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
