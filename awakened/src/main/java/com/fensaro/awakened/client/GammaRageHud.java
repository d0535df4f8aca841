package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.GuiPanels;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The gamma rage meter — a tall vertical bar at the right edge, filling from the bottom, with a
 * title above it and the current rage tier named below it.
 *
 * <br>Tick marks sit at the tier floors, and the fill colour ramps with rage.
 *
 * <br>Client-only: reads {@link GammaRageState#localRage()}.
 */
public final class GammaRageHud implements GuiLayer, FreeHud {
    /** Bar footprint. */
    private static final int WIDTH = 7;
    /**
     * The bar is 80 px tall, so the fill height is round(80 * rage).
     */
    private static final int HEIGHT = 80;
    private static final int EDGE_INSET = 16;
    /** Gap between the bar's right edge and the box's right edge. */
    private static final int BAR_RIGHT_GAP = 14;
    private static final int BAR_CENTRE_INSET = 18;
    /** Room above the bar for the title label. */
    private static final int LABEL_GAP = 10;
    /** Gap between the bar's bottom and the tier label. */
    private static final int TIER_GAP = 4;
    /** One line of text. */
    private static final int LINE_H = 9;
    /** Bar plate, border and tick-mark colours. */
    private static final int COLOR_BG = 0xAA000000;
    private static final int COLOR_BORDER = 0xFF202020;
    private static final int COLOR_TICK = 0x80FFFFFF;
    /** Ends of the fill colour ramp, from calm to full rage. */
    private static final int FILL_LOW = 0xFFA6DE74;
    private static final int FILL_FULL = 0xFF54B824;
    /** At or below this rage the meter is hidden. */
    private static final float MIN_RAGE = 0.005f;
    /** The tier floors, highest first, paired with {@link #TIER_KEY}. */
    private static final float[] TIER_FROM = {0.90f, 0.70f, 0.45f, 0.20f, 0.0f};
    /**
     * This must match TIER_FROM in length and order. hudWidth measures every label here.
     */
    private static final String[] TIER_KEY = {"unstoppable", "enraged", "furious", "simmering", "calm"};

    // Last frame's rage, and the refill flash that lights when rage jumps up between frames.
    private static float lastRage = -1f;
    /**
     * The flash loses 0.05 per rendered frame, so a full flash fades out over 20 frames.
     */
    private static float pulse;

    public static final GammaRageHud METER = new GammaRageHud();

    private GammaRageHud() {
    }

    @Override
    public String hudId() {
        return "gamma_rage";
    }

    @Override
    public HudSettings hudSettings() {
        return ClientConfig.HUD_GAMMA_RAGE;
    }

    /** Wide enough for the bar and for the title and every tier label centred over it. */
    @Override
    public int hudWidth() {
        // The box is sized for the widest of the title and all tier labels, so it does not resize
        // when the tier changes.
        Font font = Minecraft.getInstance().font;
        int w = GuiPanels.roomForCentred(BAR_CENTRE_INSET,
                font.width(Component.translatable("awakened.gamma.rage")));
        for (String key : TIER_KEY) {
            w = Math.max(w, GuiPanels.roomForCentred(BAR_CENTRE_INSET,
                    font.width(Component.translatable("awakened.gamma.tier." + key))));
        }
        // The box is never narrower than the bar plus its right gap: 14 + 7 = 21.
        return Math.max(BAR_RIGHT_GAP + WIDTH, w);
    }

    @Override
    public int hudHeight() {
        // 10 + 80 + 4 + 9 = 103 px.
        return LABEL_GAP + HEIGHT + TIER_GAP + LINE_H;
    }

    /** Shipped spot: flush right, a little below the screen centre. */
    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int boxW, int boxH) {
        // This puts the bar's bottom at screenH / 2 + 50. With screenH 240, y = 80, the bar runs
        // from 90 to 170, and layout then clamps the box.
        return new HudPlacement.Box(
                screenW - HudPlacement.MARGIN - boxW,
                screenH / 2 + 50 - HEIGHT - LABEL_GAP,
                boxW, boxH);
    }

    /** On gamma, or whenever the local player has any rage. */
    @Override
    public boolean hudRelevant() {
        return "gamma".equals(ClientPowerState.get().powerId())
                || GammaRageState.localRage() > MIN_RAGE;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !hudVisible()) {
            return;
        }
        float rage = GammaRageState.localRage();
        if (rage <= MIN_RAGE) {
            return;
        }
        // Clamping keeps an out-of-range value from overfilling the bar or pushing the colour ramp
        // past its ends.
        rage = Mth.clamp(rage, 0f, 1f);
        // A clear jump up since the last frame starts the refill flash; small moves don't.
        if (lastRage >= 0f && rage > lastRage + 0.008f) {
            pulse = 1f;
        }
        lastRage = rage;
        // Decay runs per frame, not per tick, so the fade speed follows the frame rate.
        pulse = Math.max(0f, pulse - 0.05f);
        draw(g, mc.font, layout(g.guiWidth(), g.guiHeight()), rage, pulse);
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // The preview never flashes and leaves lastRage and pulse untouched.
        draw(g, Minecraft.getInstance().font, box, Mth.clamp(GammaRageState.localRage(), 0f, 1f), 0f);
    }

    private static void draw(GuiGraphics g, Font font,
                             HudPlacement.Box box, float rage, float flash) {
        // The bar hangs off the box's right edge; a box ending at 300 gives x1 = 286 and x0 = 279.
        int x1 = box.right() - BAR_RIGHT_GAP;
        int x0 = x1 - WIDTH;
        int topY = box.y() + LABEL_GAP;
        int bottomY = topY + HEIGHT;

        // Border, plate, then the fill rising from the bottom.
        g.fill(x0 - 1, topY - 1, x1 + 1, bottomY + 1, COLOR_BORDER);
        g.fill(x0, topY, x1, bottomY, COLOR_BG);
        // For example, rage 0.5 fills 40 px.
        int fillH = Math.round(HEIGHT * rage);
        if (fillH > 0) {
            g.fill(x0, bottomY - fillH, x1, bottomY, fillColor(rage));
        }

        // The refill pulse: a fading white flash over the fill and a glowing rim around the bar.
        if (flash > 0.01f) {
            // Flash alpha peaks at 150 out of 255.
            int a = (int) (Mth.clamp(flash, 0f, 1f) * 150f);
            if (fillH > 0) {
                g.fill(x0, bottomY - fillH, x1, bottomY, (a << 24) | 0xFFFFFF);
            }
            // The rim uses FILL_FULL's RGB with the flash alpha.
            int frame = (a << 24) | 0x54B824;
            g.fill(x0 - 2, topY - 2, x1 + 2, topY - 1, frame);
            g.fill(x0 - 2, bottomY + 1, x1 + 2, bottomY + 2, frame);
            g.fill(x0 - 2, topY - 1, x0 - 1, bottomY + 1, frame);
            g.fill(x1 + 1, topY - 1, x1 + 2, bottomY + 1, frame);
        }

        // Tick marks at each tier floor above zero.
        for (float bound : TIER_FROM) {
            // The 0.0 floor would sit on the bar's bottom edge, so it gets no mark.
            if (bound <= 0f) {
                continue;
            }
            // For example, the 0.90 floor sits 72 px above the bottom.
            int ty = bottomY - Math.round(HEIGHT * bound);
            g.fill(x0, ty, x1, ty + 1, COLOR_TICK);
        }

        int color = fillColor(rage);
        int centre = x0 + WIDTH / 2;
        var label = Component.translatable("awakened.gamma.rage");
        // The title sits 10 px above the bar, which is LABEL_GAP. The tier label sits TIER_GAP = 4
        // px below it.
        g.drawString(font, label,
                GuiPanels.centredWithin(centre, font.width(label),
                        box.x(), box.right()),
                topY - 10, color);

        var tier = tierName(rage);
        // Under the bar, matching the title above it.
        g.drawString(font, tier,
                GuiPanels.centredWithin(centre, font.width(tier),
                        box.x(), box.right()),
                bottomY + 4, color);
    }

    /** Fill colour, ramping from {@link #FILL_LOW} to {@link #FILL_FULL} with rage. */
    private static int fillColor(float rage) {
        // Each channel is interpolated, then truncated. At rage 0.5, red is 166 + (84 - 166) * 0.5
        // = 125.
        int r = (int) Mth.lerp(rage, 0xA6, 0x54);
        int gr = (int) Mth.lerp(rage, 0xDE, 0xB8);
        int b = (int) Mth.lerp(rage, 0x74, 0x24);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** The highest tier whose floor the rage reaches. */
    private static Component tierName(float rage) {
        // TIER_FROM is highest first, so the first floor reached is the highest tier that applies.
        for (int i = 0; i < TIER_FROM.length; i++) {
            if (rage >= TIER_FROM[i]) {
                return Component.translatable("awakened.gamma.tier." + TIER_KEY[i]);
            }
        }
        // This is reached only when rage is below 0 or NaN, since the last floor is 0.0.
        return Component.translatable("awakened.gamma.tier.calm");
    }
}
