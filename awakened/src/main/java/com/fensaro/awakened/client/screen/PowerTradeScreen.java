/*
 * Client view of a two-party power trade whose stages arrive from the server as
 * TradeScreenPayloads. apply() is the only entry point and decides whether to close, update or
 * replace the current screen. Every payload replaces state and re-resolves the two Power fields.
 * armedAt is a millisecond deadline, and refreshPrimary() compares it each frame to label the
 * primary button and enable it. Answers go out as TradeActionPayload actions: 0 sends, 1 accepts,
 * 2 confirms and 3 cancels. The closing flag decides whether removed() sends a cancel.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AbilityIcons;
import com.fensaro.awakened.core.net.TradeActionPayload;
import com.fensaro.awakened.core.net.TradeScreenPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The power trade, as a screen that follows the trade through its stages
 * ({@link TradeScreenPayload}): propose (0), review (1) and final (2). Payloads
 * are routed by {@link #apply(TradeScreenPayload)} on the client thread.
 *
 * This never commits anything itself; the primary button only sends the
 * player's answer for the current stage, and only once the stage's countdown
 * has elapsed.
 */
public final class PowerTradeScreen extends AwakenedScreen {

    private static final int PANEL_W = 300;
    private static final int PANEL_H = 186;
    private static final int ICON = 32;
    private static final int COLUMN_OFFSET = 72;
    private static final int BUTTON_W = 120;
    private static final int BUTTON_H = 20;

    private static final int COLOR_PANEL = 0xF00B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_TITLE = 0xFFE8EEF4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_WARN = 0xFFFF6B5B;
    private static final int COLOR_OK = 0xFF7CD67C;

    /**
     * The latest payload. give and get are resolved from it in accept(); apply() only builds or
     * updates a screen when both resolve, so they are non-null whenever render() runs.
     */
    private TradeScreenPayload state;
    private Power give;
    private Power get;

    /** When the primary button may be pressed, set from the payload's
        {@code armTicks} converted to milliseconds. */
    private long armedAt;

    /** This step's button has been pressed — no more sends for this step. */
    private boolean pressed;

    /** The screen is closing on purpose; {@link #removed()} must not send a
        cancel for it. */
    private boolean closing;

    /**
     * Created in init(). refreshPrimary() dereferences it, so it must not be called before init().
     */
    private Button primary;

    /**
     * Open-or-update entry point for the network handler. A stage-3 payload
     * closes an open screen; the same trade with the same partner updates the
     * open screen in place; anything else opens a fresh screen.
     *
     * A trade whose powers cannot be resolved is cancelled unless it is only a
     * proposal.
     *
     * Client thread only.
     */
    public static void apply(TradeScreenPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        PowerTradeScreen current = mc.screen instanceof PowerTradeScreen p ? p : null;

        // Setting closing before onClose() makes removed() skip its stage-based cancel.
        if (payload.stage() == 3) {
            if (current != null) {
                // Closed from the server's side: no cancel goes back.
                current.closing = true;
                current.onClose();
            }
            return;
        }

        // Powers our registry cannot name can't be shown.
        if (PowerRegistry.get(payload.givePower()) == null
                || PowerRegistry.get(payload.getPower()) == null) {
            // At stage 1 or 2, action 3 cancels the trade with this partner; a proposal is dropped
            // without a reply. Either way, any open screen is left untouched.
            if (payload.stage() != 0) {
                send(3, payload.partner());
            }
            return;
        }

        // Updates in place only for a screen already past the proposal stage with the same
        // partner. Otherwise setScreen() swaps screens and calls the old screen's removed(), which
        // sends a cancel for its own partner when that screen was at stage 1 or 2.
        if (current != null && current.state.stage() != 0
                && current.state.partner().equals(payload.partner())) {
            current.update(payload);
        } else {
            mc.setScreen(new PowerTradeScreen(payload));
        }
    }

    private PowerTradeScreen(TradeScreenPayload payload) {
        super(Component.translatable("awakened.trade.title"));
        // armedAt stays 0 here; the first init() starts the countdown.
        accept(payload);
    }

    private void accept(TradeScreenPayload payload) {
        this.state = payload;
        this.give = PowerRegistry.get(payload.givePower());
        this.get = PowerRegistry.get(payload.getPower());
        // Cleared on every payload, including same-stage updates; refreshPrimary() still treats
        // the side as answered while state.youReady() is true.
        this.pressed = false;
    }

    private void update(TradeScreenPayload payload) {
        boolean newStep = payload.stage() != state.stage();
        accept(payload);
        // Ticks are converted at 50 ms each, so 60 ticks arm the button 3000 ms later. A new stage
        // restarts the countdown.
        if (newStep) this.armedAt = Util.getMillis() + payload.armTicks() * 50L;
        // Otherwise the running countdown stands; the button repaints in render().
    }

