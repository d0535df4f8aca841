package com.fensaro.awakened.client;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Where Awakened HUD elements sit, resolved against the live screen.
 *
 * <br>A placement is an {@link HudAnchor} plus that anchor's position as screen fractions;
 * resolving against the current dimensions keeps a placement where it was put across window
 * resizes.
 */
public final class HudPlacement {
    /** How far from every screen edge a box is kept. */
    public static final int MARGIN = 2;
    /** The HUDs currently being placed; empty when none. */
    private static List<MovableHud> placing = List.of();

    private HudPlacement() {
    }

    /** An element's resolved screen box. */
    public record Box(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        /** Half-open on the right and bottom edges. */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        /** Strict: boxes that only share an edge do not overlap. */
        public boolean overlaps(int ox, int oy, int ow, int oh) {
            return x < ox + ow && ox < right() && y < oy + oh && oy < bottom();
        }
    }

    /** Set the HUDs being placed; {@code null} clears. */
    public static void placing(@Nullable List<MovableHud> huds) {
        // The list is stored as an immutable copy, so later changes to the caller's list have no
        // effect.
        placing = huds == null ? List.of() : List.copyOf(huds);
    }

    /** Whether this exact HUD instance is being placed. */
    public static boolean isPlacing(MovableHud hud) {
        for (MovableHud held : placing) {
            // This compares identity, not equals().
            if (held == hud) {
                return true;
            }
        }
        return false;
    }

    /** The on-screen box of a {@code w} x {@code h} element whose {@code anchor} sits at the given
     * screen fractions. */
    public static Box resolve(HudAnchor anchor, double fx, double fy, int w, int h, int screenW, int screenH) {
        // For example, fx 0.5 on a 427-wide screen gives round(213.5) = 214.
        int ax = (int) Math.round(fx * screenW);
        int ay = (int) Math.round(fy * screenH);
        // Clamping comes after anchoring, so an anchor stored at an edge still leaves the box
        // MARGIN inside the screen.
        return new Box(clampToScreen(anchor.originX(ax, w), w, screenW),
                clampToScreen(anchor.originY(ay, h), h, screenH), w, h);
    }

    /** The screen fractions of {@code anchor}'s point on the given box, clamped to 0..1; 0 on an
     * empty screen axis. */
    public static double[] fractionsFor(HudAnchor anchor, int screenW, int screenH, int x, int y, int w, int h) {
        double fx = screenW <= 0 ? 0.0 : (double) anchor.anchorX(x, w) / screenW;
        double fy = screenH <= 0 ? 0.0 : (double) anchor.anchorY(y, h) / screenH;
        // Clamping keeps stored values within the 0..1 range the config entries are defined with.
        return new double[]{clamp01(fx), clamp01(fy)};
    }

    /** Clamp a box's position on one axis so it stays {@link #MARGIN} inside the screen; a box
     * too large to fit is pinned at the near margin. */
    public static int clampToScreen(int pos, int size, int screenSize) {
        // On a 320-wide screen with size 21, the result lies between 2 and 297. When screenSize -
        // size - MARGIN is below 2, the result is 2.
        return Math.max(MARGIN, Math.min(pos, screenSize - size - MARGIN));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
