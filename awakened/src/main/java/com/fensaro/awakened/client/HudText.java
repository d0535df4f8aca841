/*
 * Helpers that draw HUD text under a temporary pose transform: scaling a string about a point,
 * shrinking a centred label to fit a width, and faking an outline with four offset copies. Each
 * helper pushes and pops the pose, so its transform never reaches later drawing.
 */
package com.fensaro.awakened.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class HudText {
    private HudText() {}

    // Label scaling

    public static void scaled(GuiGraphics g, Font font, String text, float x, float y, float scale,
                              int dx, int dy, int argb, boolean shadow) {
        g.pose().pushMatrix();
        // Translating before scaling means dx and dy are in scaled units, relative to (x, y).
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.drawString(font, text, dx, dy, argb, shadow);
        g.pose().popMatrix();
    }

    public static void fitCentered(GuiGraphics g, Font font, String text, int cx, int y, int maxWidth, int argb) {
        int width = font.width(text);
        if (maxWidth > 0 && width > maxWidth) {
            // Text 120 wide with a limit of 60 gives scale 0.5; the offset of −60 scaled units
            // then centres it on cx. The shadow matches drawCenteredString.
            float scale = (float) maxWidth / width;
            scaled(g, font, text, cx, y, scale, -width / 2, 0, argb, true);
        } else {
            g.drawCenteredString(font, text, cx, y, argb);
        }
    }

    // Label outlining

    public static void outlined(GuiGraphics g, Font font, String text, float x, float y, float scale,
                                int dx, int dy, int argb, int outlineArgb) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // Four shadowless copies shifted one unit left, right, up and down form the outline; the
        // main text is drawn last so it sits on top.
        g.drawString(font, text, dx - 1, dy, outlineArgb, false);
        g.drawString(font, text, dx + 1, dy, outlineArgb, false);
        g.drawString(font, text, dx, dy - 1, outlineArgb, false);
        g.drawString(font, text, dx, dy + 1, outlineArgb, false);
        g.drawString(font, text, dx, dy, argb, false);
        g.pose().popMatrix();
    }
}
