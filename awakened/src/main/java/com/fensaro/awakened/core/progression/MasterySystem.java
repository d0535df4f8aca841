package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.MasteryData;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.skill.SkillSystem;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Awards Power Mastery.
 *
 * Progress is awarded as points, so any action can be worth a fraction of a level. Each level-up
 * carries the leftover progress into the next level.
 *
 * Two anti-farming layers keep the system honest:
 *   1. Per-action cooldown, rate-limits each reason.
 *   2. Diminishing returns for repeating the same action, relaxing over time.
 */
public final class MasterySystem {

    private MasterySystem() {}

    /** Minimum ticks between awards for a given reason. 20 ticks = 1 second. */
    private static final Map<MasteryReason, Integer> COOLDOWN_TICKS = new EnumMap<>(Map.of(
            MasteryReason.HIT, 4,
            MasteryReason.KILL, 0,     // rate is bounded by how fast you actually kill things
            MasteryReason.SURVIVAL, 100,
            MasteryReason.USE, 20));

    /** How quickly the diminishing-returns counter relaxes while you do something else. */
    private static final double DECAY_WINDOW_TICKS = 200.0;

    /** (playerUUID, reason) → last award game time, and a decaying "recency" counter. Server-side. */
    private static final Map<UUID, EnumMap<MasteryReason, Long>> LAST_AWARD = new ConcurrentHashMap<>();
    private static final Map<UUID, EnumMap<MasteryReason, Double>> RECENT = new ConcurrentHashMap<>();

    /** Award mastery for an action, applying cooldown + diminishing returns. */
    public static void award(ServerPlayer player, MasteryReason reason) {
        // Also grants character XP and feeds the quest system.
        awardInternal(player, reason, true, true);
    }

    /**
     * Award mastery for a hit/kill only when {@code victim} counts as a foe according to
     * {@link Foes#counts}. Anything else grants nothing.
     */
    public static void award(ServerPlayer player, MasteryReason reason, @Nullable Entity victim) {
        if (Foes.counts(player, victim)) award(player, reason);
    }

    /**
     * Award mastery for an action that affected several entities, once, if at least one of them
     * counts as a foe.
     */
    public static void award(ServerPlayer player, MasteryReason reason, Collection<? extends Entity> victims) {
        // The loop stops at the first foe, so one call grants at most one award however many
        // victims count.
        for (Entity victim : victims) {
            if (Foes.counts(player, victim)) {
                award(player, reason);
                return;
            }
        }
    }

    /**
     * Award mastery for using the power proactively. Runs through the same cooldown +
     * diminishing-returns as every other source, so mashing an ability for mastery yields next to
     * nothing. Deliberately NO quest feed.
     */
    public static void awardUse(ServerPlayer player) {
        // No character XP either: power use rides the mastery ladder only.
        awardInternal(player, MasteryReason.USE, false, false);
    }

