package com.fensaro.awakened.client;

import com.fensaro.awakened.content.entity.sentinel.AbsorbedPower;
import com.fensaro.awakened.content.entity.sentinel.SentinelEntity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The Sentinel's Arsenal: a row of icon cells, one for every power the nearest living Sentinel has
 * absorbed so far. Each cell wears that power's {@link AbsorbedPower#glowColor()} as its border and
 * shows its ability icon. When a new power is absorbed, a text banner calls it out below the row.
 *
 * The row left-packs into its box. Movable, like every {@link FreeHud}.
 *
 * Shown only while a living Sentinel is within 80 blocks of the player.
 */
public final class SentinelArsenalHud implements GuiLayer, FreeHud {
    /** The cell's side and the gap between neighbouring cells. */
    private static final int CELL = 20;
    private static final int GAP = 3;
    /**
     * The row's default distance from the top of the screen, used by defaultBox.
     */
    private static final int ROW_Y = 24;
    private static final int ICON = 16;
    /** 3.5 seconds at 20 ticks per second. */
    private static final int FLASH_TICKS = 70;
    private static final int BANNER_GAP = 3;
    /** One line of text, for the banner below the row. */
    private static final int LINE_H = 9;

    /** A translucent dark cell, so the icon reads over terrain. */
    private static final int CELL_BG = 0xCC0A0A0A;
    /** A faint outline for a cell that has nothing in it. */
    private static final int EMPTY_BORDER = 0x88606068;
    private static final int BANNER = 0xFFFF5555;
    /** Cells reserved (and outlined in the preview) while the Sentinel has absorbed nothing. */
    private static final int PREVIEW_CELLS = 3;

    /**
     * The single instance; the constructor is private.
     */
    public static final SentinelArsenalHud ARSENAL = new SentinelArsenalHud();

    /**
     * The mask seen on the last drawn frame. It is reset to 0 whenever no Sentinel is near, so
     * when one comes back into range, the first power it already holds is announced again.
     */
    private int lastMask;
    /**
     * In game ticks, compared against level.getGameTime().
     */
    private long flashUntil;
    private Component flashText = Component.empty();

    private SentinelArsenalHud() {
    }

    @Override
    public String hudId() {
        return "sentinel_arsenal";
    }

    @Override
    public HudSettings hudSettings() {
        return ClientConfig.HUD_SENTINEL_ARSENAL;
    }

    /** Wide enough for every absorbed power, or for {@link #PREVIEW_CELLS} cells before the first. */
    @Override
    public int hudWidth() {
        // Calling absorbedMask() refreshes the Sentinel lookup, but at most once per game tick.
        int count = Integer.bitCount(absorbedMask());
        return rowWidth(count > 0 ? count : PREVIEW_CELLS);
    }

