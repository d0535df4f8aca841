package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.SoulMenuScreen;
import com.fensaro.awakened.content.summoning.SoulData;
import com.fensaro.awakened.content.summoning.SummonAttachments;
import com.fensaro.awakened.content.summoning.SummonSouls;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The summoning HUD: the soul chip beside the hotbar, showing the active soul and the stored total,
 * and the army roster, showing each owned minion's health. Both draw only while the summoning
 * power is active.
 */
public final class SoulHud implements GuiLayer {
    // Shared palette.
    private static final int THEME = 0xFF38E1C8;
    private static final int PANEL = 0xC8101418;
    private static final int FRAME = 0x55000000;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA7B8B4;
    private static final int OVER = 0xFFFF7A7A;
    private static final int TRACK = 0xCC05080A;

    public static final Chip CHIP = new Chip();
    public static final Roster ROSTER = new Roster();

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui || !summoning()) {
            return;
        }
        // Both draw only under summoning. Each then checks its own visibility.
        CHIP.render(g, mc);
        ROSTER.render(g, mc);
    }

    private static boolean summoning() {
        return "summoning".equals(ClientPowerState.get().powerId());
    }

    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Three nested fills: a 2px shadow, a 1px theme border, then the panel body.
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, FRAME);
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, THEME);
        g.fill(x, y, x + w, y + h, PANEL);
    }

    /** renderItem always draws at 16px, so a smaller item is drawn by scaling the pose. */
    private static void drawScaledItem(GuiGraphics g, ItemStack stack, int x, int y, float size) {
        // For example, size 9 gives a scale of 0.5625.
        float s = size / 16.0f;
        // Push and pop keep the translate and scale from leaking into later draws.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(s, s);
        g.renderItem(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** The soul chip: the active soul and its count, plus stored souls against the cap. A key hint
     * sits above the panel until the player has learned the binding. */
    public static final class Chip implements FreeHud {
        private static final int PANEL_W = 90;
        private static final int PANEL_H = 24;
        /** Label height: 9px font plus a 1px gap. */
        private static final int HINT_H = 10;

        private Chip() {
        }

        @Override
        public String hudId() {
            return "soul_chip";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_SOUL_CHIP;
        }

        @Override
        public boolean hudRelevant() {
            return summoning();
        }

        @Override
        public int hudWidth() {
            Component hint = hint();
            // The hint can be wider than the panel, so the box widens to fit it.
            return hint == null ? PANEL_W : Math.max(PANEL_W, Minecraft.getInstance().font.width(hint));
        }

        @Override
        public int hudHeight() {
            return hint() == null ? PANEL_H : PANEL_H + HINT_H;
        }

        /** Default spot: just left of the hotbar, along the bottom of the screen. */
        @Override
        public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
            // screenW / 2 - 91 is the left edge of the 182px vanilla hotbar. The panel sits 4px
            // left of it, clamped to 4px from the screen edge, and 3px up from the bottom.
            return new HudPlacement.Box(Math.max(4, screenW / 2 - 91 - PANEL_W - 4), screenH - h - 3, w, h);
        }

        private void render(GuiGraphics g, Minecraft mc) {
            if (!hudVisible()) {
                return;
            }
            draw(g, layout(g.guiWidth(), g.guiHeight()), mc.font,
                    mc.player.getData(SummonAttachments.SOULS));
        }

        @Override
        public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
            Minecraft mc = Minecraft.getInstance();
            // With no player, the preview shows an empty SoulData.
            draw(g, box, mc.font, mc.player == null ? new SoulData() : mc.player.getData(SummonAttachments.SOULS));
        }

        /** The hint at the top of the box, the panel at its bottom. With no active soul the panel
         * says so instead of showing an item. */
        private void draw(GuiGraphics g, HudPlacement.Box box, Font font, SoulData souls) {
            int x = box.x();
            // The panel is anchored to the box bottom. The hint, while shown, takes the band above
            // it.
            int y = box.bottom() - PANEL_H;
            Component hint = hint();
            if (hint != null) {
                g.drawString(font, hint, x, box.y(), THEME);
            }
            panel(g, x, y, PANEL_W, PANEL_H);
            String type = souls.active();
            if (type.isEmpty()) {
                g.drawString(font, Component.translatable("awakened.souls.no_active"), x + 6, y + 8, DIM);
            } else {
                g.renderItem(SoulIcons.of(type), x + 4, y + 4);
                // Plain text in the theme colour, cut to fit the panel.
                String name = font.plainSubstrByWidth(SummonSouls.displayName(type).getString(), PANEL_W - 26);
                g.drawString(font, name, x + 23, y + 4, THEME);
                g.drawString(font, "x" + souls.count(type), x + 23, y + 14, DIM);
            }
            // Stored souls against the mastery cap, red once the cap is reached.
            int cap = SummonSouls.capForLevel(ClientPowerState.get().masteryLevel());
            String total = souls.total() + "/" + cap;
            // Right-aligned, 4px in from the panel's edge.
            g.drawString(font, total, x + PANEL_W - font.width(total) - 4, y + 14,
                    souls.total() >= cap ? OVER : DIM);
        }

        /** The key hint, until the soul menu has been opened five times. */
        @Nullable
        private static Component hint() {
            if (SoulMenuScreen.openCount >= 5) {
                return null;
            }
            return Component.translatable("awakened.souls.hud_hint",
                    AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage());
        }
    }

    /** The army roster: a header with the fielded count against the cap, then one health bar per
     * owned minion. */
    public static final class Roster implements FreeHud {
        /** One fixed width, whatever the army holds. */
        private static final int W = 80;
        private static final int HEADER_H = 12;
        private static final int ROW_H = 11;
        private static final int MORE_H = 10;
        private static final int BOTTOM_PAD = 2;
        /** Past eight the list grows a "+n more" line instead of more rows. */
        private static final int MAX_ROWS = 8;
        /** The default distance from the top of the screen. */
        private static final int TRACKER_CLEARANCE = 34;

        private Roster() {
        }

        @Override
        public String hudId() {
            return "soul_roster";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_SOUL_ROSTER;
        }

        /** Relevant under summoning; the live draw additionally needs at least one minion. */
        @Override
        public boolean hudRelevant() {
            return summoning();
        }

        @Override
        public int hudWidth() {
            return W;
        }

        @Override
        public int hudHeight() {
            // The height follows the number of owned minions, so the box grows and shrinks with
            // the army.
            return height(MinionView.owned(Minecraft.getInstance()).size());
        }

        /** Top-left by default. */
        @Override
        public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
            return new HudPlacement.Box(4, TRACKER_CLEARANCE, w, h);
        }

        private static int height(int count) {
            // At least one row, even when empty, which leaves room for the preview's empty
            // message.
            int rows = Math.max(1, Math.min(MAX_ROWS, count));
            // For example, 10 minions gives 12 + 8 * 11 + 10 + 2 = 112.
            int more = count > MAX_ROWS ? MORE_H : 0;
            return HEADER_H + rows * ROW_H + more + BOTTOM_PAD;
        }

        private void render(GuiGraphics g, Minecraft mc) {
            List<Mob> minions = MinionView.owned(mc);
            // Unlike the preview, the live roster draws nothing without minions.
            if (minions.isEmpty() || !hudVisible()) {
                return;
            }
            draw(g, layout(g.guiWidth(), g.guiHeight()), mc.font, minions);
        }

        /** The preview shows the empty roster too, so the box can be placed before anything has
         * been summoned. */
        @Override
        public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
            Minecraft mc = Minecraft.getInstance();
            List<Mob> minions = MinionView.owned(mc);
            if (!minions.isEmpty()) {
                draw(g, box, mc.font, minions);
                return;
            }
            panel(g, box.x(), box.y(), box.width(), box.height());
            header(g, mc.font, box, 0);
            g.drawString(mc.font, Component.translatable("awakened.hud.soul_roster.empty"),
                    box.x() + 5, box.y() + HEADER_H + 1, DIM);
        }

        /** Entity list to rows, most hurt first. */
        private void draw(GuiGraphics g, HudPlacement.Box roster, Font font, List<Mob> minions) {
            // Sorts the given list in place, lowest health fraction first. Max(1, maxHealth) keeps
            // a zero max health from dividing by zero.
            minions.sort(Comparator.comparingDouble(m -> m.getHealth() / Math.max(1.0f, m.getMaxHealth())));
            int x = roster.x();
            int w = roster.width();
            panel(g, x, roster.y(), w, roster.height());

            // The header counts fielded minions, which need not equal the number of rows.
            header(g, font, roster, MinionView.fielded(minions));

            int shown = Math.min(MAX_ROWS, minions.size());
            int y = roster.y() + HEADER_H;
            for (int i = 0; i < shown; i++) {
                Mob m = minions.get(i);
                // Clamped so overhealed or negative health still fits the bar.
                float frac = Math.max(0f, Math.min(1f, m.getHealth() / Math.max(1.0f, m.getMaxHealth())));
                drawScaledItem(g, SoulIcons.of(m.getType()), x + 4, y, 9.0f);
                int barX = x + 15;
                // The bar runs from just past the 9px icon to 4px from the right edge: 80 - 19 =
                // 61px.
                int barW = w - 15 - 4;
                int barY = y + 1;
                g.fill(barX, barY, barX + barW, barY + 7, TRACK);
                // Truncated, so any health short of full leaves the bar short of full.
                g.fill(barX, barY, barX + (int) (barW * frac), barY + 7, healthColor(frac));
                y += ROW_H;
            }
            if (minions.size() > MAX_ROWS) {
                // For example, 11 minions shows 8 rows and "+3".
                g.drawString(font, Component.translatable("awakened.souls.army_more", minions.size() - MAX_ROWS),
                        x + 5, y + 1, DIM);
            }
        }

        /** Count against cap, red at the cap. */
        private static void header(GuiGraphics g, Font font, HudPlacement.Box box, int fielded) {
            int cap = SummonSouls.maxMinionsForLevel(ClientPowerState.get().masteryLevel());
            g.drawString(font, Component.translatable("awakened.souls.army_count", fielded, cap),
                    box.x() + 5, box.y() + 3, fielded >= cap ? OVER : THEME);
        }

        /** Green above half, yellow above a quarter, red below. */
        private static int healthColor(float frac) {
            // Boundaries fall low: exactly 0.5 is yellow, and exactly 0.25 is red.
            if (frac > 0.5f) {
                return 0xFF3FD24F;
            }
            return frac > 0.25f ? 0xFFE0C040 : 0xFFD83030;
        }
    }
}