    private static void awardInternal(ServerPlayer player, MasteryReason reason,
                                      boolean grantCharacterXp, boolean feedQuests) {
        PowerData data = PowerService.data(player);
        if (!data.hasPower()) return;

        long now = player.level().getGameTime();
        UUID id = player.getUUID();

        // 1. Cooldown per reason.
        EnumMap<MasteryReason, Long> last = LAST_AWARD.computeIfAbsent(id, k -> new EnumMap<>(MasteryReason.class));
        // Long.MIN_VALUE marks "never awarded for this reason". It is tested explicitly because
        // now - Long.MIN_VALUE would overflow and could wrongly pass or fail the cooldown check.
        long lastTime = last.getOrDefault(reason, Long.MIN_VALUE);
        // A reason missing from COOLDOWN_TICKS gets 0, so it is never blocked here. The same holds
        // for KILL while game time moves forward.
        if (lastTime != Long.MIN_VALUE && now - lastTime < COOLDOWN_TICKS.getOrDefault(reason, 0)) {
            return;
        }

        // 2. Diminishing returns: decay the recency counter by elapsed time, then award less when recent.
        EnumMap<MasteryReason, Double> recentMap = RECENT.computeIfAbsent(id, k -> new EnumMap<>(MasteryReason.class));
        double recent = recentMap.getOrDefault(reason, 0.0);
        if (lastTime != Long.MIN_VALUE) {
            // Example: recent 2.0 with 100 ticks elapsed gives 2.0 - 100/200 = 1.5, so the factor
            // is 1/2.5 = 0.4. The floor at 0 means a long gap restores the full award.
            recent = Math.max(0.0, recent - (now - lastTime) / DECAY_WINDOW_TICKS);
        }
        double factor = 1.0 / (1.0 + recent); // 1st → 100%, 2nd → 50%, 3rd → 33%, ...

        // Calls blocked by the cooldown return above and never get here. So they neither restart
        // the timer nor raise the counter.
        last.put(reason, now);
        recentMap.put(reason, recent + 1.0);

        double points = reason.basePoints() * factor;
        applyProgress(player, data, points);
        if (grantCharacterXp) SkillSystem.award(player, points * 1.0);
        if (feedQuests) QuestSystem.onOutcome(player, reason);
    }

    /** Grant raw progress, bypassing cooldown and diminishing returns. */
    public static void grant(ServerPlayer player, double points) {
        PowerData data = PowerService.data(player);
        // A zero or negative grant is ignored entirely.
        if (!data.hasPower() || points <= 0) return;
        applyProgress(player, data, points);
    }

    private static void applyProgress(ServerPlayer player, PowerData data, double points) {
        MasteryData mastery = data.currentMastery();
        int beforeLevel = mastery.level();

        mastery.addProgress(points * com.fensaro.awakened.core.rules.ServerRules.masteryGain());
        // One large award can cross several levels, and each pass keeps the excess. Example:
        // progress 130 against 100 needed levels up with 30 carried.
        while (mastery.level() < com.fensaro.awakened.core.rules.ServerRules.maxMastery()
                && mastery.progress() >= MasteryFormula.progressForNext(mastery.level())) {
            double carry = mastery.progress() - MasteryFormula.progressForNext(mastery.level());
            mastery.levelUp(carry);
        }

        // This fires once per award, even for a multi-level jump. The whole span from beforeLevel
        // to the new level is passed along.
        if (mastery.level() > beforeLevel) {
            onLevelUp(player, data, beforeLevel, mastery.level());
            QuestSystem.onMasteryLevel(player);
        }
        // This syncs on every award, not only on a level-up, because progress changed either way.
        PowerService.sync(player);
    }

    private static void onLevelUp(ServerPlayer player, PowerData data, int fromLevel, int toLevel) {
        AwakenedAttachments.progress(player).recordMastery(toLevel);
        // This is 25 character XP per level gained. Example: going from 3 to 5 grants 50.
        SkillSystem.award(player, 25.0 * (toLevel - fromLevel));

        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.6F, 1.4F);
        player.displayClientMessage(
                Component.translatable("awakened.mastery.levelup", toLevel), true);

        Awakened.LOGGER.debug("Player {} reached mastery level {}", player.getName().getString(), toLevel);

        // Tell the player if a new ability just came online.
        Power power = PowerRegistry.get(data.powerId());
        if (power != null) {
            for (Ability ability : power.abilities()) {
                // The range (fromLevel, toLevel] announces every ability unlocked across a
                // multi-level jump. Each one is announced exactly once.
                if (ability.unlockLevel() > fromLevel && ability.unlockLevel() <= toLevel) {
                    PowerService.announceUnlock(player, ability.displayName());
                }
            }
        }
    }

    /** Drop a player's anti-farming state. */
    public static void forget(UUID playerId) {
        // This is the only place entries are removed, so both maps keep a player's state until
        // this is called.
        LAST_AWARD.remove(playerId);
        RECENT.remove(playerId);
    }
}