    @Override
    public int hudHeight() {
        // The banner line is always reserved, so the box keeps one size whether or not a banner is
        // showing.
        return CELL + BANNER_GAP + LINE_H;
    }

    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // Centered horizontally.
        return new HudPlacement.Box((screenW - w) / 2, ROW_Y, w, h);
    }

    /** The live path. Draws nothing unless a living Sentinel is nearby. */
    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui || !hudVisible()) {
            return;
        }
        if (!sentinelNear()) {
            lastMask = 0;
            return;
        }

        int mask = absorbedMask();
        long now = mc.level.getGameTime();
        // Powers present now but not last frame were just absorbed; announce the first of them.
        int added = mask & ~lastMask;
        if (added != 0) {
            // If several powers arrive in the same frame, only the first in declaration order is
            // named. The result is null when no power's bit is in the mask.
            AbsorbedPower power = firstBit(added);
            if (power != null) {
                flashText = Component.translatable("entity.awakened.sentinel.adapted",
                        Component.translatable("power.awakened." + power.powerId()));
                // For example, absorbed at tick 1000, the banner shows until tick 1070.
                flashUntil = now + FLASH_TICKS;
            }
        }
        lastMask = mask;

        draw(g, mc.font, layout(g.guiWidth(), g.guiHeight()), mask, now < flashUntil);
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        int mask = absorbedMask();
        if (mask != 0) {
            draw(g, Minecraft.getInstance().font, box, mask, false);
            return;
        }
        // Nothing absorbed yet: outline the empty cells so the box can still be seen and placed.
        for (int i = 0; i < PREVIEW_CELLS; i++) {
            cell(g, box.x() + i * (CELL + GAP), box.y(), EMPTY_BORDER);
        }
    }

    private void draw(GuiGraphics g, Font font, HudPlacement.Box box, int mask, boolean flashing) {
        int x = box.x();
        for (AbsorbedPower power : AbsorbedPower.values()) {
            if ((mask & power.bit()) != 0) {
                drawCell(g, power, x, box.y());
                // Cells pack with no holes for powers not yet absorbed, in AbsorbedPower
                // declaration order. The row's width is not bounded by the box.
                x += CELL + GAP;
            }
        }

        // Centered on the whole box rather than on the filled cells.
        if (flashing) {
            // box.right() - width / 2 is the box's horizontal center.
            g.drawCenteredString(font, flashText, box.right() - box.width() / 2, box.y() + CELL + BANNER_GAP, BANNER);
        }
    }

    private static void drawCell(GuiGraphics g, AbsorbedPower power, int x, int y) {
        // Full alpha on the border, whatever alpha glowColor() carries.
        cell(g, x, y, 0xFF000000 | (power.glowColor() & 0xFFFFFF));

        // A 16px icon inset by 2 leaves a 2px margin on each side of the 20px cell.
        int ix = x + 2;
        int iy = y + 2;
        g.blit(AbilityIcons.of(power.iconAbilityId()), ix, iy, ix + ICON, iy + ICON, 0f, 1f, 0f, 1f);
    }

    private static void cell(GuiGraphics g, int x, int y, int border) {
        // The border is a fill 1px larger on every side, then covered by the background, which
        // leaves a 1px ring.
        g.fill(x - 1, y - 1, x + CELL + 1, y + CELL + 1, border);
        g.fill(x, y, x + CELL, y + CELL, CELL_BG);
    }

    /** The row's footprint at `count` cells. */
    private static int rowWidth(int count) {
        // For example, 3 cells gives 3 * 20 + 2 * 3 = 66. A count of 0 would give -3, but hudWidth
        // never passes 0.
        return count * CELL + (count - 1) * GAP;
    }

    // Memoized per level.getGameTime(): nearestSentinel() scans every rendered entity.
    private static long lookedUpAt = Long.MIN_VALUE;
    private static boolean sentinelNear;
    private static int absorbed;

    /** Looks up the nearest living Sentinel within 80 blocks, at most once per game tick. */
    private static void findSentinel() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Forget the cached tick, so the first call once a level exists looks up again.
            lookedUpAt = Long.MIN_VALUE;
            sentinelNear = false;
            absorbed = 0;
            return;
        }
        long now = mc.level.getGameTime();
        // A second call in the same tick reuses the cached result.
        if (now == lookedUpAt) {
            return;
        }
        lookedUpAt = now;
        SentinelEntity boss = nearestSentinel(mc);
        sentinelNear = boss != null;
        absorbed = boss == null ? 0 : boss.getAbsorbedMask();
    }

    private static boolean sentinelNear() {
        findSentinel();
        return sentinelNear;
    }

    private static int absorbedMask() {
        findSentinel();
        return absorbed;
    }

    private static SentinelEntity nearestSentinel(Minecraft mc) {
        SentinelEntity best = null;
        // Only Sentinels strictly closer than 80 blocks qualify. Comparing squared distances
        // avoids a square root.
        double bestSq = 80.0 * 80.0;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof SentinelEntity sentinel && sentinel.isAlive()) {
                double d = sentinel.distanceToSqr(mc.player);
                if (d < bestSq) {
                    bestSq = d;
                    best = sentinel;
                }
            }
        }
        return best;
    }

    /**
     * The first power, in declaration order, whose bit is set, or null if none matches.
     */
    private static AbsorbedPower firstBit(int bits) {
        for (AbsorbedPower power : AbsorbedPower.values()) {
            if ((bits & power.bit()) != 0) {
                return power;
            }
        }
        return null;
    }
}
