package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.QuestData;
import com.fensaro.awakened.core.net.SyncQuestPayload;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.skill.SkillSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Feeds power-agnostic triggers into board progress, pays completions and syncs the board to the client.
 */
public final class QuestSystem {
    /** A repeated quest's mastery payout never drops below this fraction of its base. */
    private static final double MIN_REPEAT_FACTOR = 0.25;
    /** Grace window, in ticks, that swallows a double-fired roll or claim. */
    private static final int ACTION_COOLDOWN_TICKS = 5;
    /**
     * Entries are removed by forget when a player leaves.
     */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();

    private QuestSystem() {
    }

    /** Called for HIT/KILL/SURVIVAL mastery outcomes. */
    public static void onOutcome(ServerPlayer player, MasteryReason reason) {
        report(player, QuestTrigger.forReason(reason), 1);
    }

    /** Boss defeated → {@code DEFEAT_BOSS} quests. */
    public static void onBossDefeated(ServerPlayer player) {
        report(player, QuestTrigger.DEFEAT_BOSS, 1);
    }

    /** Progress for a trigger with no target. */
    public static void report(ServerPlayer player, QuestTrigger trigger, int amount) {
        report(player, trigger, "", amount);
    }

    /**
     * Advance every active quest on the board matching the event. Counted triggers add the amount; threshold
     * triggers take their current live value. Non-positive amounts are ignored.
     */
    public static void report(ServerPlayer player, QuestTrigger trigger, String target, int amount) {
        // Only this public entry drops amount 0. Threshold callers pass 0 to evaluate directly,
        // because their progress comes from the live value.
        if (amount <= 0) return;
        if (evaluate(player, trigger, target, amount)) push(player);
    }

    /** A power fired one of its own feats. */
    public static void feat(ServerPlayer player, String featKey) {
        report(player, QuestTrigger.POWER_FEAT, featKey, 1);
    }

    /** A mastery level was reached → {@code REACH_MASTERY} quests. */
    public static void onMasteryLevel(ServerPlayer player) {
        if (evaluate(player, QuestTrigger.REACH_MASTERY, "", 0)) push(player);
    }

    /** An item was crafted → record it; a new distinct item can complete a {@code CRAFT_ITEMS} quest on the spot. */
    public static void onItemCrafted(ServerPlayer player, String itemId) {
        if (!TrialConfig.enabled() || !PowerService.data(player).hasPower()) return;
        // Evaluation runs only when the crafted item is new to the record, so re-crafting a known
        // item never triggers a pass.
        if (AwakenedAttachments.quests(player).recordCraftedItem(itemId) && evaluate(player, QuestTrigger.CRAFT_ITEMS, "", 0)) push(player);
    }

    /**
     * Periodic check: keep the board full and, while a threshold quest is open, pay any objective the player
     * already meets.
     */
    public static void poll(ServerPlayer player) {
        if (!TrialConfig.enabled() || !PowerService.data(player).hasPower()) return;
        boolean changed = QuestBoard.ensure(player);
        // |= keeps a change made by ensure. The null-trigger pass, which matches every quest, runs
        // only while a threshold quest is open.
        if (QuestBoard.hasOpenThreshold(player)) changed |= evaluate(player, null, "", 0);
        if (changed) push(player);
    }

    /** A client asked for a board action — sync back on success. Actions within the grace window are dropped. */
    public static void handle(ServerPlayer player, QuestBoard.Action action, int slot, @Nullable String questId) {
        if (!TrialConfig.enabled()) return;
        if (!accept(player)) return;
        if (QuestBoard.handle(player, action, slot, questId)) sync(player);
    }

    /** The server-side grace gate: is this action far enough from the last one to count? */
    private static boolean accept(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_ACTION.get(player.getUUID());
        // With a 5-tick window and last = 100, an action at 103 is dropped and one at 105 passes.
        // A dropped action does not move the stamp. If now < last, the action passes and the stamp
        // resets.
        if (last != null && now - last < ACTION_COOLDOWN_TICKS && now >= last) return false; // a clock that went backwards never blocks
        LAST_ACTION.put(player.getUUID(), now);
        return true;
    }

