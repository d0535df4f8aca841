package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.caster.Caster;

import net.minecraft.server.level.ServerPlayer;

/**
 * The flame's two pure shades. Each style carries a saturated body tint, a lighter mid tint, a tip
 * tint, a hue spread and the pitch its fire sounds play at. Heat picks the style through
 * {@link #forHeat}; {@link #blueFraction} gives the smooth position between the two.
 */
public enum FlameStyle {
    /** The low-heat style. */
    //                        body        mid       tip       spread  pitch
    ORANGE(0xB83A05, 0xE85A12, 0xE88C28, 9F, 1f),
    /** The high-heat style, from {@link #BLUE_THRESHOLD} up. */
    BLUE(0x1C2590, 0x2C63E8, 0x52A8E0, 16F, 0.85f);

    /** The heat level from which the flame is blue. */
    public static final float BLUE_THRESHOLD = 0.7f;
    /** Where the orange→blue blend in {@link #blueFraction} begins. */
    public static final float BLEND_START = 0.55f;

    private final int body;
    private final int mid;
    private final int tip;
    private final float hueSpread;
    private final float pitch;

    FlameStyle(int body, int mid, int tip, float hueSpread, float pitch) {
        this.body = body;
        this.mid = mid;
        this.tip = tip;
        this.hueSpread = hueSpread;
        this.pitch = pitch;
    }

    /** Packed-{@code 0xRRGGBB} body tint. */
    public int body() {
        return body;
    }

    /** Packed-{@code 0xRRGGBB} mid tint, lighter than the body. */
    public int mid() {
        return mid;
    }

    /** Packed-{@code 0xRRGGBB} tip tint. */
    public int tip() {
        return tip;
    }

    /** The hue spread of this style's flame. */
    public float hueSpread() {
        return hueSpread;
    }

    /** The pitch the style's fire sounds play at. */
    public float soundPitch() {
        return pitch;
    }

    /** The style for a given heat level: blue at or above {@link #BLUE_THRESHOLD}, orange below it. */
    public static FlameStyle forHeat(float heat01) {
        // A NaN heat fails the comparison and yields ORANGE. Heats from BLEND_START up to just
        // below the threshold are still ORANGE here, while blueFraction is already partial.
        return heat01 >= BLUE_THRESHOLD ? BLUE : ORANGE;
    }

    /**
     * How blue the flame is at {@code heat01}: 0 up to {@link #BLEND_START}, 1 from
     * {@link #BLUE_THRESHOLD}, eased in between.
     */
    public static float blueFraction(float heat01) {
        // Remap so the blend runs from orange at BLEND_START to fully blue at BLUE_THRESHOLD,
        // the same edge forHeat snaps at.
        float t = (heat01 - BLEND_START) / (BLUE_THRESHOLD - BLEND_START);
        // Example: heat 0.625 gives t = 0.075 / 0.15 = 0.5, and smoothstep keeps it at 0.5. Heat
        // 0.6 gives t ≈ 0.333, which comes out at about 0.26.
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }
        // The slope is zero at t = 0 and t = 1, so the curve meets the clamped ends without a
        // kink.
        return t * t * (3f - 2f * t); // smoothstep — ease out of each pure end
    }

    /** The pure style for a blue flag. */
    public static FlameStyle of(boolean blue) {
        return blue ? BLUE : ORANGE;
    }

    /** The pure style whose body hue sits nearest {@code rgb} — for a renderer handed only a color. */
    public static FlameStyle nearestBody(int rgb) {
        // The strict comparison keeps the earlier style on a tie, so equal distances resolve to
        // ORANGE, the first constant.
        FlameStyle best = ORANGE;
        int bestDist = Integer.MAX_VALUE;
        for (FlameStyle style : values()) {
            int d = distance(style.body(), rgb);
            if (d < bestDist) {
                bestDist = d;
                best = style;
            }
        }
        return best;
    }

    /** Squared RGB distance between two packed colors. */
    private static int distance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        // The sum is at most 3 × 255² = 195075, well within int range.
        return dr * dr + dg * dg + db * db;
    }

    /** The current style for {@code player}'s flame, read from their heat. */
    public static FlameStyle of(ServerPlayer player) {
        return forHeat(PyroHeatState.heat(PowerService.data(player)));
    }

    /** {@link #of(ServerPlayer)} for any {@link Caster}. */
    public static FlameStyle of(Caster caster) {
        return forHeat(PyroHeatState.heat(caster));
    }
}
