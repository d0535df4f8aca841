package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.caster.Caster;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * The continuous orange→blue position of a flame: {@code blueFraction} runs from orange at {@code 0}
 * to pure blue at {@code 1}. Heat maps onto it through {@link FlameStyle#blueFraction}.
 *
 * <p>On the wire it travels as {@link #wireBody}/{@link #wireColor2}, and as a quantized 4-bit
 * field through {@link #syncByte}.
 */
public record FlameTone(float blueFraction) {
    /** Pure orange. */
    public static final FlameTone ORANGE = new FlameTone(0f);
    /** Pure blue. */
    public static final FlameTone BLUE = new FlameTone(1f);

    /** Steps of the 4-bit sync field (see {@link #syncByte}). */
    public static final int SYNC_STEPS = 15;
    /** Mask of the sync field. */
    public static final int SYNC_MASK = SYNC_STEPS;
    /** How far each UI end is mixed from the body tint toward the mid tint. */
    private static final float UI_LIFT = 0.65f;

    public FlameTone {
        // Every instance holds a fraction in 0..1, including ones built directly.
        blueFraction = Mth.clamp(blueFraction, 0f, 1f);
    }

    /** The tone for a raw heat level. */
    public static FlameTone forHeat(float heat01) {
        float f = FlameStyle.blueFraction(heat01); // already within 0..1
        // The pure ends reuse the shared constants; only in-between heats allocate.
        return f <= 0f ? ORANGE : f >= 1f ? BLUE : new FlameTone(f);
    }

    /** A blue flag as a pure end. */
    public static FlameTone of(boolean blue) {
        return blue ? BLUE : ORANGE;
    }

    /** The current tone for {@code player}'s flame, read from their heat. */
    public static FlameTone of(ServerPlayer player) {
        return forHeat(PyroHeatState.heat(PowerService.data(player)));
    }

    /** {@link #of(ServerPlayer)} for any {@link Caster}. */
    public static FlameTone of(Caster caster) {
        return forHeat(PyroHeatState.heat(caster));
    }

    /** The discrete style this tone shows — blue only once fully blue. */
    public FlameStyle style() {
        // Partial tones map to ORANGE. blueFraction reaches 1 exactly at heat BLUE_THRESHOLD, so
        // this agrees with FlameStyle.forHeat.
        return blueFraction >= 1f ? FlameStyle.BLUE : FlameStyle.ORANGE;
    }

    /** {@code true} once the fire is showing pure blue. */
    public boolean isBlue() {
        return blueFraction >= 1f;
    }

    /** The fire sound pitch, interpolated between the two styles' pitches. */
    public float soundPitch() {
        // Example: fraction 0.5 gives 1 + (0.85 − 1) × 0.5 = 0.925.
        return Mth.lerp(blueFraction, FlameStyle.ORANGE.soundPitch(), FlameStyle.BLUE.soundPitch());
    }

    /** UI tints at the two ends. */
    private static final int UI_ORANGE = uiEnd(FlameStyle.ORANGE);
    private static final int UI_BLUE = uiEnd(FlameStyle.BLUE);

    private static int uiEnd(FlameStyle style) {
        // Each end sits 65% of the way from the style's body tint to its mid tint.
        return mixRgb(style.body(), style.mid(), UI_LIFT);
    }

    /** An RGB tint for this tone, blended between the two UI ends. */
    public int uiColor() {
        return uiColor(blueFraction);
    }

    /** {@link #uiColor()}'s curve at a raw blue fraction. */
    public static int uiColor(float blueFraction) {
        return mixRgb(UI_ORANGE, UI_BLUE, blueFraction);
    }

    /** Lerps two packed {@code 0xRRGGBB} colors per channel; {@code t} is clamped to 0..1. */
    public static int mixRgb(int a, int b, float t) {
        float f = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(f, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(f, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(f, a & 0xFF, b & 0xFF));
        // Each channel is a rounded mix of two 0..255 values, so it stays in range without
        // masking.
        return r << 16 | g << 8 | bl;
    }

    /** The body tint of this tone's discrete style, for the wire's color field. */
    public int wireBody() {
        // This carries only the discrete style; the fraction itself travels in wireColor2.
        return style().body();
    }

    /** The blue fraction as a 0-255 byte, for the wire's second color field. */
    public int wireColor2() {
        // Example: 0.5 × 255 = 127.5 rounds to 128. The result is always 0..255, so it never
        // equals the -1 marker.
        return Math.round(blueFraction * 255f) & 0xFF;
    }

    /**
     * Recovers a blue fraction from a wire color pair. A {@code color2} of {@code -1} carries no
     * fraction; the result is then 0 or 1, read off the nearest style body.
     */
    public static float blueFractionFromWire(int color, int color2) {
        if (color2 == -1) { // no fraction byte — fall back to the body tint
            // A body tint produced by wireBody matches its own style at distance 0, so the pure
            // ends round-trip.
            return FlameStyle.nearestBody(color) == FlameStyle.BLUE ? 1f : 0f;
        }
        return (color2 & 0xFF) / 255f;
    }

    /** The blue fraction quantized to the 4-bit sync field ({@link #SYNC_STEPS} steps). */
    public int syncByte() {
        // Example: 0.5 × 15 = 7.5 rounds to 8, which decodes as 8 / 15 ≈ 0.533. The error is at
        // most 1/30.
        return Math.round(blueFraction * SYNC_STEPS) & SYNC_MASK;
    }

    /** A sync byte's tone field as a blue fraction. */
    public static float blueFractionFromSyncByte(int code) {
        // The mask drops any higher bits packed alongside, such as the fireball's left-arm bit.
        return (code & SYNC_MASK) / (float) SYNC_STEPS;
    }
}
