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

import net.minecraft.server.level.ServerPlayer;

/**
 * The tier-weighted draw: weight each tier by the player's mastery level, then pick a trial within the rolled tier.
 * Trials whose threshold objective the player already meets are never drawn.
 */
public final class QuestDraw {
    private QuestDraw() {
    }

    /**
     * Draw a trial for {@code player}, avoiding {@code exclude}. Trials whose objective is not already taken by an
     * excluded quest or an active goal are preferred; otherwise any eligible trial is drawn.
     */
    public static @Nullable Quest draw(ServerPlayer player, @Nullable QuestTier forced, Set<String> exclude) {
        PowerData pd = PowerService.data(player);
        if (!pd.hasPower()) return null;
        QuestData qd = AwakenedAttachments.quests(player);
        // Objectives of excluded ids start the taken set; ids not in the registry add nothing.
        // Active goals are added next, so a trial that repeats an open goal's objective counts as
        // a duplicate.
        Set<Objective> taken = Objective.of(exclude);
        for (Quest goal : QuestRegistry.goalsFor(pd.powerId())) if (QuestSystem.active(qd, goal)) taken.add(Objective.of(goal));
        Bands distinct = new Bands(), anything = new Bands();
        // A trial is eligible only if it is not excluded, is unlocked at this mastery level, is
        // allowed by settings and its threshold is not already met. Every eligible trial goes into
        // anything; only those with an untaken objective also go into distinct.
        for (Quest q : QuestRegistry.trialsFor(pd.powerId()))
            if (!exclude.contains(q.id()) && q.unlockedFor(pd.masteryLevel()) && q.allowedBySettings(player) && !satisfied(player, q)) {
                anything.add(q);
                if (!taken.contains(Objective.of(q))) distinct.add(q);
            }
        Quest drawn = from(player, qd, pd.masteryLevel(), forced, distinct);
        // The distinct pool is tried first. If it yields nothing, the draw falls back to anything,
        // so a duplicate objective is drawn rather than no trial at all.
        return drawn != null ? drawn : from(player, qd, pd.masteryLevel(), forced, anything);
    }

    /**
     * Choose a tier from {@code bands} and pick within it. A forced tier walks down to the nearest tier that has
     * anything; without one, the tier is rolled by mastery weight.
     */
    private static @Nullable Quest from(ServerPlayer player, QuestData qd, int masteryLevel, @Nullable QuestTier forced, Bands bands) {
        // A rolled tier can be null even when candidates exist, because an available tier may have
        // weight 0 (tier III below level 5). A forced tier ignores weights entirely.
        QuestTier tier = forced != null ? walkDown(forced, bands.available) : QuestTier.roll(player.getRandom(), masteryLevel, bands.available);
        return tier == null ? null : pick(player, qd, bands.byTier.get(tier.ordinal()));
    }

    /** Trials bucketed by tier, plus which tiers have any candidates. */
    private static final class Bands {
        private final List<List<Quest>> byTier = new ArrayList<>(QuestTier.values().length);
        private final boolean[] available = new boolean[QuestTier.values().length];

        private Bands() {
            // One bucket per tier, so byTier.get(ordinal) in add and from never goes out of range.
            for (int t = 0; t < available.length; t++) byTier.add(new ArrayList<>());
        }

        private void add(Quest q) {
            byTier.get(q.tier().ordinal()).add(q);
            available[q.tier().ordinal()] = true;
        }
    }

    /** What a quest asks for: the same trigger and target count as the same objective. */
    private record Objective(QuestTrigger trigger, String target) {
        private static Objective of(Quest q) {
            return new Objective(q.trigger(), q.target());
        }

        private static Set<Objective> of(Set<String> ids) {
            Set<Objective> out = new HashSet<>();
            for (String id : ids) {
                Quest q = QuestRegistry.byId(id);
                if (q != null) out.add(of(q));
            }
            return out;
        }
    }

    private static boolean satisfied(ServerPlayer player, Quest q) {
        // Counted triggers never count as satisfied, because threshold() is false for them.
        return q.trigger().threshold() && q.trigger().liveValue(player, q.target()) >= q.required();
    }

    /** Walk down from {@code forced} to the nearest tier that has a candidate; null if none at or below it. */
    private static @Nullable QuestTier walkDown(QuestTier forced, boolean[] available) {
        for (int t = forced.ordinal(); t >= 0; t--) if (available[t]) return QuestTier.byIndex(t);
        return null;
    }

    private static @Nullable Quest pick(ServerPlayer player, QuestData qd, List<Quest> candidates) {
        if (candidates.isEmpty()) return null;
        // Back off repeats: prefer quests completed the fewest times in this tier.
        int fewest = Integer.MAX_VALUE;
        // The minimum is found first, so freshest always holds at least one quest and nextInt
        // never gets 0.
        for (Quest q : candidates) fewest = Math.min(fewest, qd.timesCompleted(q.id()));
        List<Quest> freshest = new ArrayList<>();
        for (Quest q : candidates) if (qd.timesCompleted(q.id()) == fewest) freshest.add(q);
        return freshest.get(player.getRandom().nextInt(freshest.size()));
    }
}
