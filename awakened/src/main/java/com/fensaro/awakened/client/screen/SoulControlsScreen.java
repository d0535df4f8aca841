package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.ClientPowerState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Reference modal listing the Soul Harvest controls: a bordered panel in the theme color, a scaled
 * title, one key/description row per control, and a "back" link. Closing (or clicking the link)
 * returns to {@link SoulMenuScreen}.
 */
public final class SoulControlsScreen extends AwakenedScreen {

    private static final int PANEL_W = 300;
    private static final int PAD = 12;
    /** Title scale in percent. */
    private static final int TITLE_SCALE_PCT = 150;
    private static final int HEADER_H = 32;
    private static final int LINE = 10;
    private static final int SCREEN_MARGIN = 16;

    private static final int BG = 0xE6121216;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8B0;
    private static final int CELL_BORDER = 0xFF202028;
    private static final int BTN_BG = 0xCC1A1A22;

    private int backX0;
    private int backY0;
    private int backX1;
    private int backY1;

    public SoulControlsScreen() {
        super(Component.translatable("awakened.souls.legend_title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Returns to {@link SoulMenuScreen} instead of closing to the game.
     */
    @Override
    public void onClose() {
        // super.onClose is not called, so Escape and the back link both replace this screen with a
        // new SoulMenuScreen. With no minecraft instance nothing happens.
        if (this.minecraft != null) {
            this.minecraft.setScreen(new SoulMenuScreen());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Accent color depends on whether the player is awakened.
        boolean awakened = ClientPowerState.get().awakened();
        int theme = awakened ? 0xFF38E1C8 : 0xFF38C6FF;

        // Content geometry: a two-column key / description table.
        int keyW = 96;
        int descW = PANEL_W - PAD * 2;
        // The description column is 276 - 96 = 180 px wide.
        int ctrlW = descW - keyW;

        // Panel height: header, one row per control, then the back row.
        int lines = 5; // active, count, all, discard, ban
        // A 5 px gap under the divider plus one LINE per control; sized for one line per
        // description.
        int bodyH = 5 + LINE * lines;
        int backH = 18;
        // Example: 32 + 55 + 18 + 12 = 117 px.
        int panelH = HEADER_H + bodyH + backH + PAD;
        int x = (this.width - PANEL_W) / 2;
        // Clamped so the panel top stays at least SCREEN_MARGIN below the top on short windows;
        // horizontal position is not clamped.
        int y = Math.max(SCREEN_MARGIN, (this.height - panelH) / 2);

        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + panelH + 1, theme);
        g.fill(x, y, x + PANEL_W, y + panelH, BG);
        // The header tint keeps the theme's RGB but forces alpha to 0x26.
        g.fill(x, y, x + PANEL_W, y + HEADER_H - 4, (theme & 0x00FFFFFF) | 0x26000000);
        g.fill(x, y, x + PANEL_W, y + 1, 0x40000000);
        g.fill(x, y, x + 1, y + panelH, 0x40000000);
        g.fill(x, y + panelH - 1, x + PANEL_W, y + panelH, 0x22FFFFFF);
        g.fill(x + PANEL_W - 1, y, x + PANEL_W, y + panelH, 0x22FFFFFF);

        int cx = x + PAD;
        int cy = y + PAD;

        // Scaled title in the theme color, then a divider line.
        drawScaledTitle(g, cx, cy, theme);
        // The divider sits at a fixed HEADER_H, whatever height the scaled title has.
        cy = y + HEADER_H;
        g.fill(cx, cy, x + PANEL_W - PAD, cy + 1, 0x33FFFFFF);
        cy += 4;

        cy = drawRow(g, Component.translatable("awakened.souls.k_left"), TEXT, keyW,
                Component.translatable("awakened.souls.d_active"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_scroll"), TEXT, keyW,
                Component.translatable("awakened.souls.d_count"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_right"), TEXT, keyW,
                Component.translatable("awakened.souls.d_all"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_discard"), TEXT, keyW,
                Component.translatable("awakened.souls.d_discard"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_ban"), TEXT, keyW,
                Component.translatable("awakened.souls.d_ban"), DIM, cx, cy, ctrlW);

        // Back link — full-width hit area; its bounds are kept for the click handler.
        cy += 8;
        String backText = Component.translatable("awakened.souls.blacklist_back").getString();
        // The bounds are stored on every frame; handleClick tests against the rectangle from the
        // most recent render.
        backX0 = cx - 2;
        backY0 = cy - 2;
        backX1 = x + PANEL_W - PAD;
        backY1 = cy + LINE;
        boolean hoverBack = inRect(mouseX, mouseY, backX0, backY0, backX1, backY1);
        // The border is drawn one pixel outside the hit rectangle.
        g.fill(backX0 - 1, backY0 - 1, backX1 + 1, backY1 + 1, hoverBack ? theme : CELL_BORDER);
        g.fill(backX0, backY0, backX1, backY1, hoverBack ? 0xCC2A2A38 : BTN_BG);
        g.drawString(this.font, backText, cx, cy, hoverBack ? TEXT : DIM);
    }

    /** Title drawn at {@link #TITLE_SCALE_PCT} percent. */
    private void drawScaledTitle(GuiGraphics g, int x, int y, int color) {
        float s = TITLE_SCALE_PCT / 100.0f;
        Component title = Component.translatable("awakened.souls.legend_title");
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.drawString(this.font, title, 0, 0, color);
        g.pose().popMatrix();
    }

    /** A two-column controls row: left label, right text wrapped to {@code rightMaxW}. Returns the next y. */
    private int drawRow(GuiGraphics g, Component left, int leftColor, int leftW, Component right,
                        int rightColor, int x, int y, int rightMaxW) {
        g.drawString(this.font, left, x, y, leftColor);
        int n = 0;
        for (FormattedCharSequence line : this.font.split(right, rightMaxW)) {
            g.drawString(this.font, line, x + leftW, y + n * LINE, rightColor);
            n++;
        }
        // Math.max(1, n) makes an empty description still advance one row.
        return y + Math.max(1, n) * LINE;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The casts truncate fractional GUI coordinates.
        int mx = (int) event.x();
        int my = (int) event.y();
        // The back link is checked before any widgets get the click.
        if (handleClick(mx, my)) return true;
        return super.mouseClicked(event, doubleClick);
    }

    private boolean handleClick(int mx, int my) {
        // The back link closes the same way as onClose.
        if (inRect(mx, my, backX0, backY0, backX1, backY1)) {
            onClose();
            return true;
        }
        return false;
    }

    private static boolean inRect(int mx, int my, int x0, int y0, int x1, int y1) {
        // Inclusive on every edge, so the hit area reaches one pixel past the right and bottom of
        // the filled rectangle.
        return mx >= x0 && mx <= x1 && my >= y0 && my <= y1;
    }
}