    /** When the trial config reloads, resync every online player. */
    public static void onConfigReloaded(ModConfigEvent.Reloading event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (event.getConfig().getSpec() == TrialConfig.SPEC && server != null) {
            // execute runs the resync on the server thread, not the thread that fired the reload.
            server.execute(() -> server.getPlayerList().getPlayers().forEach(QuestSystem::sync));
        }
    }

    /** Forget a leaver's rate-gate stamp so the map does not grow without bound. */
    public static void forget(UUID playerId) {
        LAST_ACTION.remove(playerId);
    }

    /** The evaluation pass shared by {@link #report} and the periodic check. A null trigger matches any quest.
     *  @return true if any progress changed (finished quests are paid inside). */
    private static boolean evaluate(ServerPlayer player, @Nullable QuestTrigger trigger, String target, int amount) {
        PowerData pd = PowerService.data(player);
        if (!TrialConfig.enabled() || !pd.hasPower()) return false;
        QuestData qd = AwakenedAttachments.quests(player);
        List<Quest> finished = null;
        boolean changed = false;
        for (Quest q : QuestBoard.board(player)) {
            // A null trigger matches every quest, so the periodic pass walks the whole board.
            if (!q.matches(trigger, target) || !active(qd, q)) continue;
            int was = qd.progress(q.id());
            // Threshold objectives take their live value, clamped at the target.
            int next = q.trigger().threshold()
                    ? Math.min(q.required(), q.trigger().liveValue(player, q.target()))
                    : Math.min(q.required(), was + amount);
            // Threshold progress follows the live value and can fall. A quest already at its
            // target is written and queued again, so a completion that was not recorded is
            // retried.
            if (next != was || next >= q.required()) {
                changed = true;
                qd.setProgress(q.id(), next);
                if (next >= q.required()) (finished == null ? (finished = new ArrayList<>()) : finished).add(q);
            }
        }
        if (finished != null) {
            // Payment waits until the loop ends, because completing a quest calls
            // QuestBoard.onCompleted, which may change board state.
            for (Quest q : finished) {
                // Re-check before paying: completing one quest may have changed another's state.
                if (active(qd, q) && qd.progress(q.id()) >= q.required()) complete(player, q);
            }
        }
        return changed;
    }

    /**
     * Whether a quest is still open: not complete, and either a goal whose prerequisite (if any) is complete, or a
     * trial that sits in a board slot.
     */
    static boolean active(QuestData qd, Quest q) {
        if (qd.isComplete(q.id())) return false;
        if (q.goal()) return q.prereq() == null || qd.isComplete(q.prereq());
        return qd.slotOf(q.id()) >= 0;
    }

    /**
     * Pay a completed quest: a mastery reward that fades on repeat, a skill-XP reward paid once, item rewards,
     * a little vanilla XP, and the announcement.
     */
    private static void complete(ServerPlayer player, Quest q) {
        QuestData qd = AwakenedAttachments.quests(player);
        // Guards against paying twice for the same completion.
        if (qd.isComplete(q.id())) return;
        // Repeats is read before recordCompletion, so a first completion sees 0 and pays the full
        // base.
        int repeats = qd.timesCompleted(q.id());
        qd.recordCompletion(q.id(), q.required());
        QuestBoard.onCompleted(player, q);

        int mastery = masteryPayout(q.masteryReward(), repeats);
        if (mastery > 0) MasterySystem.grant(player, mastery);

        boolean paidSkillXp = false;
        if (q.xpReward() > 0 && !qd.hasClaimedXp(q.id())) {
            SkillSystem.award(player, q.xpReward());
            qd.markXpClaimed(q.id());
            paidSkillXp = true;
        }

        grantItems(player, qd, q);

        // Vanilla XP is mastery / 10 with a floor of 2. For example, mastery 35 gives 3, and
        // mastery 0 gives 2.
        player.giveExperiencePoints(Math.max(2, mastery / 10));

        announce(player, q, mastery, paidSkillXp ? q.xpReward() : 0);
        Awakened.LOGGER.debug("Player {} completed quest '{}' (x{})", player.getName().getString(), q.id(), qd.timesCompleted(q.id()));
    }

