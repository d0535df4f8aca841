package com.fensaro.awakened.client;

/**
 * A {@link MovableHud} placed at screen fractions the player chose in the editor, or at its
 * shipped spot until it is moved.
 *
 * <br>Implementations supply the shipped spot ({@link #defaultBox}) and the {@link HudSettings}
 * group that stores their placement ({@link #hudSettings}); layout, the enabled flag and storing a
 * placement are shared.
 */
public interface FreeHud extends MovableHud {
    /** The stored group this HUD's enabled flag and placed spot live in. */
    HudSettings hudSettings();

    /** The shipped spot — used when the player has never moved this HUD. */
    HudPlacement.Box defaultBox(int screenW, int screenH, int boxW, int boxH);

    @Override
    default boolean enabled() {
        return hudSettings().enabled();
    }

    @Override
    default void setEnabled(boolean on) {
        hudSettings().setEnabled(on);
    }

    @Override
    default HudPlacement.Box layout(int screenW, int screenH) {
        int w = hudWidth();
        int h = hudHeight();
        HudSettings settings = hudSettings();
        // An unplaced HUD uses its shipped spot, clamped so it keeps MARGIN from every edge even
        // on screens too small for that spot.
        if (!settings.placed()) {
            HudPlacement.Box shipped = defaultBox(screenW, screenH, w, h);
            return new HudPlacement.Box(
                    HudPlacement.clampToScreen(shipped.x(), w, screenW),
                    HudPlacement.clampToScreen(shipped.y(), h, screenH), w, h);
        }
        // A placed HUD is rebuilt from screen fractions against the current size, so it keeps its
        // relative spot across resizes.
        return HudPlacement.resolve(settings.anchor(), settings.x(), settings.y(), w, h, screenW, screenH);
    }

    /** Store the spot against the anchor band nearest the box's centre. */
    @Override
    default void place(int x, int y, int w, int h, int screenW, int screenH) {
        // The centre uses integer division; for example, x = 10 and w = 7 give a centre x of 13.
        place(x, y, w, h, screenW, screenH, HudAnchor.nearest(x + w / 2, y + h / 2, screenW, screenH));
    }

    /** Store the spot as screen fractions of the given {@code anchor}'s point on the box. */
    default void place(int x, int y, int w, int h, int screenW, int screenH, HudAnchor anchor) {
        // fractionsFor clamps both values to 0..1, which is the range the config entries accept.
        double[] f = HudPlacement.fractionsFor(anchor, screenW, screenH, x, y, w, h);
        hudSettings().store(anchor, f[0], f[1]);
    }

    @Override
    default void resetPlacement() {
        hudSettings().clearPlacement();
    }

    @Override
    default boolean hasStoredPlacement() {
        return hudSettings().placed();
    }
}
