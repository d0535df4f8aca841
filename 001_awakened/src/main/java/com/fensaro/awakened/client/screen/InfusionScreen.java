/*
 * Shows a non-pausing panel for one block position with a four-cell charge bar, five tier pips,
 * wrapped benefits text, a readiness hint and two buttons. The constructor captures charge, tier
 * and readiness once, and nothing refreshes them while the screen is open. init() wraps the
 * benefits text and stores the Y positions that render() reuses, so render() depends on init()
 * having run. The begin button sends a BeginInfusionPayload carrying the stored position, then
 * closes the screen.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.core.net.BeginInfusionPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Infusion deck. Shows the charge, the installed tier (pips), the benefits,
 * and the "Begin Infusion" button, which is only active when ready.
 * Client -> {@code BeginInfusionPayload}.
 */
public final class InfusionScreen extends AwakenedScreen {

    private static final int PANEL_W = 252;
    private static final int PANEL_H = 176;
    private static final int PANEL_MARGIN = 14;
    private static final int BAR_W = 200;
    private static final int BAR_H = 14;
    /**
     * Number of cells in the charge bar, and the denominator of the "n / 4" count text.
     */
    private static final int CAPACITY = 4;
    /**
     * Number of pips drawn. Any tier at or above this lights every pip, and a tier of zero or less
     * lights none.
     */
    private static final int MAX_TIER = 5;

    private static final int COLOR_PANEL = 0xF00B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_BORDER = 0xFF2A3540;
    private static final int COLOR_CELL_BG = 0xFF05080B;
    private static final int COLOR_ADAMANTIUM = 0xFFCBD8E6;
    private static final int COLOR_ADAMANTIUM_DIM = 0xFF566776;
    private static final int COLOR_LABEL = 0xFFB8C6D4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_READY = 0xFF8BE0A0;
    private static final int COLOR_WAIT = 0xFFE5A24B;

    private final BlockPos pos;
    /**
     * Whole cells to light, from 0 to CAPACITY.
     */
    private final int charge;
    private final int tier;
    private final boolean ready;

    /**
     * Set by init() and read by render(). The hint and the buttons move down by one line height
     * for every wrapped benefits line.
     */
    private List<FormattedCharSequence> benefitLines;
    private int benefitsY;
    private int hintY;

    public InfusionScreen(BlockPos pos, float chargeFraction, int tier, boolean ready) {
        super(Component.translatable("awakened.infusion.title"));
        this.pos = pos;
        // Clamps the fraction to [0, 1], scales it to cells and rounds. For example, 0.6 becomes
        // 2.4 and rounds to 2 cells, 0.625 becomes 2.5 and rounds to 3, and 1.7 is clamped to 4.
        this.charge = Math.round(Math.max(0f, Math.min(1f, chargeFraction)) * CAPACITY);
        // Stored unclamped; render() only compares each pip index against it.
        this.tier = tier;
        this.ready = ready;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int top = (this.height - PANEL_H) / 2;

        benefitsY = top + 86;
        // Wraps at 224 px, which leaves 14 px on each side of the 252-px panel.
        benefitLines = this.font.split(Component.translatable("awakened.infusion.benefits"), PANEL_W - 28);
        // With three wrapped lines and a 9-px line height, hintY is top + 86 + 27 + 4 = top + 117.
        hintY = benefitsY + benefitLines.size() * this.font.lineHeight + 4;

        int beginY = hintY + 14;
        // Places the cancel button one 20-px button height plus a 6-px gap below the begin button.
        int cancelY = beginY + 20 + 6;

        Button begin = Button.builder(Component.translatable("awakened.infusion.begin"),
                        b -> {
                            // The payload carries only the block position.
                            PacketDistributor.sendToServer(new BeginInfusionPayload(pos));
                            this.onClose();
                        })
                .bounds(cx - 100, beginY, 200, 20)
                .build();
        // Fixed from the constructor's flag, so the button cannot become active while this screen
        // stays open.
        begin.active = this.ready;
        addRenderableWidget(begin);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(cx - 50, cancelY, 100, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int top = (this.height - PANEL_H) / 2;
        int left = cx - PANEL_W / 2;

        // Fills a rectangle one pixel larger on every side, then covers it with the panel, which
        // leaves a 1-px edge.
        g.fill(left - 1, top - 1, left + PANEL_W + 1, top + PANEL_H + 1, COLOR_PANEL_EDGE);
        g.fill(left, top, left + PANEL_W, top + PANEL_H, COLOR_PANEL);
        g.drawCenteredString(this.font, this.title, cx, top + 12, COLOR_ADAMANTIUM);

        int barX = cx - BAR_W / 2;
        int barY = top + 42;

        g.drawString(this.font, Component.translatable("awakened.infusion.charge"),
                barX, top + 30, COLOR_LABEL);
        String countText = charge + " / " + CAPACITY;
        // Right-aligns the count at the bar's right end by subtracting its rendered width.
        g.drawString(this.font, countText, barX + BAR_W - this.font.width(countText),
                top + 30, COLOR_ADAMANTIUM);

        int gap = 3;
        // Integer division gives (200 - 9) / 4 = 47 px per cell, so the four cells plus gaps span
        // 197 px.
        int cellW = (BAR_W - gap * (CAPACITY - 1)) / CAPACITY;
        for (int i = 0; i < CAPACITY; i++) {
            int x0 = barX + i * (cellW + gap);
            g.fill(x0 - 1, barY - 1, x0 + cellW + 1, barY + BAR_H + 1, COLOR_BORDER);
            g.fill(x0, barY, x0 + cellW, barY + BAR_H,
                    i < charge ? COLOR_ADAMANTIUM : COLOR_CELL_BG);
        }

        int pipY = top + 70;
        Component coating = Component.translatable("awakened.infusion.tier", tier, MAX_TIER);
        g.drawString(this.font, coating, barX, pipY + 1, COLOR_LABEL);
        int pipR = 4;
        // Each pip takes 8 px plus a 3-px gap, 11 px in all. Five pips need 55 px, so the row
        // starts at barX + 145.
        int pipsX = barX + BAR_W - (MAX_TIER * (pipR * 2 + 3));
        for (int i = 0; i < MAX_TIER; i++) {
            int x0 = pipsX + i * (pipR * 2 + 3);
            g.fill(x0, pipY, x0 + pipR * 2, pipY + pipR * 2, i < tier ? COLOR_ADAMANTIUM : COLOR_ADAMANTIUM_DIM);
        }

        for (int i = 0; i < benefitLines.size(); i++) {
            FormattedCharSequence line = benefitLines.get(i);
            // Wrapped lines are centred by hand, halving each line's own width.
            g.drawString(this.font, line, cx - this.font.width(line) / 2,
                    benefitsY + i * this.font.lineHeight, COLOR_DIM);
        }

        Component hint = Component.translatable(ready ? "awakened.infusion.ready" : "awakened.infusion.not_ready");
        g.drawCenteredString(this.font, hint, cx, hintY, ready ? COLOR_READY : COLOR_DIM);

        // Widgets are drawn by the superclass after the panel, so the buttons appear over it.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
