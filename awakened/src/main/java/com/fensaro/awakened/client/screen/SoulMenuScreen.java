package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.MinionView;
import com.fensaro.awakened.client.SoulIcons;
import com.fensaro.awakened.content.summoning.SoulData;
import com.fensaro.awakened.content.summoning.SummonAttachments;
import com.fensaro.awakened.content.summoning.SummonSouls;
import com.fensaro.awakened.core.net.SoulMenuPayload;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Soul Wielder grimoire. A theme-aware panel showing the banked souls as cards in a
 * scrolling three-column grid, the soul capacity bar, a stats sidebar with the bank lock
 * and the blacklist doorway, and an optional help legend docked below.
 *
 * <p>A soul's wave weight is stepped per type with −/+ (or right-click), the soul is dropped
 * with the trash icon (which asks for confirmation), and the ban icon toggles its blacklist
 * entry. Colours track the path ({@code ClientPowerState}): one theme when awakened, another
 * otherwise.
 */
public final class SoulMenuScreen extends AwakenedScreen {

    // ── geometry ──
    private static final int PANEL_W = 410;
    private static final int PAD = 12;
    private static final int LINE = 10;
    private static final int SCREEN_MARGIN = 16;     // keep the panel clear of the edges
    private static final int COLS = 3;
    /** Width of each soul cell. */
    private static final int CELL_W = 64;
    /** Height of each soul cell: icon, name, then the stepper row. */
    private static final int CELL_H = 58;
    private static final int CELL_GAP = 6;
    /**
     * 64 * 3 + 6 * 2 = 204 px.
     */
    private static final int GRID_W = CELL_W * COLS + CELL_GAP * (COLS - 1);
    /** One grid row: a cell plus the gap below it. */
    private static final int ROW_H = CELL_H + CELL_GAP;
    /**
     * With two rows, BODY_H is max(133, 128) = 133. The sidebar therefore sets the body height,
     * and BODY_H / ROW_H still gives two visible rows.
     */
    private static final int MIN_GRID_ROWS = 2;
    private static final int BTN_H = 13;
    private static final int BTN_W = 18;
    /** The right-click wave-weight step: large enough to mean "all". */
    private static final int BULK = 9999;
    /** The gap between the banked-soul grid and the sidebar. */
    private static final int GRID_GAP = 14;
    // The sidebar that fills the right column beside the grid: four stat rows, then the lock
    // switch and the blacklist doorway.
    private static final int SIDEBAR_W = 168;
    private static final int STAT_ROW_H = 19;
    private static final int STAT_ROW_GAP = 3;
    /** Inner top padding of the faint stats block. */
    private static final int STATS_PAD = 4;
    /**
     * The 4 and 3 are the stat row count and the gaps between rows; they must follow the four
     * statRow calls in drawSidebar.
     */
    private static final int STATS_BLOCK_H = STATS_PAD * 2 + STAT_ROW_H * 4 + STAT_ROW_GAP * 3;  // = 93
    private static final int BTN_ROW_H = 15;     // per button
    private static final int SIDEBAR_GAP = 6;    // between the stats block and the buttons
    /** The body is tall enough for both the sidebar and at least two grid rows. */
    private static final int BODY_H = Math.max(STATS_BLOCK_H + SIDEBAR_GAP + BTN_ROW_H * 2 + 4,
            ROW_H * MIN_GRID_ROWS);
    private static final int TITLE_SCALE_PCT = 150;
    private static final int TITLE_H = 13;
    private static final int SUBTITLE_H = 10;
    /** The soul capacity bar with its label. */
    private static final int BAR_H = 5;
    /**
     * HEADER_H must match the steps drawHeader adds to hy: 12 + 13 + 2 + 10 + 4 + 5 + 3 + 10 + 8 =
     * 67. The grid starts at drawHeader's hy but the legend at y + HEADER_H, so a mismatch shifts
     * one against the other.
     */
    private static final int BAR_LABEL_H = 10;
    /** Height of the fixed header block (title, subtitle, capacity bar and its label). */
    private static final int HEADER_H = PAD + TITLE_H + 2 + SUBTITLE_H + 4 + BAR_H + 3 + BAR_LABEL_H + 8;
    // The docked help legend: a rule, the title line, then five rows.
    private static final int LEGEND_LINES = 5;
    /**
     * LEGEND_H = 6 + 4 + 10 + 50 + 7 = 77, which assumes each row is one line tall. An explanation
     * that wraps past ctrlW pushes later rows down, and whatever overruns is clipped by
     * drawLegend's scissor.
     */
    private static final int LEGEND_H =
            6 + 4 + LINE                   // top gap + rule gap + title
            + LEGEND_LINES * LINE          // the five rows, a line apiece
            + 7;                           // the gap before the panel's bottom edge

    // ── panel colours ──
    private static final int BG = 0xE6121216;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFFA8A8B0;
    private static final int DIM_WEAK = 0xFF6E6E78;
    private static final int GOOD = 0xFF7CDB7C;
    private static final int WARN = 0xFFE0A030;
    private static final int RED = 0xFFFF6B6B;
    private static final int RED_IDLE = 0xFF8A4A4A;
    private static final int LOCK_BORDER = 0xFFB03838;
    private static final int LOCK_BG = 0x552A0A0A;
    /** A trophy soul's accent (gold). */
    private static final int GOLD = 0xFFFFC95C;
    /** Cell backing tint and a plain cell's border colour. */
    private static final int CELL_BG = 0x99000000;
    private static final int CELL_BORDER = 0xFF202028;
    private static final int BTN_BG = 0xCC1A1A22;
    private static final int STATS_BG = 0x66000000;
    /** A dormant soul's accent. */
    private static final int DORMANT = 0xFF9A6B5C;

    /** A rendered cell's hit-box geometry: the select area, the −/+ stepper row, the discard and
     *  ban corner icons, and the Yes/No buttons of the discard prompt. */
    private record Cell(int x0, int y0, int x1, int selectY1, String type,
                        int minusX0, int minusX1, int plusX0, int plusX1, int btnY0, int btnY1,
                        int trashX0, int trashX1, int trashY0, int trashY1,
                        int banX0, int banX1, int banY0, int banY1,
                        int confirmX0, int confirmX1, int cancelX0, int cancelX1, int promptY0, int promptY1) {}