    @Override
    protected void init() {
        // Only the first init() sets the deadline; a later init() keeps the running countdown.
        if (armedAt == 0L) armedAt = Util.getMillis() + state.armTicks() * 50L;
        // Both buttons sit on one row, 10 px above the panel's bottom edge.
        int by = top() + PANEL_H - BUTTON_H - 10;
        // Starts with an empty label, which refreshPrimary() replaces right away and again every
        // frame.
        this.primary = addRenderableWidget(Button.builder(Component.empty(), b -> pressPrimary())
                .bounds(width / 2 - BUTTON_W - 4, by, BUTTON_W, BUTTON_H)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> this.onClose())
                .bounds(width / 2 + 4, by, BUTTON_W, BUTTON_H)
                .build());
        refreshPrimary();
    }

    private int top() {
        return (this.height - PANEL_H) / 2;
    }

    /** The primary button's label follows the stage, the countdown and whether
        this side has already answered. */
    private void refreshPrimary() {
        String key = switch (state.stage()) {
            case 0 -> "awakened.trade.send";
            case 1 -> "awakened.trade.accept";
            default -> "awakened.trade.confirm";
        };
        Component label = Component.translatable(key);
        // Milliseconds remaining; zero or less means armed.
        long left = armedAt - Util.getMillis();
        // Answered either by a local press or by the server reporting this side ready.
        boolean done = pressed || state.youReady();
        if (done) {
            label = Component.translatable("awakened.trade.waiting_button");
        } else if (left > 0L) {
            // Rounds the remaining time up to whole seconds: 2001 ms shows 3, and 1 ms shows 1.
            label = Component.translatable("awakened.trade.countdown", label, (left + 999L) / 1000L);
        }
        primary.setMessage(label);
        // Enabled only while unanswered and armed, so the button stays disabled after answering
        // until a payload clears the flags.
        primary.active = !done && left <= 0L;
    }

    private void pressPrimary() {
        // Guards again against a click that arrives before the button's active state has been
        // refreshed.
        if (pressed || Util.getMillis() < armedAt) return;
        pressed = true;
        switch (state.stage()) {
            case 0 -> {
                // The offer is sent and the screen closes with it.
                send(0, state.partner());
                closing = true;
                onClose();
            }
            // Stages 1 and 2 keep the screen open; the button shows the waiting label until the
            // next payload.
            case 1 -> send(1, state.partner());
            default -> send(2, state.partner());
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int x0 = (this.width - PANEL_W) / 2;
        int y0 = top();
        // Warning edge on the final stage.
        int edge = state.stage() == 2 ? COLOR_WARN : COLOR_PANEL_EDGE;
        g.fill(x0 - 1, y0 - 1, x0 + PANEL_W + 1, y0 + PANEL_H + 1, edge);
        g.fill(x0, y0, x0 + PANEL_W, y0 + PANEL_H, COLOR_PANEL);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs before the widgets are drawn, so the countdown and the enabled state change frame
        // by frame.
        refreshPrimary();
        super.render(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int y0 = top();
        boolean last = state.stage() == 2;

        Component titleText = switch (state.stage()) {
            case 0 -> Component.translatable("awakened.trade.title.propose", state.partnerName());
            case 1 -> Component.translatable("awakened.trade.title.review", state.partnerName());
            default -> Component.translatable("awakened.trade.title.final");
        };
        g.drawCenteredString(font, titleText, cx, y0 + 10, last ? COLOR_WARN : COLOR_TITLE);

        // The two columns are centred 72 px left and right of the screen centre.
        drawSide(g, cx - COLUMN_OFFSET, y0 + 28, "awakened.trade.you_give", give, state.giveMastery());
        drawSide(g, cx + COLUMN_OFFSET, y0 + 28, "awakened.trade.you_get", get, state.getMastery());

        Component info = switch (state.stage()) {
            case 0 -> Component.translatable("awakened.trade.info.propose");
            case 1 -> Component.translatable("awakened.trade.info.review");
            // give is non-null here because apply() rejects powers it cannot resolve.
            default -> Component.translatable("awakened.trade.info.final", give.displayName());
        };
        List<FormattedCharSequence> lines =
                GuiPanels.clipLines(font, info, PANEL_W - 24, 2);
        for (int i = 0; i < lines.size(); i++) {
            g.drawCenteredString(font, lines.get(i), cx, y0 + 111 + i * 10, last ? COLOR_WARN : COLOR_DIM);
        }

        // Partner readiness is shown only after the proposal stage.
        if (state.stage() != 0) {
            boolean ready = state.partnerReady();
            g.drawCenteredString(font,
                    Component.translatable(ready ? "awakened.trade.partner_ready" : "awakened.trade.partner_waiting",
                            state.partnerName()),
                    cx, y0 + 137, ready ? COLOR_OK : COLOR_DIM);
        }
    }

    private void drawSide(GuiGraphics g, int cx, int y, String headingKey, Power power, int mastery) {
        g.drawCenteredString(font, Component.translatable(headingKey), cx, y, COLOR_DIM);
        // Keeps only the RGB bits of the theme colour so that each fill can add its own alpha:
        // 0x40 for the backdrop, 0xCC for the top strip and opaque for the name.
        int rgb = power.themeColor() & 0xFFFFFF;
        int ix = cx - ICON / 2;
        int iy = y + 13;
        // Draws a 40-px backdrop square, 4 px beyond the 32-px icon on every side, with a 2-px
        // strip along its top.
        g.fill(ix - 4, iy - 4, ix + ICON + 4, iy + ICON + 4, 0x40000000 | rgb);
        g.fill(ix - 4, iy - 4, ix + ICON + 4, iy - 2, 0xCC000000 | rgb);
        AbilityIcons.draw(g, power, ix, iy, ICON);
        g.drawCenteredString(font, power.displayName(), cx, iy + ICON + 8, 0xFF000000 | rgb);
        g.drawCenteredString(font,
                Component.translatable("awakened.trade.mastery", mastery),
                cx, iy + ICON + 20, COLOR_DIM);
    }

    @Override
    public void removed() {
        // Leaving an open trade by hand cancels it; intentional closes stay quiet.
        if (!closing && state.stage() != 0) {
            send(3, state.partner());
        }
        // Set after the check, so any later removed() call sends nothing.
        closing = true;
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** No-op without a server connection. */
    private static void send(int action, UUID partner) {
        // With no connection the action is dropped.
        if (Minecraft.getInstance().getConnection() == null) return;
        ClientPacketDistributor.sendToServer(new TradeActionPayload(action, partner));
    }
}
