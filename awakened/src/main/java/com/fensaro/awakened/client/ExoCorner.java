package com.fensaro.awakened.client;

/** The screen corners an Exosavant visor panel can berth in. */
public enum ExoCorner {
    TOP_LEFT(false, false),
    TOP_RIGHT(true, false),
    BOTTOM_LEFT(false, true),
    BOTTOM_RIGHT(true, true);

    private final boolean right;
    private final boolean bottom;

    ExoCorner(boolean right, boolean bottom) {
        this.right = right;
        this.bottom = bottom;
    }

    public boolean right() {
        return right;
    }

    public boolean bottom() {
        return bottom;
    }

    /** Left edge of a box {@code width} wide, {@code inset} in from this corner's side of a screen {@code screenW} wide. */
    public int originX(int screenW, int inset, int width) {
        return right ? screenW - inset - width : inset;
    }

    /** Top edge of a box {@code height} tall, {@code inset} in from this corner's side of a screen {@code screenH} tall. */
    public int originY(int screenH, int inset, int height) {
        return bottom ? screenH - inset - height : inset;
    }
}