    private final List<Cell> cells = new ArrayList<>();
    /** The topmost visible soul-grid row (0 = the first row; scrolls by whole rows). */
    private int scrollRow;
    /** Whether the banked-soul grid overflows its rows: gates the scrollbar + wheel. */
    private boolean canScroll;
    /** The greatest scroll row ({@code totalRows - visibleRows}). */
    private int maxScrollRow;
    // The grid's scrollbar (drawn only when it scrolls): geometry plus the live drag state.
    private int barX0, barX1, barTrackY0, barTrackY1, barThumbY0, barThumbY1;
    /** Whether the scrollbar thumb is being dragged (continues even off the track). */
    private boolean draggingBar;
    /** Where on the thumb it was grabbed (so it drags naturally, not jumping to centre). */
    private double dragOffset;
    /** The soul awaiting discard confirmation (null = idle). Set by the trash button. */
    private String pendingDiscard;
    /** The count the trash should discard on confirm (0 = all); captured at click. */
    private int pendingAmount;
    // Hit-boxes of the sidebar buttons, set while drawing each frame.
    private int lockX0, lockY0, lockX1, lockY1;
    private int blacklistBtnX0, blacklistBtnY0, blacklistBtnX1, blacklistBtnY1;
    /** The help button (top-right, level with the title). When the legend fits it folds the
     *  docked legend in/out; without room it opens the controls screen. */
    private int helpX0, helpY0, helpX1, helpY1;
    /** The legend's hide button, pinned to the right of its title. */
    private int legendHideX0, legendHideY0, legendHideX1, legendHideY1;
    /** Whether the legend is expanded. A preference that outlives the screen (static) and
     *  starts open. */
    private static boolean legendExpanded = true;
    /** Whether the legend is actually drawn this frame (expanded AND there was room for it). */
    private boolean legendShown;
    /** Whether the legend fits below the panel at all this frame (else the button opens controls). */
    private boolean legendFitsBelow;
    /** How many times the grimoire has been opened (static, so it counts across screens). */
    public static int openCount;
    public static final int NUDGE_OPENS = 5;
    /** The deferred tooltip painted last (so nothing draws over it). */
    private Component pendingTooltip;
    private int pendingTooltipX, pendingTooltipY;

    public SoulMenuScreen() {
        super(Component.translatable("awakened.souls.title"));
        // Counts every construction of the screen, across all instances.
        openCount++;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        // Everything below reads the player's soul data, so nothing more is drawn without a
        // player.
        if (minecraft == null || minecraft.player == null) return;

        // Path-tinted chrome: one theme when awakened, another otherwise.
        int theme = ClientPowerState.get().awakened() ? 0xFF38E1C8 : 0xFF38C6FF;
        SoulData souls = minecraft.player.getData(SummonAttachments.SOULS);
        Map<String, Integer> banked = souls.souls();

        // Drop a pending discard whose soul is no longer banked.
        if (pendingDiscard != null && !banked.containsKey(pendingDiscard)) pendingDiscard = null;

        int cap = SummonSouls.capForLevel(ClientPowerState.get().masteryLevel());
        // Ceiling division that never drops below one row: 7 souls give (7 + 2) / 3 = 3 rows, and
        // an empty bank still counts as one.
        int totalRows = Math.max(1, (banked.size() + COLS - 1) / COLS);
        // With BODY_H 133 and ROW_H 64 this is 2; the leftover 5 px below the second row stays
        // empty.
        int maxVisibleRows = Math.max(1, BODY_H / ROW_H);
        int visibleRows = Math.min(totalRows, maxVisibleRows);
        // Example: 3 rows with 2 visible gives maxScrollRow 1, so scrollRow can only be 0 or 1.
        maxScrollRow = totalRows - visibleRows;              // > 0 only while the grid overflows
        canScroll = maxScrollRow > 0;
        // Re-clamped every frame because the bank, and with it maxScrollRow, can shrink between
        // frames.
        scrollRow = Mth.clamp(scrollRow, 0, maxScrollRow);   // re-clamp (the bank may shrink)

        // The legend docks below the panel only when it fits; otherwise the ? opens controls.
        int bareH = HEADER_H + BODY_H + PAD;
        // bareH is 67 + 133 + 12 = 212, so the legend only docks when the screen is at least 212 +
        // 77 + 32 = 321 px tall.
        legendFitsBelow = bareH + LEGEND_H + SCREEN_MARGIN * 2 <= this.height;
        int panelH = bareH + (legendExpanded && legendFitsBelow ? LEGEND_H : 0);
        int x = (this.width - PANEL_W) / 2;
        // The top is held at least SCREEN_MARGIN from the edge, even when the panel is taller than
        // the screen.
        int y = Math.max(SCREEN_MARGIN, (this.height - panelH) / 2);
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + panelH + 1, theme);
        g.fill(x, y, x + PANEL_W, y + panelH, BG);
        // The header strip is the theme colour with its alpha replaced by 0x26, giving a faint
        // tint over the background.
        g.fill(x, y, x + PANEL_W, y + (HEADER_H - 4), (theme & 0x00FFFFFF) | 0x26000000);
        g.fill(x, y, x + PANEL_W, y + 1, 0x40000000);
        g.fill(x, y, x + 1, y + panelH, 0x40000000);
        g.fill(x, y + panelH - 1, x + PANEL_W, y + panelH, 0x22FFFFFF);
        g.fill(x + PANEL_W - 1, y, x + PANEL_W, y + panelH, 0x22FFFFFF);

        int hy = drawHeader(g, souls, banked, cap, theme, x, y, mouseX, mouseY);

