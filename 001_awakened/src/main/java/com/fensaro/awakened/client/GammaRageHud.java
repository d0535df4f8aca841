/*
 * Draws a vertical rage meter on the HUD: a bordered bar that fills from the bottom, tick marks at
 * the tier thresholds, a label above and a tier name below, all tinted by a colour that darkens
 * from light to deep green as rage rises. render runs every frame, reads the local rage, skips
 * near-zero values, starts a fading white flash on a sudden rise, then passes its layout box to
 * draw. drawPreview uses the same draw path with the box it is given and no flash. hudWidth and
 * hudHeight size that box, widening it to fit the longest translated text. The flash state is
 * static and shared by the single METER instance.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.GuiPanels;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class GammaRageHud implements LayeredDraw.Layer, FreeHud {
    private static final int WIDTH = 7;
    private static final int HEIGHT = 80;
    private static final int EDGE_INSET = 16;
    private static final int BAR_RIGHT_GAP = 14;
    private static final int BAR_CENTRE_INSET = 18;
    private static final int LABEL_GAP = 10;
    private static final int TIER_GAP = 4;
    private static final int LINE_H = 9;

    private static final int COLOR_BG = 0xAA000000;
    private static final int COLOR_BORDER = 0xFF202020;
    private static final int COLOR_TICK = 0x80FFFFFF;
    private static final int FILL_LOW = 0xFFA6DE74;
    private static final int FILL_FULL = 0xFF54B824;

    /**
     * Rage at or below this counts as none: render draws nothing, and hudRelevant needs more than
     * this unless gamma is the active power.
     */
    private static final float MIN_RAGE = 0.005f;

    /**
     * Descending bounds paired by index with TIER_KEY; tierName takes the first bound the rage
     * reaches, so 0.5 gives "furious". The 0.00 entry makes "calm" the catch-all and gets no tick
     * mark.
     */
    private static final float[] TIER_FROM = {0.90f, 0.70f, 0.45f, 0.20f, 0.00f};
    private static final String[] TIER_KEY = {"unstoppable", "enraged", "furious", "simmering", "calm"};

    /**
     * The previous frame's clamped rage; -1 until the meter first draws, so the first frame can
     * never flash.
     */
    private static float lastRage = -1f;
    /**
     * Flash strength, set to 1 on a rise and lowered by 0.05 on every drawn frame, so a flash
     * fades out over about 20 frames.
     */
    private static float pulse = 0f;

    private GammaRageHud() {}

    @Override
    public String hudId() {
        return "gamma_rage";
    }

    @Override
    public HudSettings hudSettings() {
        return ClientConfig.HUD_GAMMA_RAGE;
    }

    @Override
    public int hudWidth() {
        Font font = Minecraft.getInstance().font;
        // Each text is measured for the room it needs when centred on the bar column, and the
        // widest of the label and all tier names wins.
        int widest = GuiPanels.roomForCentred(BAR_CENTRE_INSET, font.width(Component.translatable("awakened.gamma.rage")));
        for (String key : TIER_KEY) {
            widest = Math.max(widest, GuiPanels.roomForCentred(BAR_CENTRE_INSET, font.width(Component.translatable("awakened.gamma.tier." + key))));
        }
        // Never narrower than the bar plus its gap from the right edge (14 + 7 = 21).
        return Math.max(BAR_RIGHT_GAP + WIDTH, widest);
    }

    @Override
    public int hudHeight() {
        // Label band, bar, gap and one text line: 10 + 80 + 4 + 9 = 103.
        return LABEL_GAP + HEIGHT + TIER_GAP + LINE_H;
    }

    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // The box sits 2 px in from the right edge, and its top is 50 − 80 − 10 = 40 px above the
        // vertical centre of the screen.
        return new HudPlacement.Box(screenW - 2 - w, screenH / 2 + 50 - HEIGHT - 10, w, h);
    }

    @Override
    public boolean hudRelevant() {
        // Relevant whenever the player's power is gamma, and for any other power only while some
        // rage remains.
        return "gamma".equals(ClientPowerState.get().powerId()) || GammaRageState.localRage() > MIN_RAGE;
    }

    public static final GammaRageHud METER = new GammaRageHud();

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !hudVisible()) return;

        float rage = GammaRageState.localRage();
        if (rage <= MIN_RAGE) return;
        rage = Mth.clamp(rage, 0f, 1f);

        // Only a rise of more than 0.008 since the last drawn frame restarts the flash; falls and
        // small rises leave it fading.
        if (lastRage >= 0f && rage > lastRage + 0.008f) pulse = 1f;
        lastRage = rage;
        // The decay runs after a possible reset, so a new flash is drawn at 0.95 on its first
        // frame.
        pulse = Math.max(0f, pulse - 0.05f);

        draw(g, mc.font, layout(g.guiWidth(), g.guiHeight()), rage, pulse);
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // The preview skips the MIN_RAGE check, so at zero rage it shows an empty bar, and it
        // never flashes.
        draw(g, Minecraft.getInstance().font, box, Mth.clamp(GammaRageState.localRage(), 0f, 1f), 0f);
    }

    private static void draw(GuiGraphics g, Font font, HudPlacement.Box box, float rage, float flash) {
        // The bar hangs from the box's right edge, so any width added for long labels extends to
        // the left of it.
        int x1 = box.right() - BAR_RIGHT_GAP;
        int x0 = x1 - WIDTH;
        int topY = box.y() + LABEL_GAP;
        int bottomY = topY + HEIGHT;

        // The larger dark rectangle drawn first, then covered by the background, leaves a 1 px
        // border ring.
        g.fill(x0 - 1, topY - 1, x1 + 1, bottomY + 1, COLOR_BORDER);
        g.fill(x0, topY, x1, bottomY, COLOR_BG);

        // The fill height is rage times 80, rounded: 0.5 gives 40 px, rising from the bottom.
        int fillH = Math.round(HEIGHT * rage);
        if (fillH > 0) {
            g.fill(x0, bottomY - fillH, x1, bottomY, fillColor(rage));
        }
        if (flash > 0.01f) {
            // The flash alpha is at most 150 of 255; it whitens the fill and draws a green 1 px
            // frame just outside the border.
            int a = (int) (Mth.clamp(flash, 0f, 1f) * 150);
            if (fillH > 0) g.fill(x0, bottomY - fillH, x1, bottomY, (a << 24) | 0xFFFFFF);
            int frame = (a << 24) | 0x54B824;
            g.fill(x0 - 2, topY - 2, x1 + 2, topY - 1, frame);
            g.fill(x0 - 2, bottomY + 1, x1 + 2, bottomY + 2, frame);
            g.fill(x0 - 2, topY - 1, x0 - 1, bottomY + 1, frame);
            g.fill(x1 + 1, topY - 1, x1 + 2, bottomY + 1, frame);
        }

        // One tick per nonzero bound, at the height the fill reaches it: 0.45 puts a tick 36 px
        // above the bottom.
        for (float bound : TIER_FROM) {
            if (bound <= 0f) continue;
            int ty = bottomY - Math.round(HEIGHT * bound);
            g.fill(x0, ty, x1, ty + 1, COLOR_TICK);
        }

        int color = fillColor(rage);
        int centre = x0 + WIDTH / 2;

        Component label = Component.translatable("awakened.gamma.rage");
        // The label sits in the LABEL_GAP band above the bar, placed by GuiPanels.centredWithin
        // around the bar's centre column and the box's left and right bounds.
        g.drawString(font, label, GuiPanels.centredWithin(centre, font.width(label), box.x(), box.right()), topY - LABEL_GAP, color);

        Component tier = tierName(rage);
        g.drawString(font, tier, GuiPanels.centredWithin(centre, font.width(tier), box.x(), box.right()), bottomY + TIER_GAP, color);
    }

    private static int fillColor(float rage) {
        // Each channel moves linearly from FILL_LOW toward FILL_FULL; at rage 0.5, red goes from
        // 166 toward 84 and truncates to 125.
        int r = (int) Mth.lerp(rage, 0xA6, 0x54);
        int gr = (int) Mth.lerp(rage, 0xDE, 0xB8);
        int b = (int) Mth.lerp(rage, 0x74, 0x24);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    private static Component tierName(float rage) {
        for (int i = 0; i < TIER_FROM.length; i++) {
            if (rage >= TIER_FROM[i]) return Component.translatable("awakened.gamma.tier." + TIER_KEY[i]);
        }
        // Since the last bound is 0, only a negative or NaN rage reaches this line.
        return Component.translatable("awakened.gamma.tier.calm");
    }
}
