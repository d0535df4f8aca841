/*
 * Lets the player pick how much of the reaper aura is shown, from 0 (HIDDEN) to 1 (SEEN). init
 * seeds ReaperAuraSettings from the server value when one is known and builds five buttons. Each
 * step or set button updates ReaperAuraSettings first and then sends the resulting value, so the
 * server gets the stored value rather than the raw delta. render reads ReaperAuraSettings.get()
 * every frame, so the readout and gauge follow the setting without the screen keeping its own
 * copy. init and render compute the same layout separately from the shared constants, so the panel
 * only lines up with the buttons while both stay in step.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AwakenedKeybinds;
import com.fensaro.awakened.client.ReaperAuraSettings;
import com.fensaro.awakened.client.ReaperAuraState;
import com.fensaro.awakened.core.net.ReaperSetAuraPayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Aura show-% picker: HIDDEN at 0%, SEEN at 100%. Buttons step or set the value in
 * {@link ReaperAuraSettings} and forward it to the server via {@link ReaperSetAuraPayload}; the
 * panel shows the current % as a large readout and a gauge bar.
 */
public final class ReaperAuraSliderScreen extends AwakenedScreen {

    // Panel chrome: dark panel with a thin double frame and pale title text.
    private static final int BACKDROP = 0xB0050608;
    private static final int PANEL = 0xF20C1014;
    private static final int PANEL_EDGE = 0xFF5FC8E0;
    private static final int PANEL_INNER = 0x335FC8E0;
    private static final int TITLE = 0xFFEAFBFF;
    private static final int DIM = 0xFF7E8690;

    private static final int GAUGE_TRACK = 0xFF05070C;
    private static final int FILL_TOP = 0xFF8FE6F6;
    private static final int FILL_BOT = 0xFF2C7587;
    private static final int MARKER = 0xFFEAFBFF;
    private static final int TICK = 0x40FFFFFF;
    /** Readout color endpoints: HIDDEN_LO at 0%, SEEN_HI at 100%. */
    private static final int SEEN_HI = 0xCFF4FF;
    /**
     * SEEN_HI and HIDDEN_LO are plain RGB with no alpha byte; the readout adds full alpha when it
     * uses them.
     */
    private static final int HIDDEN_LO = 0x8A8A92;

    private static final int BTN_W = 96;
    private static final int BTN_H = 20;
    private static final int BTN_GAP = 6;
    private static final int ROW_GAP = 6;
    private static final int PANEL_PAD = 16;
    /**
     * Space reserved above the first button row for the title, readout and gauge; the panel top is
     * firstY minus this.
     */
    private static final int HEADER_H = 80;

    public ReaperAuraSliderScreen() {
        super(Component.translatable("awakened.reaper.aura_settings"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Seed from the server's value when one is known (negative means none yet).
        float server = ReaperAuraState.localShown();
        if (server >= 0f) ReaperAuraSettings.seedFromServer(server);
        int cx = this.width / 2;
        int rowW = BTN_W * 2 + BTN_GAP;
        int leftX = cx - rowW / 2;
        int rightX = leftX + BTN_W + BTN_GAP;
        // With HEADER_H = 80 this puts the first row at height/2 - 34, the second 26 px lower and
        // Done 52 px lower.
        int firstY = this.height / 2 - HEADER_H / 2 + 6;
        int row2Y = firstY + BTN_H + ROW_GAP;
        int doneY = row2Y + BTN_H + ROW_GAP;

        // The step buttons pass ±0.1, and stepAndSend reads the stored value back afterwards.
        this.addRenderableWidget(Button.builder(Component.literal("\u2212 10%"), b -> this.stepAndSend(-0.1f))
                .bounds(leftX, firstY, BTN_W, BTN_H).build());
        this.addRenderableWidget(Button.builder(Component.literal("+ 10%"), b -> this.stepAndSend(+0.1f))
                .bounds(rightX, firstY, BTN_W, BTN_H).build());
        this.addRenderableWidget(Button.builder(Component.literal("Hide \u00b7 0%"), b -> this.setAndSend(0f))
                .bounds(leftX, row2Y, BTN_W, BTN_H).build());
        this.addRenderableWidget(Button.builder(Component.literal("Show \u00b7 100%"), b -> this.setAndSend(1f))
                .bounds(rightX, row2Y, BTN_W, BTN_H).build());
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> this.onClose())
                .bounds(leftX, doneY, rowW, BTN_H).build());
    }

    private void stepAndSend(float delta) {
        ReaperAuraSettings.step(delta);
        // Sending ReaperAuraSettings.get() rather than delta means the server receives whatever
        // value the settings class actually holds after the step.
        send(new ReaperSetAuraPayload(ReaperAuraSettings.get()));
    }

