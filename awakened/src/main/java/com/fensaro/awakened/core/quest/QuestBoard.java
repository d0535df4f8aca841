package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.QuestData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The quest-book board model. Assembles what a player sees and can act on, and decides what is
 * allowed to change - one server-authoritative place.
 *
 * The board is the power's goal quests plus {@link #SLOTS} trial slots; only slots, pin and
 * rerolls persist. {@link #ensure} drops slots that are no longer valid and refills empty ones,
 * leaving still-valid slots untouched.
 */
public final class QuestBoard {

    private QuestBoard() {}

    /** Number of trial slots on the board. */
    public static final int SLOTS = 4;

    /** Rerolls per slate. */
    public static final int MAX_REROLLS = 3;

    /**
     * Current {@link QuestData} board schema. An {@link #ensure} run below this migrates the
     * player's quest state onto it (see {@link #migrate}).
     */
    public static final int SCHEMA = 1;

    /**
     * The board actions a client may request. A declared action index is clamped into range,
     * never indexed raw.
     */
    public enum Action {
        PIN,
        REROLL;

        /** The action for a declared index; anything out of range clamps to the nearest action. */
        public static Action byIndex(int i) {
            Action[] all = values();
            // Example: -5 clamps to PIN and 99 clamps to REROLL.
            return all[Math.max(0, Math.min(all.length - 1, i))];
        }
    }

    /**
     * Reconcile {@code player}'s board with their current power and settings.
     *
     * @return {@code true} when the persisted {@link QuestData} changed - the caller re-syncs then.
     */
    public static boolean ensure(ServerPlayer player) {
        PowerData pd = PowerService.data(player);
        QuestData qd = AwakenedAttachments.quests(player);

        // Power-less: no board at all. Clear the slate and the pin; completion progress is kept.
        if (!pd.hasPower()) {
            // This is read before clearing, so it reports a change only when a pin or slot
            // actually existed.
            boolean had = !qd.pinned().isEmpty() || !boardIds(qd).isEmpty();
            qd.clearSlate();
            qd.setPinned("");
            return had;
        }
        boolean changed = false;

        // One-time migration onto the current board schema, before pruning.
        if (qd.schema() < SCHEMA) {
            // Migration wipes the slate, so the pruning loop finds nothing and every slot is
            // redrawn below.
            migrate(qd);
            changed = true;
        }

        // Drop any slot whose quest is gone, a goal, unavailable, mastery-gated or toggled off.
        // A still-valid slot keeps its progress.
        String powerId = pd.powerId();
        int level = pd.masteryLevel();

        for (int s = 0; s < SLOTS; s++) {
            String id = qd.slot(s);
            if (id.isEmpty()) continue;
            Quest q = QuestRegistry.byId(id);
            if (q == null || q.goal() || !q.availableTo(powerId) || !q.unlockedFor(level)
                    || !q.allowedBySettings(player)) {
                qd.setSlot(s, "");
                changed = true;
            }
        }

        // Refill ONLY the empty slots, one draw each, distinct from the ids already on the board.
        Set<String> taken = boardIds(qd);
        for (int s = 0; s < SLOTS; s++) {
            if (qd.slot(s).isEmpty()) {
                Quest drawn = QuestDraw.draw(player, null, taken);
                // A failed draw leaves the slot empty, and a later ensure tries again.
                if (drawn != null) {
                    qd.setSlot(s, drawn.id());
                    // Start the freshly drawn quest from zero progress.
                    qd.reopen(drawn.id(), drawn.required());
                    // Adding the id here stops two empty slots from drawing the same quest in one
                    // pass.
                    taken.add(drawn.id());
                    changed = true;
                }
            }
        }

        // Drop a pin that is no longer pinnable.
        String pin = qd.pinned();
        // This runs after pruning and refill, so a pin on a slot quest that was just dropped is
        // cleared.
        if (!pin.isEmpty() && !pinnable(qd, powerId, pin)) {
            qd.setPinned("");
            changed = true;
        }

        return changed;
    }

    /**
     * Whether any quest on the player's board has a threshold trigger (see
     * {@link QuestTrigger#threshold}) and is not yet complete.
     */
    public static boolean hasOpenThreshold(ServerPlayer player) {
        QuestData qd = AwakenedAttachments.quests(player);
        for (Quest q : board(player)) {
            if (q.trigger().threshold() && !qd.isComplete(q.id())) return true;
        }
        return false;
    }

    /**
     * Migration onto {@link #SCHEMA}: drops records of quests that no longer exist, clamps the
     * remaining progress to each quest's requirement, and wipes the slate, pin and rerolls so
     * {@link #ensure} re-draws the board.
     */
    private static void migrate(QuestData qd) {
        // Drop records of quests no longer registered.
        qd.clearMatching(id -> QuestRegistry.byId(id) == null);
        qd.clearClaimedMatching(id -> QuestRegistry.byId(id) == null);
        qd.pruneUnknownXpClaimed(id -> QuestRegistry.byId(id) == null);

        // Keep pending progress, clamped to each quest's requirement.
        for (Quest q : QuestRegistry.all()) qd.clampProgress(q.id(), q.required());

        // Discard the open board; `ensure` re-draws it.
        qd.clearSlate();
        qd.setPinned("");
        qd.refillRerolls();

        qd.setSchema(SCHEMA);
    }

    /**
     * The board as shown: the power's goal quests, then the trial slots in slot order. Empty for a
     * player without a power.
     */
    public static List<Quest> board(ServerPlayer player) {
        PowerData pd = PowerService.data(player);
        List<Quest> out = new ArrayList<>();
        if (!pd.hasPower()) return out;

        out.addAll(QuestRegistry.goalsFor(pd.powerId()));

        QuestData qd = AwakenedAttachments.quests(player);
        for (int s = 0; s < SLOTS; s++) {
            String id = qd.slot(s);
            if (!id.isEmpty()) {
                Quest q = QuestRegistry.byId(id);
                if (q != null) out.add(q);
            }
        }
        return out;
    }

    /**
     * Called when {@code quest} was completed: refills rerolls and, if the quest sat in a slot,
     * draws a replacement into that slot. A pin on the completed quest moves to the replacement,
     * or is cleared if there is none.
     */
    public static void onCompleted(ServerPlayer player, Quest quest) {
        QuestData qd = AwakenedAttachments.quests(player);
        qd.refillRerolls();
        // This is read before the slot changes, because the pin may be moved or cleared below.
        boolean wasPinned = quest.id().equals(qd.pinned());

        int slot = qd.slotOf(quest.id());
        // A completed quest outside the slots, such as a goal, only loses its pin. Rerolls were
        // already refilled.
        if (slot < 0) {
            if (wasPinned) qd.setPinned("");
            return;
        }
        // Replace the quest in its slot, distinct from the ids the board still shows.
        Quest replacement = QuestDraw.draw(player, null, boardIds(qd));
        if (replacement == null) {
            qd.setSlot(slot, "");
            if (wasPinned) qd.setPinned("");
            return;
        }
        qd.setSlot(slot, replacement.id());
        qd.reopen(replacement.id(), replacement.required());
        // The replacement inherits the pin.
        if (wasPinned) qd.setPinned(replacement.id());
    }

    /**
     * Set or clear the pinned quest. A quest is pinnable while it is available to the player's
     * power and is either a goal or occupies one of the slots. A blank id, or the already pinned
     * id, clears the pin. A refusal is shown as a message.
     *
     * @return whether persisted state changed.
     */
    public static boolean pin(ServerPlayer player, @Nullable String questId) {
        // Reconciling first means the pin is checked against the current board. Its change flag
        // carries into every return.
        boolean changed = ensure(player); // reconcile first
        PowerData pd = PowerService.data(player);
        QuestData qd = AwakenedAttachments.quests(player);
        if (!pd.hasPower()) {
            refuse(player, "awakened.quest.no_power");
            return changed;
        }
        String id = questId == null ? "" : questId;
        String was = qd.pinned();

        // Pinning the already pinned id falls through to clear it, so the request toggles the pin.
        if (!id.isEmpty() && !id.equals(was)) {
            if (!pinnable(qd, pd.powerId(), id)) {
                refuse(player, "awakened.quest.pin_unavailable");
                return changed;
            }
            qd.setPinned(id);
            return true;
        }

        qd.setPinned("");
        return changed || !was.isEmpty();
    }

    /**
     * Reroll trial slot {@code slot}: replaces the quest in that slot with a fresh draw of the same
     * tier, spending one reroll. A refusal is shown as a message.
     *
     * @return whether persisted state changed.
     */
    public static boolean reroll(ServerPlayer player, int slot) {
        boolean changed = ensure(player);
        PowerData pd = PowerService.data(player);
        QuestData qd = AwakenedAttachments.quests(player);
        if (!pd.hasPower()) {
            refuse(player, "awakened.quest.no_power");
            return changed;
        }
        // The slot index comes from the client, so it is checked against SLOTS before any slot
        // access.
        if (slot < 0 || slot >= SLOTS) {
            refuse(player, "awakened.quest.reroll_bad_slot");
            return changed;
        }
        String current = qd.slot(slot);
        // An empty slot, or one whose quest is unknown, has nothing to re-draw.
        Quest existing = current.isEmpty() ? null : QuestRegistry.byId(current);
        if (existing == null) {
            refuse(player, "awakened.quest.reroll_empty_slot");
            return changed;
        }
        if (qd.rerolls() <= 0) {
            refuse(player, "awakened.quest.reroll_none_left");
            return changed;
        }
        // Same tier, distinct from the ids the board still shows.
        Quest drawn = QuestDraw.draw(player, existing.tier(), boardIds(qd));
        // Every refusal returns before spendReroll, so a reroll is spent only when a new quest is
        // placed.
        if (drawn == null) { // nothing distinct to draw
            refuse(player, "awakened.quest.reroll_nothing");
            return changed;
        }
        qd.spendReroll();
        qd.setSlot(slot, drawn.id());
        // The drawn quest starts from zero progress.
        qd.reopen(drawn.id(), drawn.required());
        // A pin on the rerolled quest moves to its replacement.
        if (current.equals(qd.pinned())) qd.setPinned(drawn.id());
        return true;
    }

    /**
     * The single dispatch for a client board action.
     *
     * @return whether persisted state changed.
     */
    public static boolean handle(ServerPlayer player, Action action, int slot, @Nullable String questId) {
        return switch (action) {
            case PIN -> pin(player, questId);
            case REROLL -> reroll(player, slot);
        };
    }

    /**
     * Clear the board for a power change: empty every slot and the pin, and refill rerolls.
     * Per-quest claims are untouched.
     */
    public static void clearForPowerChange(QuestData qd) {
        qd.clearSlate();
        qd.setPinned("");
        qd.refillRerolls();
    }

    /** A fresh, mutable {@link Set} of the slotted and pinned quest ids. */
    private static Set<String> boardIds(QuestData qd) {
        // A new set is built on each call because callers add to it.
        Set<String> ids = new HashSet<>();
        for (int s = 0; s < SLOTS; s++) {
            String id = qd.slot(s);
            if (!id.isEmpty()) ids.add(id);
        }
        if (!qd.pinned().isEmpty()) ids.add(qd.pinned());
        return ids;
    }

    /** {@code true} when {@code id} is available to {@code powerId} and is a goal or occupies a slot. */
    private static boolean pinnable(QuestData qd, String powerId, String id) {
        Quest q = QuestRegistry.byId(id);
        if (q == null || !q.availableTo(powerId)) return false;
        // A trial counts as pinnable only while it occupies a slot. A goal counts whenever it is
        // available.
        return q.goal() || qd.slotOf(id) >= 0;
    }

    /** Shows a refused board request to the player. */
    private static void refuse(ServerPlayer player, String translationKey) {
        player.displayClientMessage(
                Component.translatable(translationKey)
                        .withStyle(ChatFormatting.RED), true);
    }
}
