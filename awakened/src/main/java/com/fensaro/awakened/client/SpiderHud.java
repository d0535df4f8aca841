package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.WebShotAbility;
import com.fensaro.awakened.content.spider.WebType;
import com.fensaro.awakened.content.spider.WebWingsAbility;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The spider's web chip — its own HUD element, placed by default to the left of the vanilla
 * hotbar, bottom-aligned with it.
 *
 * <p>Contents: a swatch in the loaded web's theme color, a dim "loaded" label over the web's
 * name, and the per-shot cost, colored by whether the current stamina covers it. Once the
 * wings are unlocked, a small on/off badge sits above the chip.
 *
 * <p>Only rendered for the spider power.
 */
public final class SpiderHud implements GuiLayer, FreeHud {

    private static final int PANEL = 0xC8101418;
    private static final int FRAME = 0x55000000;
    private static final int THEME = 0xFFD2333A;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFB6A7A7;
    private static final int COST_OK = 0xFFC8E6A0;
    // Cost color when stamina doesn't cover the shot.
    private static final int COST_LOW = 0xFFE2403A;
    // Wings badge rim: green when on, translucent gray when off.
    private static final int WINGS_ON = 0xFF7FE08A;
    private static final int WINGS_OFF = 0x55303030;
    private static final int PANEL_W = 88;
    private static final int PANEL_H = 22;
    private static final int SWATCH = 12;
    private static final int TEXT_X = 20;     // text column: past the swatch inset
    // The wings badge: a small chip above the web chip.
    private static final int BADGE_H = 11;
    private static final int BADGE_GAP = 5;
    private static final int BADGE_PAD = 14;
    // Vanilla hotbar spans ±91 px around center; the chip sits one panel-width +4 px further
    // out on the left side.
    private static final int HOTBAR_HALF = 91;
    private static final int HOTBAR_GAP = 4;
    private static final int BOTTOM_GAP = 3;

    public static final SpiderHud CHIP = new SpiderHud();

    private SpiderHud() {}

    @Override public String hudId() { return "spider_web"; }
    @Override public HudSettings hudSettings() { return ClientConfig.HUD_SPIDER_WEB; }
    @Override public boolean hudRelevant() { return "spider".equals(ClientPowerState.get().powerId()); }
    /**
     * A wings label wider than the panel widens the whole element.
     */
    @Override public int hudWidth() { return Math.max(PANEL_W, badgeWidth(Minecraft.getInstance().font)); }
    /**
     * The badge adds 16 px of height (11 tall plus a 5 px gap).
     */
    @Override public int hudHeight() { return PANEL_H + (wingsShown() ? BADGE_H + BADGE_GAP : 0); }

    /**
     * Default placement: left of the hotbar (at least 4 px from the screen edge), right-aligned
     * to the chip's panel and bottom-aligned above the screen edge.
     */
    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // On a 480-wide GUI, chipX = 240 - 91 - 88 - 4 = 57. It clamps to 4 below a width of 374.
        int chipX = Math.max(4, screenW / 2 - HOTBAR_HALF - PANEL_W - HOTBAR_GAP);
        // The panel's right edge stays at chipX + 88 even when a wider badge widens the box
        // leftward.
        return new HudPlacement.Box(chipX + PANEL_W - w, screenH - BOTTOM_GAP - h, w, h);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        if (!"spider".equals(ClientPowerState.get().powerId()) || !hudVisible()) return;
        draw(g, layout(g.guiWidth(), g.guiHeight()));
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        draw(g, box);
    }

    private static void draw(GuiGraphics g, HudPlacement.Box box) {
        Font font = Minecraft.getInstance().font;
        ClientPowerState power = ClientPowerState.get();
        WebType type = WebType.byKey(SpiderClientState.loadedType());

        // Anchoring to the right and bottom makes extra badge width or height grow left and up.
        int x = box.right() - PANEL_W;            // flush to the box's right edge
        int y = box.bottom() - PANEL_H;           // flush to the box's bottom edge

        // Each fill paints over the middle of the previous one, leaving a 1 px frame band and a 1
        // px rim.
        g.fill(x - 2, y - 2, x + PANEL_W + 2, y + PANEL_H + 2, FRAME);  // soft outer frame
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, THEME);  // 1px theme rim
        g.fill(x, y, x + PANEL_W, y + PANEL_H, PANEL);                  // dark plate

        // Web color swatch.
        g.fill(x + 4, y + 5, x + 4 + SWATCH, y + 5 + SWATCH, type.themeColor());

        float shotCost = WebShotAbility.perShotCost(type);
        // Infinite stamina always counts as affordable, whatever the cost.
        boolean affordable = power.infiniteStamina() || power.stamina() >= shotCost;
        String costStr = SpiderWheel.formatCost(shotCost);
        g.drawString(font, costStr, x + PANEL_W - 4 - font.width(costStr), y + 3,
                affordable ? COST_OK : COST_LOW);

        // Label over the name.
        g.drawString(font, Component.translatable("awakened.spider.hud_loaded"), x + TEXT_X, y + 3, DIM);
        // Truncates the name to the 66 px left of the text column.
        var name = font.plainSubstrByWidth(type.displayName().getString(), PANEL_W - TEXT_X - 2);
        g.drawString(font, name, x + TEXT_X, y + 12, TEXT);

        // Wings badge above the web chip — only once the wings are unlocked.
        if (!wingsShown()) return;
        boolean on = SpiderSwingController.wingsEnabled();
        Component wings = wingsLabel(on);
        int bw = font.width(wings) + BADGE_PAD;
        // The badge is right-aligned to the box, which is also the panel's right edge.
        int bx = box.right() - bw;
        // The badge sits 5 px above the panel top, at y - 16.
        int by = y - BADGE_GAP - BADGE_H;
        g.fill(bx - 2, by - 2, bx + bw + 2, by + BADGE_H + 2, FRAME);   // soft outer frame
        g.fill(bx - 1, by - 1, bx + bw + 1, by + BADGE_H + 1, on ? WINGS_ON : WINGS_OFF);  // rim
        g.fill(bx, by, bx + bw, by + BADGE_H, PANEL);                   // dark plate
        g.fill(bx + 4, by + 3, bx + 9, by + 8, on ? WINGS_ON : DIM);    // status dot
        g.drawString(font, wings, bx + 12, by + 2, on ? TEXT : DIM);
    }

    /** Show the badge only once the wings are unlocked at the current mastery level. */
    private static boolean wingsShown() {
        return WebWingsAbility.isUnlocked(ClientPowerState.get().masteryLevel());
    }

    private static Component wingsLabel(boolean on) {
        return Component.translatable(on ? "awakened.spider.hud_wings_on" : "awakened.spider.hud_wings_off");
    }

    /** 0 when the badge is hidden, so the chip's width collapses to its own panel. */
    private static int badgeWidth(Font font) {
        // Measuring both labels keeps the width from jumping when the wings are toggled.
        return wingsShown() ? Math.max(font.width(wingsLabel(true)), font.width(wingsLabel(false))) + BADGE_PAD : 0;
    }
}
