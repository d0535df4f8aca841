package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.screen.GuiPanels;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.core.net.QuestActionPayload;
import com.fensaro.awakened.core.quest.Quest;
import com.fensaro.awakened.core.quest.QuestRegistry;
import com.fensaro.awakened.core.quest.QuestReward;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Back face — <b>Trials</b>: the power's goals, the four rotating trials (reroll + pin), and the
 * focused quest's detail at the foot (description, hint or note, reward). Hovering a quest previews
 * its detail without moving the pin.
 *
 * <p>Each row shows a one-line tease: the description's first sentence, cleaned of its terminating
 * full stop. The detail pane shows the rest of the description, or the whole of it when the row had to
 * cut the tease, so the two never show the same words twice.
 */
public final class TrialsFace implements CardFace {

    private static final int HEAD = 12;          // screen.quests_goals + the pin hint on one row
    private static final int PITCH = 20;         // 18px row + 2px gap
    private static final int TILE = 18;          // every row is the same height, trial or goal — 4px pad top/bottom
    private static final int GAP = 10;            // the breathing room between the two sections
    private static final int NUM = 18;            // the tier glyph column before a row's title
    private static final int LEAD = 9;                                        // one line of text
    private static final Component HINT_PIN = Component.translatableWithFallback(
            "awakened.card.trials.hint_pin", "Click to pin it to your HUD.");
    private static final Component HINT_PIN_SWAP = Component.translatableWithFallback(
            "awakened.card.trials.hint_pin_swap", "Click to pin it to your HUD in place of the current one.");
    private static final Component HINT_UNPIN = Component.translatableWithFallback(
            "awakened.card.trials.hint_unpin", "Click to unpin it from your HUD.");
    private static final Component HINT_REROLL = Component.translatableWithFallback(
            "awakened.card.trials.hint_reroll",
            "Swap it for another trial of this tier or lower. Finishing any quest refills your rerolls.");
    private static final Component HINT_NO_REROLLS = Component.translatableWithFallback(
            "awakened.card.trials.hint_no_rerolls", "No rerolls left. Finishing any quest refills them.");

    /** Every hint the detail pane can show, so its height can reserve room for the tallest. */
    private static final List<Component> HINTS =
            List.of(HINT_PIN, HINT_PIN_SWAP, HINT_UNPIN, HINT_REROLL, HINT_NO_REROLLS);

    /**
     * One row, either section. {@code slot} is the trial's rotation position when {@code >= 0} (trials
     * only — a goal has no number: it isn't in the rotation) and {@link #EMPTY_GOAL} for a goal row.
     * {@code quest} is null for an empty trial slot.
     */
    private record Row(Quest quest, int slot) {
        static final int EMPTY_GOAL = -1;

        boolean trial() {
            return slot >= 0;       // every trial, filled or empty, carries a slot >= 0
        }

