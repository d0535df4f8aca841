package com.fensaro.awakened.client;

/**
 * The nine points of a HUD element's box a placement can refer to: horizontally 0 = left /
 * 0.5 = centre / 1 = right, vertically 0 = top / 0.5 = middle / 1 = bottom.
 *
 * <br>The origin/anchor maps below are inverses of each other, so a box laid out from a stored
 * anchor position hands back the same origin it was stored from.
 */
public enum HudAnchor {
    TOP_LEFT(0.0F, 0.0F),
    TOP_CENTER(0.5F, 0.0F),
    TOP_RIGHT(1.0F, 0.0F),
    MIDDLE_LEFT(0.0F, 0.5F),
    MIDDLE_CENTER(0.5F, 0.5F),
    MIDDLE_RIGHT(1.0F, 0.5F),
    BOTTOM_LEFT(0.0F, 1.0F),
    BOTTOM_CENTER(0.5F, 1.0F),
    BOTTOM_RIGHT(1.0F, 1.0F);

    /** Where this anchor sits within its box, as a fraction of the box's width and height. */
    private final float boxX;
    private final float boxY;
    /** The three band fractions: near edge, middle, far edge. */
    public static final float NEAR = 0.0F;
    public static final float MIDDLE = 0.5F;
    public static final float FAR = 1.0F;

    HudAnchor(float boxX, float boxY) {
        this.boxX = boxX;
        this.boxY = boxY;
    }

    /** Where along its box this anchor sits, horizontally (0 = left, 1 = right). */
    public float bandX() {
        return boxX;
    }

    /** Where along its box this anchor sits, vertically (0 = top, 1 = bottom). */
    public float bandY() {
        return boxY;
    }

    /** The anchor with exactly these band fractions; unknown values fall back to
     * {@link #MIDDLE_CENTER}. */
    public static HudAnchor of(float bandX, float bandY) {
        for (HudAnchor anchor : values()) {
            // This is an exact float match. Values read from bandX()/bandY() always match;
            // anything else becomes MIDDLE_CENTER.
            if (anchor.boxX == bandX && anchor.boxY == bandY) {
                return anchor;
            }
        }
        return MIDDLE_CENTER;
    }

    /** This band's inset into a size, rounded. */
    private static int inset(int size, float fraction) {
        // For example, width 7 at 0.5 gives round(3.5) = 4.
        return Math.round(size * fraction);
    }

    /** x origin at which a {@code width}-wide box's anchor lands on {@code anchorX}. */
    public int originX(int anchorX, int width) {
        // The same rounded inset is subtracted here and added in anchorX, so the two are exact
        // inverses. Anchor 100, width 7 and centre give origin 96, and back to 100.
        return anchorX - inset(width, boxX);
    }

    /** y origin at which a {@code height}-tall box's anchor lands on {@code anchorY}. */
    public int originY(int anchorY, int height) {
        return anchorY - inset(height, boxY);
    }

    /** x coordinate of this anchor point on a {@code width}-wide box whose left edge is {@code x}.
     * The inverse of {@link #originX}: {@code anchorX(originX(ax, w), w) == ax}. */
    public int anchorX(int x, int width) {
        return x + inset(width, boxX);
    }

    /** y coordinate of this anchor point on a {@code height}-tall box whose top edge is {@code y}. */
    public int anchorY(int y, int height) {
        return y + inset(height, boxY);
    }

    /** The anchor whose screen band is nearest a pixel coordinate. */
    public static HudAnchor nearest(int x, int y, int screenW, int screenH) {
        // A non-positive screen size counts as fraction 0, which avoids dividing by zero.
        float fx = screenW <= 0 ? 0.0F : (float) x / screenW;
        float fy = screenH <= 0 ? 0.0F : (float) y / screenH;
        HudAnchor best = TOP_LEFT;
        float bestDist = Float.MAX_VALUE;
        for (HudAnchor anchor : values()) {
            float dx = fx - anchor.boxX;
            float dy = fy - anchor.boxY;
            float dist = dx * dx + dy * dy;
            // A strict comparison means ties go to the constant declared first. (0.25, 0.25) is
            // equally near four anchors and yields TOP_LEFT.
            if (dist < bestDist) {
                bestDist = dist;
                best = anchor;
            }
        }
        return best;
    }
}
