package com.fensaro.awakened.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * One {@link ClientConfig} group for a HUD element: an {@code enabled} toggle, whether the player
 * has placed it, and the stored placement — an {@link HudAnchor} and that anchor's position as
 * screen fractions (0..1).
 *
 * <br>Read the live values through this view — {@code enabled()}, {@code placed()},
 * {@code anchor()}, {@code x()}, {@code y()}.
 */
public final class HudSettings {
    /**
     * These are live config handles; each getter reads the current value.
     */
    private final ModConfigSpec.BooleanValue enabled;
    private final ModConfigSpec.BooleanValue placed;
    private final ModConfigSpec.EnumValue<HudAnchor> anchor;
    private final ModConfigSpec.DoubleValue x;
    private final ModConfigSpec.DoubleValue y;

    private HudSettings(ModConfigSpec.BooleanValue enabled, ModConfigSpec.BooleanValue placed,
            ModConfigSpec.EnumValue<HudAnchor> anchor, ModConfigSpec.DoubleValue x, ModConfigSpec.DoubleValue y) {
        this.enabled = enabled;
        this.placed = placed;
        this.anchor = anchor;
        this.x = x;
        this.y = y;
    }

    /** Define an element's toggle and placement settings under {@code hud.<key>} and return the
     * live settings view.
     *
     * <br>While {@code placed} is false the stored anchor and fractions are ignored and the HUD
     * uses its shipped spot; {@link #store} sets it. */
    public static HudSettings define(ModConfigSpec.Builder b, String key, String what, boolean defaultOn,
                                     boolean defaultPlaced) {
        // This defines five entries: hud.<key>, hud.<key>Placed, hud.<key>Anchor, hud.<key>X and
        // hud.<key>Y.
        String path = "hud." + key;
        // Arguments evaluate left to right, so the entries are defined in the constructor's
        // parameter order. The two must stay in step.
        return new HudSettings(
                b.comment("Show " + what + " on your HUD.").define(path, defaultOn),
                b.comment("Whether you have moved " + what + ". False = default spot; the settings "
                        + "below are ignored.").define(path + "Placed", defaultPlaced),
                b.comment("Which point of " + what + "'s box the position refers to.")
                        .defineEnum(path + "Anchor", HudAnchor.TOP_LEFT),
                b.comment("Horizontal position of " + what + ", as a fraction of screen width (0 = left, 1 = right).")
                        .defineInRange(path + "X", 0.0, 0.0, 1.0),
                b.comment("Vertical position of " + what + ", as a fraction of screen height (0 = top, 1 = bottom).")
                        .defineInRange(path + "Y", 0.0, 0.0, 1.0));
    }

    /** As above, not placed by default. */
    public static HudSettings define(ModConfigSpec.Builder b, String key, String what, boolean defaultOn) {
        // Same as the five-argument form with defaultPlaced false.
        return define(b, key, what, defaultOn, false);
    }

    public boolean enabled() {
        return enabled.get();
    }

    public void setEnabled(boolean on) {
        enabled.set(on);
    }

    /** Whether the player moved this element; while false the stored anchor and fractions are
     * ignored. */
    public boolean placed() {
        return placed.get();
    }

    public HudAnchor anchor() {
        return anchor.get();
    }

    public double x() {
        return x.get();
    }

    public double y() {
        return y.get();
    }

    /** Store a placement — the anchor and its position as screen fractions — and mark the element
     * placed. */
    public void store(HudAnchor newAnchor, double fracX, double fracY) {
        // The anchor and both fractions are written before placed is set to true.
        anchor.set(newAnchor);
        x.set(fracX);
        y.set(fracY);
        placed.set(true);
    }

    /** Drop back to the shipped spot until the element is placed again. */
    public void clearPlacement() {
        // The old anchor and fractions stay stored but are ignored until the next store().
        placed.set(false);
    }
}
