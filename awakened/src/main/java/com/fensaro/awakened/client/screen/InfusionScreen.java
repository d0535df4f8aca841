package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.core.net.BeginInfusionPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Screen for the infusion altar. Shows the ADAMANTIUM charge, the current coating tier and the
 * benefits copy, and lets the player begin the infusion once the altar reports it is ready.
 *
 * The layout is stacked top to bottom: a charge bar + coating pips up top, the benefits copy
 * mid-panel, the status hint, then Begin and Cancel below. Heights are pulled from the font so
 * the copy never collides with the hint or buttons.
 */
public final class InfusionScreen extends AwakenedScreen {

    private static final int PANEL_W = 252;
    private static final int PANEL_H = 176;
    /** Horizontal inset on each side for the wrapped benefits copy. */
    private static final int PANEL_MARGIN = 14;
    private static final int BAR_W = 200;
    private static final int BAR_H = 14;

    /** Number of charge cells. */
    private static final int CAPACITY = 4;
    /** Maximum coating tier. */
    private static final int MAX_TIER = 5;

    private static final int COLOR_PANEL = 0xF00B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_BORDER = 0xFF2A3540;
    private static final int COLOR_CELL_BG = 0xFF05080B;
    private static final int COLOR_ADAMANTIUM = 0xFFCBD8E6;
    /** Unlit coating pip. */
    private static final int COLOR_ADAMANTIUM_DIM = 0xFF566776;
    private static final int COLOR_LABEL = 0xFFB8C6D4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_READY = 0xFF8BE0A0;
    private static final int COLOR_WAIT = 0xFFE5A24B;

    private final BlockPos pos;
    /** Filled cells, 0..CAPACITY. */
    private final int charge;
    /** Coating tier, drawn against MAX_TIER. */
    private final int tier;
    private final boolean ready;

    /** Benefits copy, wrapped in {@link #init}; drawn mid-panel. */
    private List<FormattedCharSequence> benefitLines;
    private int benefitsY;
    /** Status hint row, placed below the benefits copy. */
    private int hintY;

    public InfusionScreen(BlockPos pos, float chargeFraction, int tier, boolean ready) {
        super(Component.translatable("awakened.infusion.title"));
        this.pos = pos;
        // Clamped to 0..1 before scaling so charge stays within 0..CAPACITY. Math.round rounds
        // halves up: 0.6 gives 2.4, so 2 cells, and 0.625 gives 2.5, so 3 cells. A NaN fraction
        // passes the clamp and rounds to 0.
        this.charge = Math.round(Math.max(0f, Math.min(1f, chargeFraction)) * CAPACITY);
        // Stored unclamped. In render a tier above MAX_TIER lights every pip, and zero or below
        // lights none.
        this.tier = tier;
        this.ready = ready;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int top = (this.height - PANEL_H) / 2;

        // Benefits copy sits mid-panel under the coating readout, word wrapped to fit the panel
        // inset. Everything below is stacked down from it in font line heights.
        this.benefitsY = top + 86;
        this.benefitLines = this.font.split(
                Component.translatable("awakened.infusion.benefits"), PANEL_W - PANEL_MARGIN * 2);
        // The hint sits 4 px below the last wrapped line, so it moves down as the copy wraps onto
        // more lines. An empty split leaves hintY at benefitsY + 4.
        this.hintY = this.benefitsY + this.benefitLines.size() * this.font.lineHeight + 4;

        // Begin sits 14 px under the hint; Cancel sits one 20 px button plus a 6 px gap below
        // Begin.
        int beginY = this.hintY + 14;
        int cancelY = beginY + 26;

        Button begin = Button.builder(Component.translatable("awakened.infusion.begin"),
                b -> {
                    // Only the altar position is sent; the charge, tier and ready values shown
                    // here stay on the client.
                    ClientPacketDistributor.sendToServer(new BeginInfusionPayload(this.pos));
                    // Close right after asking the server to begin.
                    this.onClose();
                }).bounds(cx - 100, beginY, 200, 20).build();
        // Disabled until the altar reports it is ready.
        begin.active = this.ready;
        this.addRenderableWidget(begin);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(cx - 50, cancelY, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int top = (this.height - PANEL_H) / 2;
        int left = cx - PANEL_W / 2;

        g.fill(left - 1, top - 1, left + PANEL_W + 1, top + PANEL_H + 1, COLOR_PANEL_EDGE);
        g.fill(left, top, left + PANEL_W, top + PANEL_H, COLOR_PANEL);

        g.drawCenteredString(this.font, this.title, cx, top + 12, COLOR_ADAMANTIUM);

        // Charge meter: ADAMANTIUM cells, filled left to right.
        int barX = cx - BAR_W / 2;
        int barY = top + 42;
        g.drawString(this.font, Component.translatable("awakened.infusion.charge"),
                barX, top + 30, COLOR_LABEL);
        // Right-aligned to the bar's right edge by measuring the same string that is drawn.
        g.drawString(this.font, charge + " / " + CAPACITY,
                barX + BAR_W - this.font.width(charge + " / " + CAPACITY), top + 30, COLOR_ADAMANTIUM);

        int gap = 3;
        // Example: (200 - 3*3) / 4 = 191 / 4, which is 47 by integer division. The four cells then
        // span 197 px and end 3 px short of BAR_W.
        int cellW = (BAR_W - gap * (CAPACITY - 1)) / CAPACITY;
        for (int i = 0; i < CAPACITY; i++) {
            int x0 = barX + i * (cellW + gap);
            g.fill(x0 - 1, barY - 1, x0 + cellW + 1, barY + BAR_H + 1, COLOR_BORDER);
            g.fill(x0, barY, x0 + cellW, barY + BAR_H, i < charge ? COLOR_ADAMANTIUM : COLOR_CELL_BG);
        }

        // Coating readout: one pip per tier, lit up to the current tier.
        int pipY = top + 70;
        Component coating = Component.translatable("awakened.infusion.tier", tier, MAX_TIER);
        g.drawString(this.font, coating, barX, pipY + 1, COLOR_LABEL);
        int pipR = 4;
        // Pips are right-aligned: 5 pips of 8 px plus 3 px each is 55, so they start at barX +
        // 145. The trailing gap leaves the last pip ending at barX + 197.
        int pipsX = barX + BAR_W - MAX_TIER * (pipR * 2 + 3);
        for (int i = 0; i < MAX_TIER; i++) {
            int x0 = pipsX + i * (pipR * 2 + 3);
            g.fill(x0, pipY, x0 + pipR * 2, pipY + pipR * 2,
                    i < tier ? COLOR_ADAMANTIUM : COLOR_ADAMANTIUM_DIM);
        }

        // Each wrapped line of the benefits copy centered on its own row.
        for (int i = 0; i < this.benefitLines.size(); i++) {
            FormattedCharSequence line = this.benefitLines.get(i);
            // Each line is measured on its own, so shorter lines are centered individually rather
            // than sharing one offset.
            g.drawString(this.font, line, cx - this.font.width(line) / 2,
                    this.benefitsY + i * this.font.lineHeight, COLOR_DIM);
        }

        Component hint = Component.translatable(this.ready
                ? "awakened.infusion.ready"
                : "awakened.infusion.not_ready");
        g.drawCenteredString(this.font, hint, cx, this.hintY, this.ready ? COLOR_READY : COLOR_DIM);

        // Drawn after the panel so the buttons land on top of it.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
