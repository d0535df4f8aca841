package com.fensaro.awakened.client;

import com.fensaro.awakened.content.shadow.ShadowDark;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * How dark it is around the Shadow, drawn as a vertical bar near the right edge of the screen. Full
 * means no light at the player's position. A moon glyph labels the bar from above, and the current
 * tier, capped by mastery, is printed below it.
 *
 * Movable like every {@link FreeHud}.
 */
public final class ShadowDarknessHud implements GuiLayer, FreeHud {
    private static final int BAR_W = 8;
    private static final int BAR_H = 84;
    private static final int RIGHT_MARGIN = 12;
    /** The fill's base violet; {@link #fillColor} spells out its channels. */
    private static final int VIOLET = 0x8A4FFF;
    private static final int COLOR_BG = 0xAA000000;
    private static final int COLOR_BORDER = 0xFF1A1030;
    private static final String CAPTION = "☾";
    private static final int LINE_H = 9;
    /** The caption band above the bar: the moon glyph plus a little breathing room. */
    private static final int CAPTION_BLOCK = LINE_H + 2;
    private static final int TIER_GAP = 3;
    private static final int TIER_BLOCK = LINE_H + TIER_GAP;
    /** The mastery level at which each tier unlocks; the index is the tier. */
    private static final int[] TIER_UNLOCK = {0, 0, 4, 8, 12};
    /**
     * 4, with TIER_UNLOCK as given.
     */
    private static final int MAX_TIER = TIER_UNLOCK.length - 1;

    /** The least fill drawn in the editor preview, so the bar is visible even in full light. */
    private static final float PREVIEW_FILL = 0.5f;

    private ShadowDarknessHud() {
    }

    public static final ShadowDarknessHud GAUGE = new ShadowDarknessHud();

    /**
     * Darkness eases toward its target each frame rather than snapping with the light level, so the
     * bar moves smoothly.
     */
    private float displayed;

    @Override
    public String hudId() {
        return "shadow_darkness";
    }

    @Override
    public HudSettings hudSettings() {
        return ClientConfig.HUD_SHADOW_DARKNESS;
    }

    @Override
    public boolean hudRelevant() {
        return "shadow".equals(ClientPowerState.get().powerId());
    }

    /** The widest thing this draws: the bar, the caption or the widest tier label. Horizontally
     * centered on the bar. */
    @Override
    public int hudWidth() {
        Font font = Minecraft.getInstance().font;
        return Math.max(BAR_W, Math.max(font.width(CAPTION), tierWidth(font)));
    }

    @Override
    public int hudHeight() {
        return CAPTION_BLOCK + BAR_H + TIER_BLOCK;
    }

    /** The bar is centered vertically, its right edge [RIGHT_MARGIN] in from the screen edge. */
    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        int barX = screenW - RIGHT_MARGIN - BAR_W;
        int barY = (screenH - BAR_H) / 2;
        // Offsets the box by the same inset that draw() adds back, so the bar lands exactly at
        // barX, with the caption band above it.
        return new HudPlacement.Box(barX - barInset(w), barY - CAPTION_BLOCK, w, h);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        ClientPowerState state = ClientPowerState.get();
        if (mc.player == null || mc.level == null || mc.options.hideGui
                || !state.awakened() || !"shadow".equals(state.powerId())
                || !hudVisible()) {
            return;
        }

        int light = ShadowDark.lightAt(mc.player);
        // Light runs 0 to 15. For example, light 6 gives 1 - 6/15 = 0.6. The clamp holds the
        // result to 0 to 1 if lightAt returns a value outside that range.
        float target = Mth.clamp(1f - light / 15f, 0f, 1f);
        // Closes 20% of the remaining gap per rendered frame, so the easing speed follows the
        // frame rate.
        displayed += (target - displayed) * 0.2f;
        // The tier comes from the target, not the eased value, so the label changes as soon as the
        // light does.
        draw(g, layout(g.guiWidth(), g.guiHeight()), displayed, tierFor(target, state.masteryLevel()));
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        float fill = Math.max(displayed, PREVIEW_FILL);
        draw(g, box, fill, tierFor(fill, ClientPowerState.get().masteryLevel()));
    }

    private static void draw(GuiGraphics g, HudPlacement.Box box, float fill, int tier) {
        int x = box.x() + barInset(box.width());
        int y = box.y() + CAPTION_BLOCK;

        g.fill(x - 1, y - 1, x + BAR_W + 1, y + BAR_H + 1, COLOR_BORDER);
        g.fill(x, y, x + BAR_W, y + BAR_H, COLOR_BG);

        // For example, a fill of 0.5 gives 42 of 84 pixels.
        int fillH = Math.round(BAR_H * fill);
        if (fillH > 0) {
            // Anchored to the bottom, so it reads as rising darkness.
            g.fill(x, y + BAR_H - fillH, x + BAR_W, y + BAR_H, fillColor(fill));
        }

        Font font = Minecraft.getInstance().font;
        int midX = x + BAR_W / 2;
        // The caption never goes dimmer than at 0.35, so the moon stays readable in full light.
        g.drawCenteredString(font, CAPTION, midX, box.y(), fillColor(Math.max(0.35f, fill)));
        g.drawCenteredString(font, tierText(tier), midX, y + BAR_H + TIER_GAP, 0xFFB9A0FF);
    }

    /** Where the bar sits inside [box] — used by both [#draw] and [#defaultBox] so they cannot
     * disagree about which pixels are the bar. */
    private static int barInset(int w) {
        // Integer division: a 12px box gives an inset of 2. An odd leftover pixel goes to the
        // right.
        return (w - BAR_W) / 2;
    }

    private static Component tierText(int tier) {
        return Component.literal("T" + tier);
    }

    private static int tierWidth(Font font) {
        int widest = 0;
        // Tier 0 is skipped because tierFor never returns it.
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            widest = Math.max(widest, font.width(tierText(tier)));
        }
        return widest;
    }

    /**
     * An opaque colour that shifts from a dim, slightly washed violet toward full violet as the
     * darkness grows.
     */
    private static int fillColor(float darkness) {
        int r = 0x8A, green = 0x4F, b = 0xFF;
        float t = 0.25f + 0.75f * darkness; // never fully dark: the bar stays visible
        // At darkness 0, t = 0.25, giving r 63, g 19, b 102. At darkness 1, t = 1, giving exactly
        // 0x8A4FFF.
        r = (int) (r * t + 0xFF * (1 - t) * 0.15f);
        green = (int) (green * t);
        b = (int) (b * t + 0xFF * (1 - t) * 0.20f);
        return 0xFF000000 | (Mth.clamp(r, 0, 255) << 16) | (Mth.clamp(green, 0, 255) << 8) | Mth.clamp(b, 0, 255);
    }

    /**
     * The tier the darkness calls for (1 to 4), capped at the highest tier the mastery level has
     * unlocked.
     */
    private static int tierFor(float darkness, int masteryLevel) {
        // Darkness 0 maps to tier 1 and darkness 1 to tier 4. For example, 0.5 gives 1 +
        // round(1.5) = 3.
        int fromDark = 1 + Math.round(darkness * (MAX_TIER - 1));
        int cap = 1;
        for (int tier = 2; tier <= MAX_TIER; tier++) {
            // For example, mastery 8 unlocks tiers 2 and 3, so the cap is 3.
            if (masteryLevel >= TIER_UNLOCK[tier]) {
                cap = tier;
            }
        }
        return Math.min(fromDark, cap);
    }
}
