package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.GuiPanels;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestRegistry;
import com.fensaro.awakened.core.quest.TrialConfig;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The <b>Quest Tracker HUD element</b> — a compact widget for the player's
 * {@linkplain ClientPowerState#pinnedQuest pinned} quest: a dark backdrop with a 1px accent rail,
 * the tier chip, the title (clipped via {@link GuiPanels#clip}), and a slim progress bar with the
 * right-aligned count. Progress bumps flash the backdrop and tint the count in the theme accent,
 * timed with {@link Util#getMillis()}. When nothing is pinned, the editor preview shows a short
 * hint line instead.
 */
public final class QuestHud implements GuiLayer, FreeHud {
    // ---- Geometry ----
    private static final int PAD_X = 4, PAD_Y = 4;
    /**
     * Spacing between the two text lines; hudHeight is 4·2 + 9·2 + 2 = 28.
     */
    private static final int LINE_GAP = 2;
    private static final int LINE_H = 9;
    private static final int CHIP_W = 15, CHIP_H = 11;
    private static final int BAR_H = 4;
    private static final int MIN_CONTENT_W = 104, MAX_CONTENT_W = 148;
    private static final int PREVIEW_CONTENT_W = 124;

    // ---- Colours. The backdrop is a near-black wash; the theme supplies the left rail + bar fill ----
    private static final int BACKDROP = 0x66080A0C, SHADOW = 0x30000000;
    /**
     * Colours are ARGB; GOOD marks completed quests.
     */
    private static final int TEXT = 0xFFFFFFFF, DIM = 0xFFA8A8B0, GOOD = 0xFF7CFF7C;
    /** Flash duration after newly observed progress. */
    private static final long FLASH_MS = 320L;

    // Progress-bump flash tracker — render-thread-only (HUD layers draw there), so plain fields.
    private static String lastId = "";
    private static int lastProgress;
    /**
     * Long.MIN_VALUE means no flash. It is checked explicitly because subtracting it from the
     * clock overflows.
     */
    private static long flashStart = Long.MIN_VALUE;

    /** The shared instance. */
    public static final QuestHud TRACKER = new QuestHud();

    private QuestHud() {}

    @Override public String hudId() { return "quest_tracker"; }

    @Override public boolean hudRelevant() { return TrialConfig.enabled(); }

    @Override public HudSettings hudSettings() { return ClientConfig.HUD_QUEST_TRACKER; }

    /**
     * The screen size is ignored; the default box is always pinned 2 px from the top-left.
     */
    @Override public HudPlacement.Box defaultBox(int w, int h, int ew, int eh) {
        // top-left corner
        return new HudPlacement.Box(2, 2, ew, eh);
    }

    /**
     * Width follows the pinned title, so the box resizes when the pin changes.
     */
    @Override public int hudWidth() { return boxWidth(Minecraft.getInstance().font, pinned()); }

    @Override public int hudHeight() { return PAD_Y * 2 + LINE_H * 2 + LINE_GAP; }

    /** The pinned quest if its id resolves in the registry, else null. */
    @Nullable public static Quest pinned() {
        String id = ClientPowerState.get().pinnedQuest();
        return (id == null || id.isEmpty()) ? null : QuestRegistry.byId(id);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        ClientPowerState state = ClientPowerState.get();
        // No power chosen ⇒ nothing draws.
        if (mc.player == null || mc.options.hideGui || !state.awakened()) return;
        if (!hudVisible() || !hudRelevant()) return;
        Quest quest = pinned();
        if (quest == null) return; // nothing pinned: nothing drawn in-game
        // Only the live render feeds trackProgress, so the editor preview never flashes or
        // disturbs the tracked progress.
        drawInto(g, layout(g.guiWidth(), g.guiHeight()), trackProgress(quest.id(), progressOf(quest, state)));
    }

    @Override public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // The preview draws the real pinned quest unflashed when there is one.
        if (drawInto(g, box, 0f)) return;
        // No quest pinned: backdrop + up to two lines of hint text.
        int accent = themeColor(null);
        backdrop(g, box, accent, 0f);
        Font font = Minecraft.getInstance().font;
        java.util.List<FormattedCharSequence> lines = font.split(
            Component.translatable("awakened.hud.quest_tracker_empty"), box.width() - PAD_X * 2);
        // Capped at two lines to fit the fixed two-line height.
        for (int i = 0; i < lines.size() && i < 2; i++)
            g.drawString(font, lines.get(i), box.x() + PAD_X, box.y() + PAD_Y + i * (LINE_H + LINE_GAP), DIM);
    }

    /** Draw the pinned quest into {@code box}. @return false when nothing is pinned. */
    private static boolean drawInto(GuiGraphics g, HudPlacement.Box box, float flash) {
        Quest quest = pinned();
        if (quest == null) return false;
        ClientPowerState state = ClientPowerState.get();
        draw(g, Minecraft.getInstance().font, quest, box, progressOf(quest, state),
            state.quest(quest.id()).complete(), themeColor(quest), flash);
        return true;
    }

    /**
     * The themed accent for the rail/bar. Prefers the chosen
     * {@linkplain PowerRegistry#get(String) power}'s colour, falls back to the quest tier's colour,
     * and finally to a fixed default.
     */
    private static int themeColor(@Nullable Quest quest) {
        com.fensaro.awakened.core.power.Power power =
            PowerRegistry.get(ClientPowerState.get().powerId());
        if (power != null) return power.themeColor();
        // Without a power the tier colour is used; without a quest, the fixed accent.
        return quest != null ? quest.tier().color() : 0xFF38C6FF;
    }

    /** Progress to show: the full requirement when complete, else the progress capped at it. */
    private static int progressOf(Quest quest, ClientPowerState state) {
        ClientPowerState.QuestView view = state.quest(quest.id());
        // Completion forces a full bar even if the reported progress is lower.
        return view.complete() ? quest.required() : Math.min(quest.required(), view.progress());
    }

    // ---- Progress-bump flash ----

    /**
     * Track the quest identity/progress and return the flash envelope (1 → 0 over
     * {@link #FLASH_MS}). Call once per frame while a quest is showing.
     */
    private static float trackProgress(String id, int progress) {
        // Switching quests rebases silently, so pinning a quest that already has progress does not
        // flash.
        if (!id.equals(lastId)) {
            lastId = id;
            lastProgress = progress;
            flashStart = Long.MIN_VALUE;
        } else if (progress > lastProgress) {
            lastProgress = progress;
            // Only an increase on the same quest starts a flash.
            flashStart = Util.getMillis();
        } else if (progress < lastProgress) {
            // Progress went down — rebase without a flash.
            lastProgress = progress;
        }
        long elapsed = Util.getMillis() - flashStart;
        // elapsed < 0 covers the clock stepping backwards.
        if (flashStart == Long.MIN_VALUE || elapsed < 0 || elapsed >= FLASH_MS) return 0f;
        float t = 1f - (float) elapsed / FLASH_MS;
        // Quadratic ease-out: at 160 ms t = 0.5, giving 0.25.
        return t * t;
    }

    // ---- Rendering ----

    /** Shadow outline, a dark wash whose alpha rises with the flash, and a 1px left rail in the
     *  accent (lightened by the flash). */
    private static void backdrop(GuiGraphics g, HudPlacement.Box box, int accent, float flash) {
        // The rail lightens by up to 45% at full flash.
        int rail = GuiPanels.lighten(accent, 0.45f * flash);
        int x = box.x(), y = box.y(), right = box.right(), bottom = box.bottom();

        g.fill(x - 1, y - 1, right + 1, bottom + 1, SHADOW);
        // Backdrop alpha runs from 102 at rest to 166 at full flash; the rail alpha runs from 136
        // to 232.
        g.fill(x, y, right, bottom, GuiPanels.withAlpha(BACKDROP, 102 + Math.round(64 * flash)));
        g.fill(x, y, x + 1, bottom, GuiPanels.withAlpha(rail, 136 + Math.round(96 * flash)));
    }

    private static void draw(GuiGraphics g, Font font, Quest quest, HudPlacement.Box box, int progress, boolean done, int theme, float flash) {
        int x = box.x(), y = box.y();
        int contentX = x + PAD_X, contentW = box.width() - PAD_X * 2;
        // A completed quest turns both the rail and the bar green instead of the theme colour.
        int barColor = done ? GOOD : theme;
        int progressAccent = GuiPanels.lighten(barColor, 0.45f * flash);
        backdrop(g, box, barColor, flash);

        // Line 1: tier chip + title.
        int line1Y = y + PAD_Y;
        // Drawn 2 px above the text row to centre the 11 px chip on the 9 px line.
        GuiPanels.chip(g, font, contentX, line1Y - 2, CHIP_W, CHIP_H, quest.tier().glyph(), quest.tier().color(), true);
        int titleX = contentX + CHIP_W + PAD_X;
        // The title always gets at least 10 px, even in a very narrow box.
        int titleW = Math.max(10, contentX + contentW - titleX);
        g.drawString(font, GuiPanels.clip(font, quest.title().getString(), titleW), titleX, line1Y,
            done ? GOOD : TEXT);

        // Line 2: progress bar with the right-aligned count after it.
        int line2Y = line1Y + LINE_H + LINE_GAP;
        String count = done
            ? Component.translatable("awakened.screen.quest_done").getString()
            : GuiPanels.questCount(progress, quest.required());
        // The bar stops one pad plus one pixel short of the count.
        int statusX = contentX + contentW - font.width(count) - PAD_X - 1;
        int barX = contentX + 1, barY = line2Y + 2;
        // The bar never shrinks below 8 px.
        int barW = Math.max(8, statusX - barX);
        float frac = done ? 1f
            : quest.required() <= 0 ? 0f : (float) progress / quest.required();
        GuiPanels.glossyBar(g, barX, barY, barW, BAR_H, frac, progressAccent);
        GuiPanels.rightString(g, font, count, contentX + contentW, line2Y,
            done ? GOOD : flash > 0f ? GuiPanels.lighten(theme, 0.5f * flash) : DIM);
    }

    /** Content-fit total width for the pinned title: 19 px left of the title (chip 15 + pad 4). */
    private static int boxWidth(Font font, @Nullable Quest quest) {
        if (quest == null) return PREVIEW_CONTENT_W + PAD_X * 2;
        // 19 = CHIP_W + PAD_X. A 50 px title needs 69, clamped to 104, total 112; a 200 px title
        // clamps to 148, total 156.
        int needed = 19 + font.width(quest.title().getString());
        return Math.max(MIN_CONTENT_W, Math.min(MAX_CONTENT_W, needed)) + PAD_X * 2;
    }
}