    /**
     * Grant the item rewards unless already claimed. They are marked claimed only if at least one grant reports
     * success; a reward that throws is logged and skipped.
     */
    private static void grantItems(ServerPlayer player, QuestData qd, Quest q) {
        if (q.rewards().isEmpty() || qd.hasClaimedItems(q.id())) return;
        boolean granted = false;
        for (QuestReward reward : q.rewards()) {
            try {
                // |= lets a single success mark the whole set claimed. Rewards after one that
                // throws are still tried.
                granted |= reward.grant(player);
            } catch (Exception e) {
                Awakened.LOGGER.error("Failed to grant quest '{}' reward to {}", q.id(), player.getName().getString(), e);
            }
        }
        // If no grant succeeded, the items stay unclaimed and are tried again at the next
        // completion.
        if (granted) qd.markItemsClaimed(q.id());
    }

    /**
     * Title, subtitle, sound and a chat line announcing the completion and its rewards.
     */
    private static void announce(ServerPlayer player, Quest q, int masteryReward, int xpReward) {
        // Title timing in ticks: fade in 5, stay 45, fade out 15.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 45, 15));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("awakened.quest.complete_title").withStyle(ChatFormatting.GOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(q.title().copy().withStyle(ChatFormatting.YELLOW)));
        Fx.sound(player.level(), player.position(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.9f, 1.0f);
        player.displayClientMessage(Component.translatable("awakened.quest.complete_chat", q.title(), masteryReward, xpReward).withStyle(ChatFormatting.GOLD), false);
    }

    /** The mastery payout for a quest's {@code base} at {@code repeats} prior completions: base / (1 + repeats),
     *  floored at {@link #MIN_REPEAT_FACTOR} of the base and never below 1. A base of 0 pays nothing; a first
     *  completion pays the base whole. */
    public static int masteryPayout(int base, int repeats) {
        if (base <= 0) return 0;
        if (repeats <= 0) return base;
        // With base 100: repeats 1 gives 50, repeats 2 gives 33, repeats 3 gives 25, and repeats
        // 10 is held at 25 by the floor. With base 3 and repeats 3, 0.75 rounds to 1.
        double factor = Math.max(MIN_REPEAT_FACTOR, 1.0 / (1 + repeats));
        return Math.max(1, (int) Math.round(base * factor));
    }

    /**
     * Called when the bound power changes. Unless progress is banked, quest state for registered quests and the
     * crafted-item record are cleared; the board is cleared either way.
     */
    public static void resetForPowerChange(ServerPlayer player) {
        QuestData qd = AwakenedAttachments.quests(player);
        if (!CatalystConfig.bankProgress()) {
            // Only ids the registry currently knows are cleared. State under any other id is kept.
            qd.clearMatching(id -> QuestRegistry.byId(id) != null);
            qd.clearCraftedItems();
        }
        QuestBoard.clearForPowerChange(qd);
    }

    /** Fill the board, catch up progress, then push the full state to the client. */
    public static void sync(ServerPlayer player) {
        if (TrialConfig.enabled()) { QuestBoard.ensure(player); evaluate(player, null, "", 0); }
        push(player);
    }

    public static void push(ServerPlayer player) {
        // With trials disabled, an empty payload is sent so the client board empties instead of
        // going stale.
        if (!TrialConfig.enabled()) { PacketDistributor.sendToPlayer(player, new SyncQuestPayload(List.of(), List.of(), "", 0)); return; }
        QuestData qd = AwakenedAttachments.quests(player);
        List<SyncQuestPayload.Entry> entries = new ArrayList<>();
        for (Quest q : QuestBoard.board(player)) {
            entries.add(new SyncQuestPayload.Entry(q.id(), qd.progress(q.id()), qd.isComplete(q.id()), qd.timesCompleted(q.id()), qd.hasClaimedXp(q.id()), qd.hasClaimedItems(q.id())));
        }
        PacketDistributor.sendToPlayer(player, new SyncQuestPayload(entries, List.copyOf(qd.slate()), qd.pinned(), qd.rerolls()));
    }
}