    private void setAndSend(float pct) {
        ReaperAuraSettings.set(pct);
        send(new ReaperSetAuraPayload(ReaperAuraSettings.get()));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = this.minecraft.font;
        int cx = this.width / 2;
        int rowW = BTN_W * 2 + BTN_GAP;
        int contentL = cx - rowW / 2;
        int contentR = cx + rowW / 2;

        int firstY = this.height / 2 - HEADER_H / 2 + 6;
        // Bottom of the Done button: firstY + 26 * 3 - 6 = firstY + 72, which is doneY + BTN_H in
        // init.
        int doneBottom = firstY + (BTN_H + ROW_GAP) * 3 - ROW_GAP;
        int panelL = contentL - PANEL_PAD;
        int panelR = contentR + PANEL_PAD;
        int panelT = firstY - HEADER_H;
        int hintY = doneBottom + 8;
        int hint2Y = hintY + font.lineHeight + 1;
        // The panel height grows from the button rows and the two font-height hint lines, so
        // taller fonts extend the panel downward.
        int panelB = hint2Y + font.lineHeight + 8;
        float shown = ReaperAuraSettings.get();

        // Backdrop + panel.
        g.fill(0, 0, this.width, this.height, BACKDROP);
        g.fill(panelL, panelT, panelR, panelB, PANEL);
        drawFrame(g, panelL, panelT, panelR, panelB, PANEL_EDGE);
        drawFrame(g, panelL + 2, panelT + 2, panelR - 2, panelB - 2, PANEL_INNER);

        // Title.
        g.drawCenteredString(font, Component.translatable("awakened.reaper.aura_settings"),
                cx, panelT + 9, TITLE);

        // Current-%-shown readout, colored between HIDDEN_LO and SEEN_HI by the value.
        String pct = Math.round(shown * 100f) + "%";
        // For example, at 0.5 the red channel is 138 + (207 - 138) * 0.5 = 172.5, which rounds to
        // 173; OR-ing 0xFF000000 makes the result opaque.
        int readoutColor = 0xFF000000 | lerpRgb(HIDDEN_LO, SEEN_HI, shown);
        drawScaled(g, font, pct, cx, panelT + 30, 1.8f, readoutColor);
        g.drawCenteredString(font, Component.translatable("awakened.reaper.aura_shown_label"),
                cx, panelT + 44, DIM);

        // Gradient gauge bar.
        int gy0 = panelT + 56;
        int gh = 9;
        int gy1 = gy0 + gh;
        int gx0 = contentL;
        int gx1 = contentR;
        int span = gx1 - gx0;
        g.fill(gx0, gy0, gx1, gy1, GAUGE_TRACK);
        drawFrame(g, gx0 - 1, gy0 - 1, gx1 + 1, gy1 + 1, PANEL_EDGE);
        // With span = 198 and shown = 0.5, fillW = 99; the fill is skipped at zero width.
        int fillW = Math.round(span * shown);
        if (fillW > 0) g.fillGradient(gx0, gy0, gx0 + fillW, gy1, FILL_TOP, FILL_BOT);
        for (int i = 1; i < 4; i++) {
            // Quarter ticks land at offsets 49, 99 and 148 for the 198 px span, using integer
            // division.
            int tx = gx0 + span * i / 4;
            g.fill(tx, gy0, tx + 1, gy1, TICK);
        }
        // Only show the fill marker at intermediate values — at 0% and 100% the bar's drawn extent
        // is the answer; the marker would just duplicate it.
        if (shown > 0.001f && shown < 0.999f) {
            // The marker is centered on the fill's right edge and is 2 px wide, sticking out 2 px
            // above and below the bar.
            int mx = gx0 + fillW;
            g.fill(mx - 1, gy0 - 2, mx + 1, gy1 + 2, MARKER);
        }

        // Endpoint labels under the gauge (Hidden vs Seen).
        g.drawString(font, Component.translatable("awakened.reaper.aura_hidden"),
                gx0, gy1 + 4, DIM, false);
        Component seen = Component.translatable("awakened.reaper.aura_seen");
        // Right-aligns the SEEN label so it ends at the gauge's right edge.
        g.drawString(font, seen, gx1 - font.width(seen), gy1 + 4, DIM, false);

        // Controls hints.
        g.drawCenteredString(font, Component.translatable("awakened.reaper.aura_menu_hint"),
                cx, hintY, DIM);
        g.drawCenteredString(font, Component.translatable("awakened.reaper.aura_menu_hint2"),
                cx, hint2Y, DIM);

        // Called last so the buttons draw over the backdrop and panel fills.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws a 1 px outline inside the rectangle [l, r) x [t, b) as four thin fills, without
     * filling the middle.
     */
    private static void drawFrame(GuiGraphics g, int l, int t, int r, int b, int color) {
        g.fill(l, t, r, t + 1, color);
        g.fill(l, b - 1, r, b, color);
        g.fill(l, t, l + 1, b, color);
        g.fill(r - 1, t, r, b, color);
    }

    private static void drawScaled(GuiGraphics g, Font font, String text,
                                   int cx, int cy, float s, int color) {
        // Push and pop wrap the translate and scale so that later draws in render are not scaled.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(s, s);
        // Text is drawn at the origin after the translate, so it is centered on (cx, cy); the
        // offset of half a line height centers it vertically in the scaled space.
        g.drawCenteredString(font, text, 0, -(font.lineHeight / 2), color);
        g.pose().popMatrix();
    }

    private static int lerpRgb(int a, int b, float t) {
        // Clamping keeps each channel between its two endpoints even if the setting falls outside
        // 0..1.
        t = Mth.clamp(t, 0f, 1f);
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int green = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int blue = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // Returns RGB only, with no alpha, so callers must add their own alpha byte.
        return (r << 16) | (green << 8) | blue;
    }

    private static void send(CustomPacketPayload p) {
        ClientPacketDistributor.sendToServer(p);
    }

    /** Drain queued secondary-ability presses before closing so the press that opened this screen
     * isn't picked up again. */
    @Override
    public void onClose() {
        // Each consumeClick call removes one queued press, so the loop runs until none remain.
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) {
            // discard
        }
        super.onClose();
    }
}
