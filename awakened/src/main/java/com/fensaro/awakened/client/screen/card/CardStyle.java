package com.fensaro.awakened.client.screen.card;

import com.fensaro.awakened.client.screen.GuiPanels;

/**
 * The card house style - one palette and one geometry set shared by every card.
 *
 * <p>Geometry is in card design pixels.
 */
public final class CardStyle {
    private CardStyle() {}

    public static final int INK = 0xFFEDE8DF;
    public static final int SEC = 0xFFC9C3B8;
    public static final int SOFT = 0xFFA9A39A;
    public static final int LOCK = 0xFFA39E96;
    public static final int FACE = 0xFF2E2B28;
    public static final int TABFACE = 0xFF262320; // darker than FACE.
    public static final int BORDER = 0xFF141210;
    public static final int SHADE = 0xFF454039;
    public static final int DEEP = 0xFF0C0B0A;
    public static final int MID = 0xFF6E6862;
    public static final int ROWFILL = 0xFF363330;
    public static final int LOCKFACE = 0xFF1E1C1A;
    /** The locked-entry cell edge - brighter than FACE, never bright. */
    public static final int LOCKEDGE = 0xFF3A3632;
    public static final int TRACK = 0xFF1E1C1A;
    public static final int CHIP = 0xFF3A3632;
    public static final int CHIP_HOV = 0xFF48433D;
    public static final int CHIP_ON = 0xFFD8D2C8;
    public static final int CHIP_ON_HOV = 0xFFE6E1D8;
    public static final int CHIP_ON_INK = 0xFF2E2B28;
    public static final int DANGER = 0xFFE58A78;

    public static final int CHIP_H = 12;
    public static final int GOOD = 0xFF55FF55;
    public static final int BAD = 0xFFFF5555;

    // Design geometry (design px).
    public static final int CARD_W = 400;
    public static final int GUTTER = 20;
    public static final int BAR_H = 9;
    public static final int TAB_H = 18;
    public static final int TAB_PITCH = 20; // tab height plus its gap.
    public static final int RULE_GAP = 6;

    /** Force an rgb to an opaque ARGB word. */
    public static int opaque(int rgb) {
        // Any input alpha is discarded. For example, 0x80FF0000 becomes 0xFFFF0000.
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** Perceived luminance 0..1. */
    public static double lum(int rgb) {
        // These are Rec. 709 weights applied to raw 0..255 channels with no gamma step; alpha is
        // ignored. White gives 1.0 and pure red gives 0.2126.
        return (0.2126 * ((rgb >> 16) & 0xFF) + 0.7152 * ((rgb >> 8) & 0xFF)
                + 0.0722 * (rgb & 0xFF)) / 255.0;
    }

    /** The card band: the theme tint, lifted (+45% white) only when too dark to read at. */
    public static int band(int theme) {
        int t = opaque(theme);
        // Only bands below 0.35 are lifted. For example, pure blue (0.0722) is blended 45% toward
        // white.
        return lum(t) < 0.35 ? GuiPanels.blend(t, 0xFFFFFF, 0.45f) : t;
    }

    /** Legible ink for a given band: dark on bright bands, warm-light on dark. */
    public static int titleInk(int band) {
        // This 0.5 threshold is separate from band's 0.35, so a lifted band can still get light
        // ink.
        return lum(band) > 0.5 ? 0xFF2B1B10 : 0xFFFFF4E0;
    }

    /** The band blended 20% toward the face tone. */
    public static int ring(int band) {
        // 0x2E2B28 is FACE's rgb, so the ring sits 20% of the way from the band toward the card
        // face.
        return GuiPanels.blend(band, 0x2E2B28, 0.20f);
    }
}
