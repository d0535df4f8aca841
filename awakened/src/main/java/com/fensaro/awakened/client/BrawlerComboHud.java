package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.GuiPanels;
import com.fensaro.awakened.content.brawler.BrawlerTuning;
import com.fensaro.awakened.core.power.Power;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The Brawler's combo counter: the number pops on every hit, the colour follows the tier, and the
 * window bar shows how much of the combo window is left. Also draws the end-of-combo fade, summary
 * and spent animations. Shown only for the Brawler power; placement is owned by the free-HUD system,
 * with the default pin just right of centre.
 *
 * <p>State comes from the client-side {@link BrawlerComboState}.
 */
public final class BrawlerComboHud implements GuiLayer, FreeHud {

    private static final int PAD = 3;
    /**
     * The height of one unscaled text line.
     */
    private static final int LINE_H = 9;
    /** The window bar's track: translucent black. */
    private static final int BAR_TRACK = 0x66000000;
    /**
     * No alpha byte. withAlpha supplies it where this is used.
     */
    private static final int WHITE = 0xFFFFFF;

    /** The number's base scale. */
    static final float NUMBER_SCALE = 2.4f;
    /** The rank word's base scale — a step below the number. */
    static final float RANK_SCALE = 1.3f;

    /** The window bar's width. */
    private static final int BAR_W = 44;
    private static final int BAR_H = 2;

    /** Default pin: just right of and above centre. */
    private static final int OFFSET_X = 40;
    /**
     * A negative value moves the box up.
     */
    private static final int OFFSET_Y = -28;

    /** Preview count when no combo is live: enough to size and place the block. */
    private static final int PREVIEW_COUNT = 12;

    /**
     * The single instance. The constructor is private.
     */
    public static final BrawlerComboHud COUNTER = new BrawlerComboHud();

    private BrawlerComboHud() {}

    @Override public String hudId() { return "brawler_combo"; }
    @Override public HudSettings hudSettings() { return ClientConfig.HUD_BRAWLER_COMBO; }

    @Override
    public boolean hudRelevant() {
        // Relevant only while the current power id is "brawler".
        return "brawler".equals(ClientPowerState.get().powerId());
    }

    @Override
    public int hudWidth() {
        Font font = Minecraft.getInstance().font;
        // Sized for three digits at 2.4 times 1.6 pop headroom.
        int w = Math.round(font.width("999") * NUMBER_SCALE
                * 1.6f); // pop headroom: widest 3-digit first
        w = Math.max(w, Math.round(widestRank(font) * RANK_SCALE));
        // 99 stands in for the count when measuring the summary line's width.
        w = Math.max(w, Math.round(font.width(text("awakened.brawler.hud.summary", 99)) * BrawlerTuning.SUMMARY_SCALE));
        w = Math.max(w, Math.round(font.width(text("awakened.brawler.hud.spent")) * RANK_SCALE));
        w = Math.max(w, font.width(text("awakened.brawler.hud.new_best")));
        w = Math.max(w, font.width(text("awakened.brawler.hud.dmg", 70))); // widest preview string
        w = Math.max(w, font.width(text("awakened.brawler.hud.free")));
        w = Math.max(w, BAR_W);
        // Adds PAD on both sides.
        return w + PAD * 2;
    }

    @Override
    public int hudHeight() {
        // PAD + number + "hits" + rank + bar + damage% + free line + PAD — fixed geometry whatever is
        // showing, so the block never jumps around (summary/spent reuse the same space)
        return PAD + numberRegionH() + LINE_H + rankRegionH()
                + BAR_H + 2     // bar + gap
                + LINE_H        // damage% line
                + LINE_H        // free line
                + PAD;
    }

    /** Height reserved for the number line. */
    private static int numberRegionH() {
        return Math.round(LINE_H * NUMBER_SCALE);
    }

    /** Height reserved for the rank word line. */
    private static int rankRegionH() {
        return Math.round(LINE_H * RANK_SCALE);
    }

