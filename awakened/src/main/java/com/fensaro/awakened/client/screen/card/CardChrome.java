package com.fensaro.awakened.client.screen.card;

import com.fensaro.awakened.client.screen.GuiPanels;

import net.minecraft.network.chat.Component;

/**
 * The shared card chrome - the face, title, expand button and frame every card
 * draws identically, so a card only ever paints its body.
 *
 * <p>The button geometry ({@link #buttonX} / {@link #buttonY}) is public so other
 * code can hit-test the same rectangle the button is drawn in.
 */
public final class CardChrome {
    private CardChrome() {}

    /** Header band height and the expand/collapse button size. */
    public static final int BAND_H = 32;
    public static final int BUTTON = 20;

    /** Card face plus the header band with a lit top edge and a shaded bottom edge. */
    public static void face(CardGfx g, int x, int y, int w, int h) {
        // The face fills the whole rect; the band below is inset 2px so the frame's 2px border
        // drawn later never covers it.
        g.fill(x, y, w, h, CardStyle.FACE);
        g.fill(x + 2, y + 2, w - 4, BAND_H, g.band);
        g.fill(x + 2, y + 2, w - 4, 2, GuiPanels.lighten(g.band, 0.15f));
        // This shaded strip lands on the band's last two rows (y+32..y+34), not below the band.
        g.fill(x + 2, y + BAND_H, w - 4, 2, GuiPanels.darken(g.band, 0.15f));
    }

    /** Bold title at triple scale, centred in the card's header band. Returns its left edge. */
    public static int titleCentred(CardGfx g, Component title, int x, int y, int w) {
        Component t = CardGfx.bold(title);
        // The title is drawn at scale 3, so half its drawn width is width*3/2. For example, w=400
        // and a 40px title give tx = x+200-60.
        int tx = x + w / 2 - g.width(t) * 3 / 2;
        g.scaled(t, tx, titleY(y), CardStyle.titleInk(g.band), 3);
        return tx;
    }

    /** Bold title anchored at an explicit left edge. Returns its drawn width. */
    public static int title(CardGfx g, Component title, int tx, int y) {
        return g.scaled(CardGfx.bold(title), tx, titleY(y), CardStyle.titleInk(g.band), 3);
    }

    private static int titleY(int y) {
        // The band starts 2px below the card top, and the title sits a further 5px down inside it.
        return y + 2 + 4 + 1;
    }

    // shared geometry - hit-tests read these so they match the drawn button.
    public static int buttonX(int x, int w) {
        int gm = 4;
        // The button's right edge stays 8px inside the card: 4px for the frame and its shade, plus
        // a 4px gap. For w=400 the button spans x+372..x+392.
        return x + w - 4 - gm - BUTTON;
    }

    public static int buttonY(int y) {
        // The 20px button spans y+8..y+28, inside the band's y+2..y+34.
        return y + 4 + 4;
    }

    /** The expand/collapse button on the band's right edge. Returns the ink for its glyph. */
    public static int button(CardGfx g, int x, int y, int w, boolean open, boolean hover) {
        int gx = buttonX(x, w);
        int gy = buttonY(y);
        g.fill(gx, gy, BUTTON, BUTTON, CardStyle.BORDER);
        // This leaves a 1px border around the inner face.
        g.fill(gx + 1, gy + 1, BUTTON - 2, BUTTON - 2,
                open ? CardStyle.FACE : hover ? CardStyle.CHIP_HOV : CardStyle.CHIP);
        // An open button is filled with FACE, so its glyph takes the band colour to stay visible.
        return open ? g.band : CardStyle.INK;
    }

    /**
     * The card's frame - a thick opaque border with a soft shade along the
     * inside of its bottom and right edges.
     */
    public static void frame(CardGfx g, int x, int y, int w, int h) {
        g.frame(x, y, w, h, CardStyle.BORDER);
        g.fill(x + 2, y + h - 4, w - 4, 2, CardStyle.SHADE);
        g.fill(x + w - 4, y + 2, 2, h - 4, CardStyle.SHADE);
    }
}