        int gridX = x + PAD, gridY = hy;
        // The widths add up to the panel: 12 pad + 204 grid + 14 gap + 168 sidebar + 12 pad = 410.
        // Widening any of them means PANEL_W has to grow too.
        int sidebarX = gridX + GRID_W + GRID_GAP;
        // Hit-boxes are rebuilt every frame, so clicks are always tested against the cells drawn
        // in the most recent frame. Cells scrolled out of view have no boxes at all.
        cells.clear();
        if (banked.isEmpty()) {
            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("awakened.souls.empty"), GRID_W);
            int cy0 = gridY + BODY_H / 2 - (lines.size() * LINE) / 2;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, gridX, cy0, DIM);
                cy0 += LINE;
            }
        } else {
            // Only the scrolled window of soul rows is drawn, clipped to the grid area.
            g.enableScissor(gridX - 1, gridY - 1, gridX + GRID_W + 1, gridY + BODY_H + 1);
            int i = 0;
            // i counts every entry, including rows scrolled out, so each soul keeps its grid slot.
            // The slot order is whatever order the map iterates in.
            for (var entry : banked.entrySet()) {
                int row = i / COLS;
                if (row >= scrollRow && row < scrollRow + visibleRows) {
                    int col = i % COLS;
                    int x0 = gridX + col * (CELL_W + CELL_GAP);
                    int y0 = gridY + (row - scrollRow) * ROW_H;
                    cells.add(drawCell(g, souls, entry.getKey(), entry.getValue(), x0, y0, theme, mouseX, mouseY));
                }
                i++;
            }
            g.disableScissor();
            // Drawn after the scissor is released, because the bar sits 4 px right of the grid and
            // would otherwise be clipped away.
            drawScrollbar(g, gridX, gridY, totalRows, visibleRows, theme, mouseX, mouseY);
        }
        drawSidebar(g, souls, sidebarX, gridY, theme, mouseX, mouseY);

        // Stored so handleClick only honours the hide button's hit-box while the legend is
        // actually drawn.
        legendShown = legendExpanded && legendFitsBelow;
        if (legendShown) drawLegend(g, x, y + HEADER_H + BODY_H, y + panelH, theme, mouseX, mouseY);
        // Any tooltip paints last, so nothing draws over it.
        flushTooltip(g);
    }

    /** The title, subtitle, help button and soul capacity bar with its count. Returns the y
     *  where the grid begins; the block's height is constant, so the panel below never moves. */
    private int drawHeader(GuiGraphics g, SoulData souls, Map<String, Integer> banked, int cap, int theme,
                           int x, int y, int mouseX, int mouseY) {
        int cx = x + PAD;    // content is left-aligned, like the sidebar
        int hy = y + PAD;
        // The help button sits at the top-right, level with the title.
        helpX1 = x + PANEL_W - PAD;
        helpX0 = helpX1 - 11;
        helpY0 = hy - 1;
        helpY1 = hy + LINE;
        // The help button's hit-box is set here each frame, and handleClick reads it.
        boolean help = panelButton(g, helpX0, helpY0, helpX1, helpY1, "?", theme, mouseX, mouseY, true);
        // The tooltip says "hide" only when a click would actually fold the legend. When the
        // legend doesn't fit, the click opens the controls screen instead.
        tooltip(g, Component.translatable(legendFitsBelow && legendExpanded
                ? "awakened.souls.legend_hide" : "awakened.souls.legend_show"), mouseX, mouseY, help);
        drawScaledTitle(g, cx, hy, theme);
        hy += TITLE_H + 2;
        g.drawString(font, Component.translatable("awakened.souls.subtitle"), cx, hy, DIM);
        hy += SUBTITLE_H + 4;

        // The capacity bar: banked souls against the level's cap, green → amber → red.
        int barX0 = cx, barX1 = x + PANEL_W - PAD;
        int total = souls.total();
        // A cap of 0 shows an empty bar instead of dividing by zero. The clamp makes an over-cap
        // bank fill the bar exactly.
        float frac = cap > 0 ? Mth.clamp(total / (float) cap, 0, 1) : 0;
        // At or above 90% of the cap the bar is red, at or above 70% amber. For example, 45 of 50
        // is 0.9 and already red.
        int barColor = frac >= 0.9f ? RED : frac >= 0.7f ? WARN : GOOD;
        g.fill(barX0, hy, barX1, hy + BAR_H, 0x33FFFFFF);
        // The bar is 386 px wide (410 minus both pads), so half full gives 193 px.
        int fillW = Math.round((barX1 - barX0) * frac);
        if (fillW > 0) g.fill(barX0, hy, barX0 + fillW, hy + BAR_H, barColor);
        hy += BAR_H + 3;
        // The count sits on its own line below the bar, right-aligned to it.
        String capLabel = Component.translatable("awakened.souls.capacity", total, cap).getString();
        g.drawString(font, capLabel, barX1 - font.width(capLabel), hy, DIM);
        // The returned hy is y + 67, which equals y + HEADER_H.
        hy += BAR_LABEL_H + 8;
        return hy;
    }

    /** The title at 1.5× (pose-scaled about its top-left). */
    private void drawScaledTitle(GuiGraphics g, int x, int y, int color) {
        float scale = 1.5f;
        Component title = Component.translatable("awakened.souls.title");
        // Translating before scaling makes the scale pivot on (x, y), so the title grows right and
        // down from its top-left. The pop restores the pose for everything drawn after.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.drawString(font, title, 0, 0, color);
        g.pose().popMatrix();
    }

    /** The right column: four stat rows (active soul, field, minion power, wave), then the
     *  bank lock switch and the blacklist button. */
    private void drawSidebar(GuiGraphics g, SoulData souls, int sx, int sy, int theme, int mouseX, int mouseY) {
        int sw = SIDEBAR_W;
        g.fill(sx - 4, sy - 2, sx + sw, sy + STATS_BLOCK_H, STATS_BG);
        int cy = sy + STATS_PAD;

        // The minion field: how many live minions the Wielder currently has against the cap.
        int fielded = MinionView.fielded(minecraft);
        int minionCap = SummonSouls.maxMinionsForLevel(ClientPowerState.get().masteryLevel());

        // The active soul, tagged as dormant, empty or trophy where that applies.
        String active = souls.active();
        // An empty active string means no soul is selected, and every flag is false then.
        boolean activeIsTrophy = !active.isEmpty() && SummonSouls.isTrophy(active);
        boolean activeIsDormant = !active.isEmpty() && SummonSouls.isDormant(active);
        // Active soul selected but none of it banked.
        boolean activeZeroOwned = !active.isEmpty() && !activeIsDormant
                && souls.count(active) <= 0;
        Component activeVal;
        int activeColor;
        if (active.isEmpty()) {
            activeVal = Component.translatable("awakened.souls.val_none");
            activeColor = DIM;
        } else if (activeIsDormant) {
            activeVal = SummonSouls.displayName(active).copy().append(" ")
                    .append(Component.translatable("awakened.souls.dormant"));
            activeColor = DORMANT;
        } else if (activeZeroOwned) {
            activeVal = SummonSouls.displayName(active).copy()
                    .append(Component.translatable("awakened.souls.active_zero"));
            activeColor = WARN;
        } else if (activeIsTrophy) {
            activeVal = SummonSouls.displayName(active).copy().append(" ")
                    .append(Component.translatable("awakened.souls.trophy"));
            activeColor = GOLD;
        } else {
            activeVal = SummonSouls.displayName(active);
            activeColor = theme;
        }
        cy = statRow(g, "awakened.souls.lbl_active", "awakened.souls.tip_active",
                activeVal, activeColor, sx, cy, sw, mouseX, mouseY);

        // Field row: amber at the cap.
        boolean fieldFull = fielded >= minionCap;
        cy = statRow(g, "awakened.souls.lbl_field", "awakened.souls.tip_field",
                Component.literal(fielded + " / " + minionCap),
                fieldFull ? WARN : TEXT, sx, cy, sw, mouseX, mouseY);

        // Minion power: the mastery mass bonus plus ability power, as a percentage.
        int minionPowerPct = Math.round((MasteryScaling.massBonus(ClientPowerState.get().masteryLevel())
                + ClientPowerState.get().abilityPower()) * 100);
        Component powerVal = minionPowerPct > 0
                ? Component.translatable("awakened.souls.power_pct", minionPowerPct)
                : Component.translatable("awakened.souls.power_none");
        cy = statRow(g, "awakened.souls.lbl_power", "awakened.souls.tip_power",
                powerVal, minionPowerPct > 0 ? GOOD : DIM, sx, cy, sw, mouseX, mouseY);

        // The wave row (only meaningful once something is weighted into it).
        boolean anyLoadout = souls.loadout().keySet().stream().anyMatch(t -> souls.effectiveLoadout(t) > 0);
        String loadoutText = anyLoadout ? loadoutSummary(souls) : Component.translatable("awakened.souls.loadout_none").getString();
        String loadoutClamped = clamp(loadoutText, sw);
        cy = statRow(g, "awakened.souls.lbl_wave", "awakened.souls.tip_wave",
                Component.literal(loadoutClamped), anyLoadout ? TEXT : DIM, sx, cy, sw, mouseX, mouseY);

        // Bank lock: an on/off switch, red when on, theme-lit when hovered.
        int by = sy + STATS_BLOCK_H + 6;
        boolean locked = souls.bankLocked();
        lockX0 = sx - 2;
        lockY0 = by;
        lockX1 = sx + sw;
        lockY1 = by + BTN_ROW_H;
        // The edges are inclusive, matching the lock test in handleClick.
        boolean hoverLock = mouseX >= lockX0 && mouseX <= lockX1 && mouseY >= lockY0 && mouseY <= lockY1;
        int lockBorder = locked ? LOCK_BORDER : (hoverLock ? theme : CELL_BORDER);
        int lockBg = locked ? LOCK_BG : (hoverLock ? 0xCC2A2A38 : BTN_BG);
        g.fill(lockX0 - 1, lockY0 - 1, lockX1 + 1, lockY1 + 1, lockBorder);
        g.fill(lockX0, lockY0, lockX1, lockY1, lockBg);
        // Draw the switch AFTER the rect fill so it paints on top.
        drawSwitch(g, lockX0 + 3, (lockY0 + lockY1) / 2, locked);
        String lockText = Component.translatable(locked ? "awakened.souls.lock_on" : "awakened.souls.lock_off").getString();
        g.drawString(font, lockText, lockX0 + 24, (lockY0 + lockY1) / 2 - 4,
                locked ? RED : (hoverLock ? TEXT : DIM));
        tooltip(g, Component.translatable("awakened.souls.tip_lock"), mouseX, mouseY, hoverLock);

        by = lockY1 + 4;
        blacklistBtnX0 = sx - 2;
        blacklistBtnY0 = by;
        blacklistBtnX1 = sx + sw;
        blacklistBtnY1 = by + BTN_ROW_H;
        String blacklistText = Component.translatable("awakened.souls.blacklist_btn", souls.blacklist().size()).getString();
        boolean hoverBlacklist = panelButton(g, blacklistBtnX0, blacklistBtnY0, blacklistBtnX1, blacklistBtnY1,
                blacklistText, theme, mouseX, mouseY, true);
        tooltip(g, Component.translatable("awakened.souls.tip_blacklist_btn"), mouseX, mouseY, hoverBlacklist);
    }

    /** Draws one stats-block row — label on the first line, the coloured value on the second,
     *  the whole block as hover target for its tooltip. Returns the next row's y. */
    private int statRow(GuiGraphics g, String labelKey, String tipKey, Component value, int valueColor,
                        int x, int y, int w, int mouseX, int mouseY) {
        g.drawString(font, Component.translatable(labelKey), x, y, DIM);
        String clamped = clamp(value.getString(), w);
        // The value sits one pixel higher than a full line below its label. Each row advances 19 +
        // 3 = 22 px.
        g.drawString(font, clamped, x, y + LINE - 1, valueColor);
        boolean hover = mouseX >= x - 2 && mouseX <= x + w && mouseY >= y && mouseY <= y + STAT_ROW_H;
        tooltip(g, Component.translatable(tipKey), mouseX, mouseY, hover);
        return y + STAT_ROW_H + STAT_ROW_GAP;
    }

    /** Draws a tiny toggle switch: a slot with a knob at the left (off) or right (on).
     *  Switch body 16x6 px, knob 7 px wide; left edge at x0, centred on centerY. */
    private void drawSwitch(GuiGraphics g, int x0, int centerY, boolean on) {
        int swW = 16, swH = 6;
        // The track is 6 px tall; the knob drawn below extends one pixel above and below it.
        int swY0 = centerY - swH / 2;
        int swY1 = swY0 + swH;
        // Track (slot): red when on, charcoal when off.
        g.fill(x0, swY0, x0 + swW, swY1, on ? LOCK_BORDER : 0xFF3A3A44);
        // Knob: slides left (off) or right (on), a pale tint when on.
        int knobW = 7;
        int knobX = on ? x0 + swW - knobW : x0;
        g.fill(knobX, swY0 - 1, knobX + knobW, swY1 + 1, on ? 0xFFFFC7C7 : 0xFFCCCCCC);
    }

    /** The docked help legend below the grid: a thin rule, the title with its hide button,
     *  then five control rows (control name left, wrapped explanation right). Clipped so the
     *  text never leaks past the panel's bottom edge. */
    private void drawLegend(GuiGraphics g, int x, int top, int bottom, int theme, int mouseX, int mouseY) {
        int cx = x + PAD;
        int textW = PANEL_W - PAD * 2;
        g.enableScissor(x, top, x + PANEL_W, bottom);
        int cy = top + 6;
        g.fill(cx, cy, x + PANEL_W - PAD, cy + 1, 0x33FFFFFF);   // the thin top rule
        cy += 4;
        g.drawString(font, Component.translatable("awakened.souls.legend_title"), cx, cy, TEXT);
        // The fold-shut control pinned to the title's right (hit-box kept for clicks).
        String hide = Component.translatable("awakened.souls.legend_hide").getString();
        legendHideX1 = x + PANEL_W - PAD;
        // The hide button is its label width plus 4 px on each side, right-aligned to the content
        // edge.
        legendHideX0 = legendHideX1 - font.width(hide) - 8;
        legendHideY0 = cy - 1;
        legendHideY1 = cy + LINE - 1;
        panelButton(g, legendHideX0, legendHideY0, legendHideX1, legendHideY1, hide, theme, mouseX, mouseY, true);
        cy += LINE;

        // Left column = the control, in white; right column = the explanation, grey.
        int keyW = 96;                          // the control column
        // 386 - 96 = 290 px wrap width for the explanations.
        int ctrlW = textW - keyW;               // the explanation column's wrap width
        cy = drawRow(g, Component.translatable("awakened.souls.k_left"), TEXT, keyW,
                Component.translatable("awakened.souls.d_active"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_scroll"), TEXT, keyW,
                Component.translatable("awakened.souls.d_count"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_right"), TEXT, keyW,
                Component.translatable("awakened.souls.d_all"), DIM, cx, cy, ctrlW);
        cy = drawRow(g, Component.translatable("awakened.souls.k_discard"), TEXT, keyW,
                Component.translatable("awakened.souls.d_discard"), DIM, cx, cy, ctrlW);
        drawRow(g, Component.translatable("awakened.souls.k_ban"), TEXT, keyW,
                Component.translatable("awakened.souls.d_ban"), DIM, cx, cy, ctrlW);
        g.disableScissor();
    }

    /** Draws the grid's scrollbar — a dim track beside the grid with a thumb sized to the
     *  visible share, theme-lit while hovered or dragged — and records the geometry the mouse
     *  hit-tests against. No-op unless the grid overflows. */
    private void drawScrollbar(GuiGraphics g, int gridX, int gridY, int totalRows, int visibleRows,
                               int theme, int mouseX, int mouseY) {
        // Zeroing the track leaves no stale bar geometry once the grid stops overflowing.
        if (!canScroll) { barTrackY0 = barTrackY1 = 0; return; }
        barX0 = gridX + GRID_W + 4;
        barX1 = barX0 + 3;
        barTrackY0 = gridY;
        barTrackY1 = gridY + BODY_H;
        int trackH = barTrackY1 - barTrackY0;
        // The thumb shrinks with the visible share but never below 16 px. Example: 133 * 2 / 3 =
        // 88.
        int thumbH = Math.max(16, trackH * visibleRows / totalRows);
        // canScroll guarantees maxScrollRow > 0 here, so this never divides by zero. With the 88
        // px thumb, row 1 puts its top (133 - 88) * 1 / 1 = 45 px down.
        barThumbY0 = barTrackY0 + (trackH - thumbH) * scrollRow / maxScrollRow;
        barThumbY1 = barThumbY0 + thumbH;
        g.fill(barX0, barTrackY0, barX1, barTrackY1, 0x33FFFFFF);
        boolean hover = draggingBar || (mouseX >= barX0 && mouseX <= barX1
                && mouseY >= barThumbY0 && mouseY <= barThumbY1);
        g.fill(barX0, barThumbY0, barX1, barThumbY1, hover ? theme : 0xFF6A6A72);
    }

    /** Draws one legend row: the control name in {@code leftColor} at the left margin, the
     *  (possibly wrapped) explanation in {@code rightColor} after a {@code leftW} gutter, and
     *  returns the y after the row. */
    private int drawRow(GuiGraphics g, Component left, int leftColor, int leftW,
                        Component right, int rightColor, int x, int y, int rightMaxW) {
        g.drawString(font, left, x, y, leftColor);
        int n = 0;
        for (FormattedCharSequence line : font.split(right, rightMaxW)) {
            g.drawString(font, line, x + leftW, y + n * LINE, rightColor);
            n++;
        }
        // An explanation that splits to nothing still advances one line, so a row never collapses.
        return y + Math.max(1, n) * LINE;
    }

    /** Draws one soul card — the soul's item icon with its count, its name, the discard (top-right)
     *  and ban (top-left) corner icons, and the −/W&lt;n&gt;/+ wave-weight row at the bottom — and
     *  returns its hit-box geometry. Left click above the button row selects that soul. In confirm
     *  mode (the trash was tapped) the card becomes a Yes/No discard prompt. */
    private Cell drawCell(GuiGraphics g, SoulData souls, String type, int count,
                          int x0, int y0, int theme, int mouseX, int mouseY) {
        int btnY0 = y0 + CELL_H - BTN_H;
        int trashX1 = x0 + CELL_W;
        int trashX0 = trashX1 - 11;
        int trashY0 = y0;
        int trashY1 = y0 + LINE;
        int banX0 = x0;   // top-left corner icon
        int banX1 = x0 + 11;
        int banY0 = y0;
        int banY1 = y0 + LINE;
        // The confirm prompt's Yes (left) / No (right) buttons.
        int promptY0 = y0 + 26;
        int promptY1 = y0 + CELL_H - 1;
        int confirmX0 = x0 + 1, confirmX1 = x0 + CELL_W / 2 - 1;
        int cancelX0 = x0 + CELL_W / 2 + 1, cancelX1 = x0 + CELL_W - 1;
        // Pick mode: the bottom row carries −/+ around the wave weight.
        int minusX0 = x0 + 1, minusX1 = minusX0 + BTN_W;
        int plusX1 = x0 + CELL_W - 1, plusX0 = plusX1 - BTN_W;

        // The prompt replaces the card entirely, but the returned Cell still carries every
        // hit-box. While a discard is pending, handleClick only tests the Yes box.
        if (type.equals(pendingDiscard)) { // confirm prompt over the card
            g.fill(x0 - 1, y0 - 1, x0 + CELL_W + 1, y0 + CELL_H + 1, LOCK_BORDER);
            g.fill(x0, y0, x0 + CELL_W, y0 + CELL_H, 0xE6230A0A);
            String q = font.plainSubstrByWidth(Component.translatable("awakened.souls.discard_q").getString(), CELL_W - 4);
            g.drawString(font, q, x0 + (CELL_W - font.width(q)) / 2, y0 + 8, 0xFFFF8A8A);
            // 0 means the whole banked count; any other amount is shown capped at what is banked.
            String cs = "x" + (pendingAmount <= 0 ? count : Math.min(pendingAmount, count));
            g.drawString(font, cs, x0 + (CELL_W - font.width(cs)) / 2, y0 + 17, TEXT);
            glyphButton(g, confirmX0, promptY0, confirmX1, promptY1, Component.translatable("awakened.souls.yes").getString(), RED, mouseX, mouseY);
            glyphButton(g, cancelX0, promptY0, cancelX1, promptY1, Component.translatable("awakened.souls.no").getString(), DIM, mouseX, mouseY);
        } else {
            boolean active = type.equals(souls.active());
            boolean trophy = SummonSouls.isTrophy(type);
            boolean dormant = SummonSouls.isDormant(type);
            boolean blacklisted = souls.isBlacklisted(type);
            // The select hover stops strictly above the button row, matching the select test in
            // handleClick, so hovering the −/+ row never highlights the card.
            boolean hoverSelect = mouseX >= x0 && mouseX <= x0 + CELL_W && mouseY >= y0 && mouseY < btnY0;
            // Border precedence: blacklisted, then active, then hover, then dormant, then trophy,
            // then plain.
            int border = blacklisted ? RED : (active ? theme : (hoverSelect ? 0xFF707078 : (dormant ? DORMANT : (trophy ? GOLD : CELL_BORDER))));
            int bg = blacklisted ? 0x992A0A0A : (active ? 0xCC0E1A1A : (hoverSelect ? 0xAA1A1A22 : CELL_BG));
            g.fill(x0 - 1, y0 - 1, x0 + CELL_W + 1, y0 + CELL_H + 1, border);
            g.fill(x0, y0, x0 + CELL_W, y0 + CELL_H, bg);
            if (hoverSelect && !active) {
                g.fill(x0, y0, x0 + CELL_W, y0 + 1, 0x40FFFFFF);
                g.fill(x0, y0, x0 + 1, y0 + CELL_H, 0x40FFFFFF);
            }
            // The soul's item icon, centred, with the banked count as its stack label.
            int iconX = x0 + CELL_W / 2 - 8;
            int iconY = y0 + 8;
            ItemStack icon = SoulIcons.of(type);
            g.renderItem(icon, iconX, iconY);
            // The banked count is passed as the label text, so it is shown whatever count the icon
            // stack itself holds.
            g.renderItemDecorations(font, icon, iconX, iconY, String.valueOf(count));
            // The name just under the icon, centred — gold for a trophy, the dormant accent for a
            // dormant soul, white for the rest.
            String shortName = font.plainSubstrByWidth(SummonSouls.displayName(type).getString(), CELL_W - 4);
            int nameColor = dormant ? DORMANT : (trophy ? GOLD : TEXT);
            // The 16 px icon plus a 3 px gap.
            int nameY = iconY + 19;
            g.drawString(font, shortName, x0 + (CELL_W - font.width(shortName)) / 2, nameY, nameColor);
            // The two corner glyphs on the top edge: discard top-right, ban top-left. Lit red on
            // hover (the ban also while blacklisted), dim otherwise.
            boolean hoverTrash = mouseX >= trashX0 && mouseX <= trashX1 && mouseY >= trashY0 && mouseY <= trashY1;
            // The icon centre sits 6 px in from the corner, roughly the middle of its 11 px
            // hit-box.
            drawDiscardIcon(g, trashX1 - 6, trashY0 + 6, hoverTrash ? RED : RED_IDLE);
            tooltip(g, Component.translatable("awakened.souls.tip_discard", SummonSouls.displayName(type)), mouseX, mouseY, hoverTrash);
            boolean hoverBan = mouseX >= banX0 && mouseX <= banX1 && mouseY >= banY0 && mouseY <= banY1;
            drawBanIcon(g, banX0 + 6, banY0 + 6, blacklisted ? RED : (hoverBan ? RED : RED_IDLE));
            tooltip(g, Component.translatable(blacklisted ? "awakened.souls.tip_unban" : "awakened.souls.tip_ban", SummonSouls.displayName(type)), mouseX, mouseY, hoverBan);
            // Bottom-row order: [− ] W<n> [ +]. A soul at 0 still shows, dimmed, ready to add.
            int load = souls.effectiveLoadout(type);
            button(g, minusX0, btnY0, minusX1, y0 + CELL_H, "-", load > 0, mouseX, mouseY);
            button(g, plusX0, btnY0, plusX1, y0 + CELL_H, "+", true, mouseX, mouseY);
            String lab = "W" + load;
            g.drawString(font, lab, (minusX1 + plusX0) / 2 - font.width(lab) / 2, btnY0 + 3, load > 0 ? theme : DIM);
        }
        return new Cell(x0, y0, x0 + CELL_W, btnY0, type, minusX0, minusX1, plusX0, plusX1, btnY0, y0 + CELL_H,
                trashX0, trashX1, trashY0, trashY1, banX0, banX1, banY0, banY1,
                confirmX0, confirmX1, cancelX0, cancelX1, promptY0, promptY1);
    }

    /** An 11x11 ban icon: a ring with a diagonal slash. */
    private void drawBanIcon(GuiGraphics g, int cx, int cy, int color) {
        int r = 5;                       // ring radius: ~10px wide
        int thick = 1;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                double dist = Math.sqrt(dx * dx + dy * dy);
                // The ring is every pixel whose distance from the centre lies between 4.3 and 5.1.
                // The slash runs along the anti-diagonal inside the ring.
                boolean ring = dist >= r - thick * 0.7 && dist <= r + 0.1;
                boolean slash = (dx + dy == 0) && dist <= r - thick * 0.7;  // the diagonal slash
                if (ring || slash) g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
            }
        }
    }

    /** The discard icon: an × clipped to a radius-5 disc. */
    private void drawDiscardIcon(GuiGraphics g, int cx, int cy, int color) {
        int r = 5;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist > r) continue;
                // Both diagonals through the centre, kept inside the disc by the distance check
                // above.
                if (Math.abs(dx + dy) == 0 || Math.abs(dx - dy) == 0) {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                }
            }
        }
    }

    private void glyphButton(GuiGraphics g, int x0, int y0, int x1, int y1, String label, int color, int mouseX, int mouseY) {
        boolean hover = mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
        g.fill(x0, y0, x1, y1, hover ? 0xCC2A2A38 : BTN_BG);
        g.drawString(font, label, (x0 + x1) / 2 - font.width(label) / 2, (y0 + y1) / 2 - 4, hover ? TEXT : color);
    }

    private void button(GuiGraphics g, int x0, int y0, int x1, int y1, String label, boolean enabled, int mouseX, int mouseY) {
        boolean hover = enabled && mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
        g.fill(x0, y0, x1, y1, hover ? 0xCC2A2A38 : BTN_BG);
        g.drawString(font, label, (x0 + x1) / 2 - font.width(label) / 2, y0 + 3,
                !enabled ? DIM_WEAK : (hover ? TEXT : DIM));
    }

    /** Panel button: a bordered dark box, theme-lit on hover. The label is vertically centred;
     *  horizontally it is centred or left-aligned at {@code x0 + 3}. Returns whether the cursor
     *  is on it, so the caller can attach a {@link #tooltip}. */
    private boolean panelButton(GuiGraphics g, int x0, int y0, int x1, int y1, String label, int theme, int mouseX, int mouseY, boolean centered) {
        boolean hover = mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, hover ? theme : CELL_BORDER);
        g.fill(x0, y0, x1, y1, hover ? 0xCC2A2A38 : BTN_BG);
        int tx = centered
                ? x0 + Math.round(((x1 - x0) - font.width(label)) / 2f)
                : x0 + 3;
        int ty = y0 + Math.round(((y1 - y0) - font.lineHeight) / 2f);
        g.drawString(font, label, tx, ty, hover ? TEXT : DIM);
        return hover;
    }

    /** A hover-gated tooltip. It is only recorded here; painting is deferred to the end of
     *  {@link #render} (see {@link #flushTooltip}) so it paints over everything. */
    private void tooltip(GuiGraphics g, Component text, int mouseX, int mouseY, boolean hovering) {
        // Each hovered control overwrites the previous one, so where boxes overlap only the last
        // recorded tooltip shows.
        if (!hovering) return;
        pendingTooltip = text;
        pendingTooltipX = mouseX;
        pendingTooltipY = mouseY;
    }

    /** Paints the deferred tooltip last so nothing draws over it. */
    private void flushTooltip(GuiGraphics g) {
        if (pendingTooltip == null) return;
        g.setTooltipForNextFrame(font, pendingTooltip, pendingTooltipX, pendingTooltipY);
        // Cleared after being handed on, so it does not repeat on a frame where nothing is
        // hovered.
        pendingTooltip = null;
    }

    /** Truncates a string to fit a pixel width, appending an ellipsis if clipped. */
    private String clamp(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        // Math.max keeps the width from going negative when maxW is narrower than the ellipsis
        // itself.
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("…"))) + "…";
    }

    /**
     * Builds "3× Name, 2× Name" from weights above 0, in the loadout map's order. Falls back to
     * the "none" text when nothing qualifies.
     */
    private String loadoutSummary(SoulData souls) {
        StringBuilder sb = new StringBuilder();
        for (String type : souls.loadout().keySet()) {
            int eff = souls.effectiveLoadout(type);
            if (eff <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(eff).append("× ").append(SummonSouls.displayName(type).getString());
        }
        if (sb.length() == 0) return Component.translatable("awakened.souls.loadout_none").getString();
        return sb.toString();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The event coordinates are truncated to whole pixels to match the int hit-boxes.
        if (handleClick((int) event.x(), (int) event.y(), event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // The drag follows the cursor's y wherever it is, even off the track, until a button is
        // released.
        if (draggingBar) { scrollToThumbTop(event.y() - dragOffset); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, whichever button it is.
        draggingBar = false;
        return super.mouseReleased(event);
    }

    /** The scrollbar's value function: maps the dragged thumb's top to a scroll row (clamped),
     *  linear from the track's top to where the thumb bottoms out. */
    private void scrollToThumbTop(double thumbTopY) {
        // span is how far the thumb top can travel: 133 - 88 = 45 in the example above. A top 23
        // px down gives t ≈ 0.51, which rounds to row 1.
        int span = (barTrackY1 - barTrackY0) - (barThumbY1 - barThumbY0);
        // A thumb as tall as the track leaves nothing to map, and the division below would be by
        // zero.
        if (span <= 0) return;
        double t = (thumbTopY - barTrackY0) / span;
        scrollRow = Mth.clamp((int) Math.round(t * maxScrollRow), 0, maxScrollRow);
    }

    /** Routes a click. While a discard prompt is open, only its Yes confirms and any click closes
     * it; otherwise left-click hits the help, legend, lock, blacklist and scrollbar controls, then
     * the cells. Right-click goes to {@link #handleRightClick}. Returns true when consumed. */
    private boolean handleClick(int mx, int my, int button) {
        // While a discard prompt is open every click is consumed, right-clicks included. Only a
        // left click on the pending soul's Yes box sends the discard; anything else just closes
        // the prompt.
        if (pendingDiscard != null) { // a discard confirm is open: only its Yes/No responds
            if (button == 0) {
                for (Cell c : cells) {
                    if (c.type().equals(pendingDiscard) && mx >= c.confirmX0() && mx <= c.confirmX1()
                            && my >= c.promptY0() && my <= c.promptY1()) {
                        send(2, c.type(), pendingAmount); // discard
                        break;
                    }
                }
            }
            pendingDiscard = null; // any other click (or the No) cancels
            return true;
        }
        // Only button 0 continues past this point.
        if (button != 0) return handleRightClick(mx, my, button);
        // The ? button: legend fits → fold it in/out; otherwise open the controls screen.
        if (mx >= helpX0 && mx <= helpX1 && my >= helpY0 && my <= helpY1) {
            // legendExpanded is static, so the fold state carries over to the next time the screen
            // opens.
            if (legendFitsBelow) legendExpanded = !legendExpanded;
            else minecraft.setScreen(new SoulControlsScreen());
            return true;
        }
        // The legend's hide button folds it shut.
        if (legendShown && mx >= legendHideX0 && mx <= legendHideX1 && my >= legendHideY0 && my <= legendHideY1) {
            legendExpanded = false;
            return true;
        }
        if (mx >= lockX0 && mx <= lockX1 && my >= lockY0 && my <= lockY1) { send(3, "", 0); return true; } // toggle lock
        if (mx >= blacklistBtnX0 && mx <= blacklistBtnX1
                && my >= blacklistBtnY0 && my <= blacklistBtnY1) { minecraft.setScreen(new BlacklistScreen()); return true; }
        // The scrollbar: a thumb grab starts a drag; a plain track click jumps-and-grabs.
        if (canScroll && mx >= barX0 && mx <= barX1 && my >= barTrackY0 && my <= barTrackY1) {
            // Grabbing the thumb keeps the cursor's offset within it. A click on the bare track
            // centres the thumb on the cursor and jumps there before the drag starts.
            if (my >= barThumbY0 && my <= barThumbY1) dragOffset = my - barThumbY0;
            else { dragOffset = (barThumbY1 - barThumbY0) / 2.0; scrollToThumbTop(my - dragOffset); }
            draggingBar = true;
            return true;
        }
        // Shift makes the −/+ step 5 instead of 1.
        int step = shiftDown() ? 5 : 1;
        for (Cell c : cells) {
            // Discard icon: open the confirm prompt for this soul (shift-click discards all of it).
            if (mx >= c.trashX0() && mx <= c.trashX1() && my >= c.trashY0() && my <= c.trashY1()) {
                pendingDiscard = c.type();
                // 0 asks for the whole stack; the prompt then shows the actual banked count.
                pendingAmount = shiftDown() ? 0 : 1;
                return true;
            }
            // Ban icon: toggle the blacklist entry for this soul. Shift is ignored here.
            if (mx >= c.banX0() && mx <= c.banX1() && my >= c.banY0() && my <= c.banY1()) {
                // Reads the current client copy to decide which of the two actions to send.
                SoulData soulData = minecraft.player.getData(SummonAttachments.SOULS);
                boolean blacklisted = soulData.isBlacklisted(c.type());
                send(blacklisted ? 5 : 4, c.type(), 0); // 5 = unblacklist, 4 = blacklist
                return true;
            }
            // The −/+ buttons on the bottom row step the wave weight (shift = 5).
            if (my >= c.btnY0() && my <= c.btnY1()) {
                if (mx >= c.minusX0() && mx <= c.minusX1()) { send(1, c.type(), -step); return true; }
                if (mx >= c.plusX0() && mx <= c.plusX1()) { send(1, c.type(), step); return true; }
            }
            // Anywhere else above the button row selects that soul.
            if (mx >= c.x0() && mx <= c.x1() && my >= c.y0() && my < c.selectY1()) {
                send(0, c.type(), 0); // select
                return true;
            }
        }
        return false;
    }

    /** Routes a right-click anywhere over a card: adds {@link #BULK} wave weight, shift removes it. */
    private boolean handleRightClick(int mx, int my, int button) {
        if (button != 1) return false;
        for (Cell c : cells) {
            // A right-click anywhere on the card, button row included, sends the bulk step; other
            // buttons fall through unconsumed.
            if (mx >= c.x0() && mx <= c.x1() && my >= c.y0() && my <= c.btnY1()) {
                send(1, c.type(), shiftDown() ? -BULK : BULK);
                return true;
            }
        }
        return false;
    }

    /** Scrolls the soul grid one row per notch while {@link #canScroll}; otherwise the wheel
     *  passes to the default handling. */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (sy != 0 && canScroll) {
            // Moves one row per wheel event, whatever the size of the delta. A positive delta
            // (wheel up) moves toward the first row.
            scrollRow = Mth.clamp(scrollRow - (int) Math.signum(sy), 0, maxScrollRow);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Action codes as used in this screen: 0 select, 1 change wave weight by amount, 2 discard
     * amount (0 = all), 3 toggle the bank lock, 4 blacklist, 5 unblacklist.
     */
    private void send(int action, String soulType, int amount) {
        ClientPacketDistributor.sendToServer(new SoulMenuPayload(action, soulType, amount));
    }

    private boolean shiftDown() {
        var window = minecraft.getWindow();
        // Either shift key counts.
        return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
    }
}