        String key() {
            return "quest/" + quest.id();
        }
    }

    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        List<Row> rows = rows(ctx);
        // The floor of one mirrors draw, which keeps a row's space for the no-goals line.
        int goals = Math.max(1, (int) rows.stream().filter(r -> !r.trial()).count());
        // This fallback matches the single quests_none line drawn when there is nothing to focus.
        int reserve = 11;                        // the fallback line: at least one line is always there
        for (Row r : rows) {
            // The reserve is the tallest pane of any quest shown, not just the focused one, so the
            // card keeps one height while hover moves the focus between rows.
            if (r.quest() != null) reserve = Math.max(reserve, detailH(ctx, r.quest(), w));
        }
        // This must match the vertical steps in draw exactly. With 2 goals it is 12+5+12+6×20+10+6
        // = 165 plus the reserve, the same 17+40+5+17+80+6 that draw advances.
        return HEAD + 5 + HEAD + (goals + 4) * PITCH + GAP     // both section heads, the goals and the four trials
                + 6 + reserve;            // then the rule + detail
    }

    /**
     * Which quests' descriptions got cut to their one line in the section draw just done. Drawn before
     * the detail pane, read by it: a quest that was cut to fit shows its own full description one line
     * down, and one that already showed it would only say the same words twice.
     */
    private final Set<String> cut = new HashSet<>();

    @Override
    public void draw(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        // Rows record their cut teases here and the detail pane reads them later in the same draw,
        // so a quest cut in an earlier frame must not leak into this one.
        cut.clear();
        ClientPowerState st = ctx.state;
        List<Row> rows = rows(ctx);

        Quest hovered = null;
        // When more than one row reports hover, the last one in row order wins.
        for (Row r : rows) if (r.quest() != null && gfx.hover(r.key())) hovered = r.quest();
        boolean anyHover = hovered != null;

        // ── Goals: the power's own quests ──────────────────────────────────────────────
        int yy = y;
        gfx.textBold(Component.translatable("awakened.screen.quests_goals"), x, yy, 0xFFEDE8DF);
                // the affordance: nothing else on the back face says its rows can be clicked to pin
        gfx.textRight(Component.translatableWithFallback("awakened.card.trials.pin_tip",
                "Click a row to pin it"), x + w, yy, 0xFFA39E96);
        yy += HEAD + 5;
        int goals = 0;
        // Goals stack in registry order, one pitch apart.
        for (Row r : rows) if (!r.trial()) row(gfx, ctx, r, x, yy + goals++ * PITCH, w, anyHover);
        if (goals == 0) {                        // no goals for this power, so say so in their place
            gfx.text(Component.translatable("awakened.screen.quests_no_goals"), x + TILE, yy, 0xFFA39E96);
            goals = 1;                           // and the gap below still owes the trials the space that line took
        }

        // ── Trials: the four rotating quests, and how many swaps are left ──────────────
        yy += goals * PITCH + GAP - 5;     // close the gap a little before the second header
        gfx.textBold(Component.translatable("awakened.screen.quests_trials"), x, yy, 0xFFEDE8DF);
        gfx.textRight(rerollsLeft(st.questRerolls()), x + w, yy, 0xFFC9C3B8);
        // No per-row pin hint here: the first header already says every row pins on click,
        // and the detail under the rule names WHICH quest each hint is about.
        yy += HEAD + 5;
        // Trials are positioned by slot, not by count, so an empty slot keeps its place and the
        // others stay put.
        for (Row r : rows) if (r.trial()) row(gfx, ctx, r, x, yy + r.slot() * PITCH, w, anyHover);

        // ── Detail: the selected quest's story and reward ──────────────────────────────
        yy += 4 * PITCH;
        gfx.rule(x, yy, w);
        yy += 6;

        Quest focus = hovered != null ? hovered : defaultFocus(st, rows);
        if (focus == null) {
            gfx.text(Component.translatable("awakened.screen.quests_none"), x, yy, 0xFFA39E96);
            return;
        }
        // Only a hovered quest gets a click hint. The default focus shows its note instead.
        detail(gfx, ctx, focus, focus == hovered ? hint(gfx, st, focus) : null, x, yy, w);
    }

    /** The rows the face shows, goals first, then the trial deal in its fixed rotation positions. */
    private static List<Row> rows(CardContext ctx) {
        List<Row> rows = new ArrayList<>();
        for (Quest g : QuestRegistry.goalsFor(ctx.state.powerId()))
            rows.add(new Row(g, Row.EMPTY_GOAL));
        List<String> slate = ctx.state.questSlate();
        for (int s = 0; s < 4; s++) {
            // A slate shorter than four leaves the remaining slots empty. An unknown id also
            // becomes an empty slot when byId returns null.
            String id = s < slate.size() ? slate.get(s) : "";
            rows.add(new Row(id.isEmpty() ? null : QuestRegistry.byId(id), s));
        }
        return rows;
    }

    /**
     * The quest the detail pane opens on when nothing is hovered: the pinned one if it is shown, else
     * the first incomplete row, else whatever leads.
     */
    private static Quest defaultFocus(ClientPowerState st, List<Row> rows) {
        Quest first = null, open = null;
        for (Row r : rows) {
            Quest q = r.quest();
            if (q == null) continue;
            // The pinned quest wins outright, even over an earlier incomplete row.
            if (q.id().equals(st.pinnedQuest())) return q;
            if (first == null) first = q;
            // This keeps the first incomplete quest, which is used when nothing pinned is shown.
            if (open == null && !st.quest(q.id()).complete()) open = q;
        }
        return open != null ? open : first;
    }

    /** One section row: tier glyph, title, task, reward, and a progress bar for count quests. */
    private void row(CardGfx gfx, CardContext ctx, Row r, int x, int ry, int w, boolean anyHover) {
        Quest q = r.quest();
        int tx = x + TILE;
        if (q == null) {                         // an empty trial slot
            // An empty slot registers no hit area, so it can't be hovered, pinned or rerolled.
            gfx.fill(x - 4, ry - 4, w + 8, TILE, 0xFF262320);
            gfx.text(Component.translatable("awakened.screen.quest_slot_empty"), tx, ry, 0xFFA39E96);
            return;
        }
        ClientPowerState st = ctx.state;
        ClientPowerState.QuestView view = st.quest(q.id());
        boolean done = view.complete();
        boolean locked = locked(st, q);
        // A quest needing one completion or fewer shows no count and no bar.
        boolean single = q.required() <= 1;
        boolean hov = gfx.hover(r.key());
        boolean pinned = q.id().equals(st.pinnedQuest());

        gfx.fill(x - 4, ry - 4, w + 8, TILE, hov ? 0xFF363330 : 0xFF262320);
        // A completed row is still hoverable, so its detail can be previewed, but clicking it
        // sends nothing.
        if (done) gfx.hit(x - 4, ry - 4, w + 8, TILE, r.key());
        else gfx.hit(x - 4, ry - 4, w + 8, TILE, r.key(), () -> send(0, 0, q.id()));     // action 0: pin

        if (r.trial()) {           // the tier glyph in the column before the title
            gfx.textBold(q.tier().glyph(), x, ry, CardStyle.opaque(q.tier().color()));
        }

        // The reward item hugs the right edge; hovering it shows the underlying item tooltip.
        // Claimed items show it dimmed.
        int ix = x + w - 17;
        // The icon dims once the quest is done or its items have already been claimed.
        rewardIcon(gfx, q, r.key(), ix, ry - 4, done || view.itemsClaimed());

        // What sits between the icon and the text renders right-to-left and takes its width from here,
        // so everything that follows — quest text, the pin mark, the hover tease — lands AFTER the chips
        // instead of on top of them.
        int rx = ix - 5;
        String count = done ? Component.translatable("awakened.screen.quest_done").getString()
                : single ? "" : GuiPanels.questCount(view.progress(), q.required());
        // The count is drawn right-aligned, and rx moves to its left edge less a 6px gap.
        if (!count.isEmpty()) rx = gfx.textRight(count, rx, ry, done ? 0xFFA39E96 : 0xFFC9C3B8) - 6;
        // The chip appears only on trial rows, and only on the hovered row or, while nothing is
        // hovered, on the pinned one.
        if (r.trial() && (hov || (!anyHover && pinned))) {
            rx -= rerollChip(gfx, ctx, r, rx, ry - 2) + 6;
        }
        String title = gfx.clip(q.title().getString(), rx - tx);
        int lx = tx + gfx.text(title, tx, ry, !done && !locked ? 0xFFEDE8DF : 0xFFA39E96) + 6;
        if (pinned) {
            Component pin = Component.translatableWithFallback("awakened.card.trials.pinned", "Pinned");
            // The pinned mark is skipped when it would run into the chips.
            if (lx + gfx.width(pin) <= rx) lx += gfx.text(pin, lx, ry, gfx.band) + 6;
        }
        // One line: the task, in whatever room is left after the title and the rewards. Whatever does
        // not fit lives in the detail pane. A locked row gives the room to WHY it is locked instead of
        // the task it would not show.
        if (done || fitLine(gfx, locked ? lockedBody(q).getString() : task(q), lx + 4, ry, rx - lx - 4, 0xFFA39E96))
            cut.add(q.id());
        // The bar runs from the title's left edge to just short of the reward icon, below the text
        // line. It is filled to progress ÷ required.
        if (!done && !single) gfx.thinBar(tx, ry + 11, ix - 5 - tx, view.progress() / (float) q.required(), gfx.band);
    }

    /** Item sprite at (ix, iy) with its hit area and hover tooltip. */
    private static void rewardIcon(CardGfx gfx, Quest q, String key, int ix, int iy, boolean dim) {
        List<QuestReward> rewards = q.rewards();
        // A quest with no rewards draws no icon and registers no item hit area.
        if (rewards.isEmpty()) return;
        ItemStack stack = rewards.get(0).preview();
        gfx.itemWithCount(stack, ix, iy);
        if (dim) dimItem(gfx, ix, iy);
        gfx.hit(ix, iy, 16, 16, key + "/item");
        if (gfx.hover(key + "/item")) gfx.tooltip(stack);
    }

    /** Wash a 16×16 item sprite toward the panel — "counted and banked". */
    private static void dimItem(CardGfx gfx, int x, int y) {
        gfx.fill(x, y, 16, 16, 0xAA2E2B28);
    }

    /** The reroll button ending at (right, y), disabled when no rerolls are left. */
    private static int rerollChip(CardGfx gfx, CardContext ctx, Row r, int right, int y) {
        boolean none = ctx.state.questRerolls() <= 0;
        String key = r.key() + "/reroll";
        String label = Component.translatableWithFallback("awakened.card.trials.reroll", "Reroll").getString();
        int cw = gfx.chip(right, y, label, 0, true, false, false, none,
                key, () -> send(1, r.slot(), ""));     // action 1: reroll this slot
        if (none) gfx.hit(right - cw, y, cw, 12, key);     // still hoverable, so the hint can say why
        return cw;                                // left for the tease to flow up to, so it can never cross it
    }

    /**
     * Draws the tease on one line. Returns whether it was cut: clipped to fit, or not drawn at all
     * because the strip is too narrow. An empty tease draws nothing and is never cut.
     */
    private static boolean fitLine(CardGfx gfx, String s, int x, int y, int maxW, int col) {
        if (s.isEmpty()) return false;
        // A strip under 12px draws nothing but still counts as cut, so the detail pane falls back
        // to the full description.
        if (maxW < 12) return true;
        String shown = gfx.clip(s, maxW);                           // clipped against the allotted width
        gfx.text(shown, x, y, col);
        return !shown.equals(s);
    }

    /**
     * The selected quest's detail pane: a bold title (with the tier tag for a trial), the description
     * wrapped over as many lines as it needs, the hint or the quest's note, then the rewards line. A
     * locked quest names what it is waiting on instead of describing itself.
     */
    private void detail(CardGfx gfx, CardContext ctx, Quest q, Component hint, int x, int y, int w) {
        ClientPowerState.QuestView view = ctx.state.quest(q.id());
        boolean locked = locked(ctx.state, q);
        int right = x + w;
        if (!q.goal()) {
            // "Tier I trial" at the right; the title is clipped short of it.
            Component tier = tierTag(q);
            right = gfx.textRight(tier, x + w, y, CardStyle.opaque(q.tier().color())) - 6;
        }
        gfx.textBold(gfx.clip(q.title().getString(), right - x - 8), x, y, 0xFFEDE8DF);
        int yy = y + 9 + 2;
        // The body never repeats the row's words. A cut tease gets the whole description, an
        // intact one gets only what follows its first sentence, and a locked quest gets the line
        // naming its prerequisite.
        Component body = locked ? lockedBody(q) : cut.contains(q.id()) ? q.description() : rest(q);
        if (!body.getString().isEmpty()) {
            yy += gfx.paragraph(body, x, yy, w, locked ? 0xFFA39E96 : 0xFFEDE8DF, Integer.MAX_VALUE) * 9;
        }
        Component sub = hint != null ? hint : locked ? null : q.note();    // a locked quest shows no note
        if (sub != null) {
            // The hint takes the accent colour; the note a muted tone.
            yy += gfx.paragraph(sub, x, yy, w,
                    hint != null ? gfx.band : 0xFFA9A39A, Integer.MAX_VALUE) * 9;
        }
        yy += 3;
        gfx.text(gfx.clip(rewardLine(q, view).getString(), w), x, yy, 0xFFC9C3B8);
    }

    /** The command under the rule: what a click on the row under the cursor does to it, or why it cannot. */
    private static Component hint(CardGfx gfx, ClientPowerState st, Quest q) {
        // The reroll chip is tested before completion, so a finished trial that still shows its
        // chip gets the reroll hint.
        if (gfx.hover("quest/" + q.id() + "/reroll")) {
            return st.questRerolls() > 0 ? HINT_REROLL : HINT_NO_REROLLS;
        }
        // A completed row's hit area has no click action, so there is nothing to hint.
        if (st.quest(q.id()).complete()) return null;

        if (q.id().equals(st.pinnedQuest())) return HINT_UNPIN;

        // When the pinned id is empty the plain pin hint shows. Otherwise the click would replace
        // the current pin.
        return st.pinnedQuest().isEmpty() ? HINT_PIN : HINT_PIN_SWAP;
    }

    /**
     * The pane's height for a quest: the title, the full description (the most the body can show),
     * the tallest of its note and every hint, then the reward line.
     */
    private static int detailH(CardContext ctx, Quest q, int w) {
        boolean locked = locked(ctx.state, q);
        Component body = locked ? lockedBody(q) : q.description();
        int lines = body.getString().isEmpty() ? 0 : ctx.lines(body, w);
        int sub = locked || q.note() == null ? 0 : ctx.lines(q.note(), w);
        // The sub area may hold either the note or any hint depending on hover, so it reserves
        // room for the tallest of them all.
        for (Component h : HINTS) sub = Math.max(sub, ctx.lines(h, w));
        // This is the title (9) plus a 2px gap, then body and sub lines at 9 each, a 3px gap, and
        // the reward line (9). For 3 body lines and 2 hint lines that is 9+2+45+3+9 = 68. The full
        // description bounds whatever rest() could show.
        return 9 + 2 + (lines + sub) * 9 + 3 + 9;
    }

    /** The one-line tease: the description's first sentence, minus its terminating full stop. */
    private static String task(Quest q) {
        String first = sentences(q)[0].strip();
        // "Slay five." becomes "Slay five". Only one trailing stop is removed.
        return first.endsWith(".") ? first.substring(0, first.length() - 1) : first;
    }

    /** The description after its first sentence, or nothing if it has only one. */
    private static Component rest(Quest q) {
        String[] s = sentences(q);
        return Component.literal(s.length > 1 ? s[1].strip() : "");
    }

    /** Description split into the tease's sentence and the pane's story. */
    private static String[] sentences(Quest q) {
        // With limit 2 this splits at most once, at whitespace after a full stop, and the
        // lookbehind keeps the stop on the first part. "Slay five. Then rest." gives "Slay five."
        // and "Then rest.". A description with no such break, or an empty one, yields a single
        // element, so index 0 is always present.
        return q.description().getString().split("(?<=\\.)\\s+", 2);
    }

    /** Whether a quest still waits on its prerequisite (mirrors QuestSystem.active on the server). */
    private static boolean locked(ClientPowerState st, Quest q) {
        return q.prereq() != null && !st.quest(q.prereq()).complete();
    }

    /** What a locked quest is waiting on: the title of its prerequisite, or its id if unknown. */
    private static Component lockedBody(Quest q) {
        Quest blocker = QuestRegistry.byId(q.prereq());
        Component name = blocker != null ? blocker.title() : Component.literal(String.valueOf(q.prereq()));
        return Component.translatable("awakened.screen.quest_locked", name);
    }

    /** The one-line reward read-through: mastery, xp, items. */
    private static Component rewardLine(Quest q, ClientPowerState.QuestView view) {
        boolean done = view.complete();
        List<String> parts = new ArrayList<>();
        // For a completed quest the count passed is one lower, so the payout shown is the one for
        // the completion already counted rather than the next.
        int mastery = QuestSystem.masteryPayout(q.masteryReward(),
                done ? view.timesCompleted() - 1 : view.timesCompleted());
        if (mastery > 0) parts.add(Component.translatable("awakened.screen.quest_reward_mastery", mastery).getString());
        // XP is listed when it was earned by a completed quest, or while it is still unclaimed.
        if (q.xpReward() > 0 && (done || !view.xpClaimed()))
            parts.add(Component.translatable("awakened.screen.quest_reward_xp", q.xpReward()).getString());
        if (done || !view.itemsClaimed())
            for (QuestReward reward : q.rewards()) parts.add(reward.label().getString());
        String list = parts.isEmpty() ? Component.translatable("awakened.screen.quest_reward_none").getString()
                : String.join(", ", parts);
        return done
                ? Component.translatableWithFallback("awakened.card.trials.earned", "Earned: %s", list)
                : Component.translatable("awakened.screen.quest_reward", list);
    }

    /** "Tier III trial" — the kind of quest and where it sits, as the detail pane words every trial. */
    private static Component tierTag(Quest q) {
        return Component.translatableWithFallback("awakened.card.trials.tier", "Tier %s trial", q.tier().glyph());
    }

    /** "1 reroll left" / "3 rerolls left" — the singular has its own key. */
    private static Component rerollsLeft(int n) {
        // Only exactly 1 takes the singular. Zero and negative counts use the plural key.
        return n == 1
                ? Component.translatableWithFallback("awakened.card.trials.rerolls_left_one", "1 reroll left")
                : Component.translatableWithFallback("awakened.card.trials.rerolls_left", "%s rerolls left", n);
    }

    private static void send(int action, int slot, String questId) {
        // Action 0 pins the quest by id with slot 0. Action 1 rerolls a slot with an empty id.
        ClientPacketDistributor.sendToServer(new QuestActionPayload(action, slot, questId));
    }
}