    /** Right-aligned: the box's right edge is the alignment reference. */
    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // x starts 40 px right of centre. The box is centred vertically 28 px above centre.
        return new HudPlacement.Box(screenW / 2 + OFFSET_X, screenH / 2 + OFFSET_Y - h / 2, w, h);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui || !hudVisible()
                || !hudRelevant()) return;
        // The mode chosen here picks which draw runs below.
        BrawlerComboAnimator anim = BrawlerComboAnimator.frame(); // owns the clock AND the lifecycle
        if (anim.mode() == BrawlerComboAnimator.Mode.HIDDEN) return;
        HudPlacement.Box box = layout(g.guiWidth(), g.guiHeight());
        switch (anim.mode()) {
            case LIVE ->
                    drawLive(g, mc.font, box, BrawlerComboState.count(), BrawlerComboState.tier(),
                            BrawlerComboState.windowFraction(), BrawlerComboState.paused(), anim);
            case DROP_FADE -> drawDropFade(g, mc.font, box, BrawlerComboState.endedCombo(), anim);
            case SUMMARY -> drawSummary(g, mc.font, box, BrawlerComboState.endedCombo(), anim);
            case SPENT -> drawSpent(g, mc.font, box, BrawlerComboState.spentCount(), anim);
            default -> { }
        }
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // The preview shows at least 12 hits, a 0.7 window and the rested pose, so rank and bonus
        // rows appear.
        int count = Math.max(PREVIEW_COUNT, BrawlerComboState.count());
        drawLive(g, Minecraft.getInstance().font, box, count, BrawlerTuning.tier(count), 0.7f, false,
                BrawlerComboAnimator.REST);
    }

    /** The live combo: number, "hits", tier rank, bar, damage bonus, free — each right-aligned on the
     * box's right edge. The number draws centred in {@link #numberRegionH}, the rank word in
     * {@link #rankRegionH}. The number wears the tier colour; free blinks. */
    private static void drawLive(
            GuiGraphics g, Font font, HudPlacement.Box box, int count, int tier, float windowFraction,
            boolean paused, BrawlerComboAnimator anim) {
        final int color = tierColor(tier);
        // Every row is right-aligned to this x.
        final int right = box.right() - PAD;
        float bx = anim.blockX();
        float by = anim.blockY();
        int y = box.y() + PAD;
        // The number pops on each hit; see BrawlerComboAnimator.
        String num = Integer.toString(count);
        // A flash under 0.01 counts as none, leaving the plain tier colour.
        int numColor = anim.flash() > 0.01f
                ? GuiPanels.lighten(color, anim.flash())
                : color;
        // outlined; the top tier's outline cycles hue
        HudText.outlined(g, font, num,
                right + bx + anim.numberDx(),
                y + numberRegionH() / 2.0f + by + anim.numberDy(),
                NUMBER_SCALE * anim.numberScale(),
                -font.width(num),
                -4,
                numColor,
                anim.outline());
        // Rows advance by the reserved region, not the popped size, so the rows below never move.
        y += numberRegionH();
        String hits = text("awakened.brawler.hud.hits");
        HudText.scaled(g, font, hits,
                right + bx,
                y + by,
                1.0f,
                -font.width(hits),
                0,
                GuiPanels.withAlpha(color, 178),
                true);
        y += LINE_H;
        // Tiers 0 and 1 have no rank word. widestRank also starts at tier 2.
        if (tier >= 2) {
            // The rank word flashes and swells on tier-up.
            String rank = text("awakened.brawler.tier." + BrawlerTuning.TIER_KEY[tier]);
            int rankColor = anim.rankFlash() > 0.01f
                    ? GuiPanels.lighten(color, anim.rankFlash())
                    : color;
            HudText.scaled(g, font, rank,
                    right + bx,
                    y + rankRegionH() / 2.0f + by,
                    RANK_SCALE * anim.rankScale(),
                    -font.width(rank),
                    -4,
                    rankColor,
                    true);
        }
        // The rank row is reserved even when no word is drawn, so the bar stays in place.
        y += rankRegionH();
        // Window bar, right-aligned; it blinks white when the window is nearly out.
        drawBar(g, font, right + Math.round(bx), y + Math.round(by), windowFraction, paused,
                anim.barWhite() ? 0xFFFFFFFF : color, color);
        y += BAR_H + 2;
        // damage bonus, right-aligned; only shown when above zero
        int pct = Math.round(BrawlerTuning.damageBonus(count) * 100.0f);
        // For example, a bonus of 0.125 rounds to 13%. A bonus that rounds to 0 hides the row.
        if (pct > 0) {
            String dmg = text("awakened.brawler.hud.dmg", pct);
            HudText.scaled(g, font, dmg, right + bx, y + by, 1.0f, -font.width(dmg), 0,
                    GuiPanels.withAlpha(WHITE, 153), true);
        }
        y += LINE_H;
        // Free: its own row. Gated on "not the resting preview" so it never shows in a hud-edit render.
        long now = Util.getMillis();
        // REST is checked by reference, so only the shared preview instance hides the free row.
        if (anim != BrawlerComboAnimator.REST && BrawlerComboState.freeShowing(now) && Power.hudBlinkOn()) {
            String free = text("awakened.brawler.hud.free");
            HudText.scaled(g, font, free, right + bx, y + by, 1.0f, -font.width(free), 0, 0xFFFFC533, true);
        }
    }

    /** The window bar, with a pause glyph to its left while the window is paused. */
    private static void drawBar(GuiGraphics g, Font font, int right, int y, float windowFraction,
            boolean paused, int fillColor, int glyphColor) {
        // The fill is anchored at the right edge and drains toward it. A fraction of 0.5 fills the
        // rightmost 22 px.
        int barX0 = right - BAR_W;
        g.fill(barX0, y, right, y + BAR_H, BAR_TRACK);
        // The fraction is clamped to the range 0 to 1 before scaling.
        int filled = Math.round(BAR_W * Math.max(0.0f, Math.min(1.0f, windowFraction)));
        if (filled > 0) {
            g.fill(right - filled, y, right, y + BAR_H, fillColor);
        }
        if (paused) {
            // The pause glyph sits 2 px left of the bar, raised 3 px to line up with the 2 px bar.
            g.drawString(font, "II", barX0 - font.width("II") - 2, y - 3,
                    GuiPanels.withAlpha(glyphColor, 230), true);
        }
    }

    /** A short ended combo: the dim number and "hits" fading out. */
    private static void drawDropFade(GuiGraphics g, Font font, HudPlacement.Box box, int ended,
            BrawlerComboAnimator anim) {
        int a = alphaByte(anim.alpha());
        if (a <= 0) return;
        int right = box.right() - PAD;
        int y = box.y() + PAD;
        String num = Integer.toString(ended);
        // grey fill, dark outline, both fading together
        HudText.outlined(g, font, num, right, y + numberRegionH() / 2.0f, NUMBER_SCALE,
                -font.width(num), -4,
                GuiPanels.withAlpha(BrawlerTuning.GREY, a), GuiPanels.withAlpha(0x101010, a));
        y += numberRegionH();
        String hits = text("awakened.brawler.hud.hits");
        // The "hits" label gets 70% of the number's alpha. For example, 200 becomes 140.
        g.drawString(font, hits, right - font.width(hits), y, GuiPanels.withAlpha(BrawlerTuning.GREY, a * 7 / 10), true);
    }

    /** A long ended combo: the summary line, with a new-best caption above it. */
    private static void drawSummary(GuiGraphics g, Font font, HudPlacement.Box box, int ended,
            BrawlerComboAnimator anim) {
        int a = alphaByte(anim.alpha());
        if (a <= 0) return;
        int right = box.right() - PAD;
        int y = box.y() + PAD;
        // anchored to the bottom of the number region
        int summaryH = Math.round(LINE_H * BrawlerTuning.SUMMARY_SCALE);
        int summaryTop = y + numberRegionH() - summaryH;
        if (anim.newBest()) {
            String best = text("awakened.brawler.hud.new_best");
            g.drawString(font, best, right - font.width(best), summaryTop - LINE_H,
                    GuiPanels.withAlpha(BrawlerTuning.GOLD, a), true);
        }
        String summary = text("awakened.brawler.hud.summary", ended);
        HudText.outlined(g, font, summary, right, summaryTop + summaryH / 2.0f, BrawlerTuning.SUMMARY_SCALE, -font.width(summary),
                -4, GuiPanels.withAlpha(BrawlerTuning.GREY, a), GuiPanels.withAlpha(0x101010, a));
    }

    /** Spent: the last count blows up and fades, with the spent label below. */
    private static void drawSpent(GuiGraphics g, Font font, HudPlacement.Box box, int spent,
            BrawlerComboAnimator anim) {
        int right = box.right() - PAD;
        int y = box.y() + PAD;
        int a = alphaByte(anim.blowAlpha());
        if (a > 0 && spent > 0) {
            String num = Integer.toString(spent);
            // outlined like the live number, in gold
            HudText.outlined(g, font, num, right, y + numberRegionH() / 2.0f,
                    NUMBER_SCALE * anim.blowScale(),
                    -font.width(num), -4,
                    GuiPanels.withAlpha(BrawlerTuning.GOLD, a), GuiPanels.withAlpha(0x101010, a));
        }
        // The spent label sits in the rank row.
        y += numberRegionH() + LINE_H; // past the number and hits row
        if (anim.spentLabel()) {
            // same gold as the free indicator
            String label = text("awakened.brawler.hud.spent");
            HudText.scaled(g, font, label, right, y + rankRegionH() / 2.0f, RANK_SCALE,
                    -font.width(label), -4, 0xFFFFC533, true);
        }
    }

    /** The opaque colour of a tier, clamped to the colour table. */
    private static int tierColor(int tier) {
        // Out-of-range tiers use the nearest table entry, so a tier past the table takes the last
        // colour.
        int i = Math.max(0, Math.min(tier, BrawlerTuning.TIER_COLOR.length - 1));
        return 0xFF000000 | BrawlerTuning.TIER_COLOR[i];
    }

    private static int alphaByte(float alpha) {
        int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
        // Alphas under 8, about 3% opacity, count as invisible, so callers skip drawing.
        return a < 8 ? 0 : a;
    }

    private static String text(String key, Object... args) {
        // Resolved in the current language on every call, with the arguments filled in.
        return Component.translatable(key, args).getString();
    }

    /** The widest of the "hits" label and the rank words, for sizing the box. */
    private static int widestRank(Font font) {
        int widest = font.width(text("awakened.brawler.hud.hits"));
        // Starts at tier 2 to match drawLive, which draws a rank word only from tier 2.
        for (int t = 2; t < BrawlerTuning.TIER_KEY.length; t++) {
            widest = Math.max(widest, font.width(text("awakened.brawler.tier." + BrawlerTuning.TIER_KEY[t])));
        }
        return widest;
    }
}
