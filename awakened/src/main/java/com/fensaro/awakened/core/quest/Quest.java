package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.core.RegistryNames;
import com.fensaro.awakened.core.power.PassiveToggleService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * A single quest definition: a trial quest or one step in a power's goal chain. Immutable and
 * registered in {@link QuestRegistry} through its {@link Builder}.
 *
 * A <b>goal</b> quest ({@code goal=true}) may be ordered after another via {@link #prereq}; a
 * <b>trial</b> quest ({@code goal=false}) cannot have a prerequisite.
 *
 * {@link #powerId} {@code =null} marks a <b>universal</b> quest - available to every player on
 * every power. A power-specific quest names its power and is available only to that power.
 *
 * A quest advances when a reported trigger {@link #matches} it and is complete once its progress
 * reaches {@link #required}.
 */
public record Quest(String id, @Nullable String powerId, QuestTier tier, boolean goal, QuestTrigger trigger,
                    String target, int required, int masteryReward, int xpReward,
                    List<QuestReward> rewards, @Nullable String prereq, int minMastery,
                    @Nullable String needsToggle) {

    /**
     * A trial quest. Trials have no prerequisite, so {@link Builder#after} is rejected on one.
     */
    public static Builder trial(String id, QuestTier tier) {
        return new Builder(id, tier, false);
    }

    /**
     * A goal quest; set its ordering and grant explicitly via {@link Builder#after} and
     * {@link Builder#mastery}.
     */
    public static Builder goal(String id, QuestTier tier) {
        return new Builder(id, tier, true);
    }

    /** Whether this quest is available to every player on any power (no owning power). */
    public boolean universal() {
        return powerId == null;
    }

    /** Whether the player whose power is {@code pid} can take on this quest (universal or their own). */
    public boolean availableTo(@Nullable String pid) {
        // When universal() is false, powerId is non-null here. A null pid then never matches a
        // power-specific quest.
        return universal() || powerId.equals(pid);
    }

    /**
     * Whether a player of {@code masteryLevel} meets this quest's minimum mastery level.
     */
    public boolean unlockedFor(int masteryLevel) {
        return masteryLevel >= minMastery;
    }

    /**
     * Whether this quest's {@link #needsToggle toggle} is switched on for {@code player}. Quests
     * without a toggle are always allowed.
     */
    public boolean allowedBySettings(ServerPlayer player) {
        return needsToggle == null || PassiveToggleService.enabled(player, needsToggle);
    }

    /** Whether a reported {@code trigger} event (with optional {@code reportedTarget}) advances this quest. */
    public boolean matches(@Nullable QuestTrigger reported, String reportedTarget) {
        // With no reported trigger, only threshold triggers match, and the target is ignored.
        if (reported == null) return trigger.threshold(); // evaluative re-check carries no fresh event
        // An empty target accepts any reported target for the matching trigger.
        return trigger == reported && (target.isEmpty() || target.equals(reportedTarget));
    }

    public Component title() {
        return Component.translatable("quest.awakened." + id + ".title");
    }

    public Component description() {
        // The description key receives the required count and the target's display name as its two
        // arguments.
        return Component.translatable("quest.awakened." + id + ".desc", required, targetName());
    }

    /**
     * The trigger's nuance line ({@link QuestTrigger#note}), as a translatable - or {@code null}.
     */
    public @Nullable Component note() {
        String key = trigger.note();
        return key == null ? null : Component.translatable(key);
    }

    /** The quest target as a human-readable name (entity type, item, place), not a raw registry id. */
    public Component targetName() {
        if (target.isEmpty()) return Component.empty();
        return switch (trigger) {
            case DEFEAT_NAMED -> RegistryNames.entityName(target);
            case OBTAIN_ITEM -> RegistryNames.itemName(target);
            // Both '/' and ':' become '.'. Example: "a/b:c" maps to "awakened.place.a.b.c".
            case REACH_PLACE -> Component.translatable("awakened.place." + target.replace('/', '.').replace(':', '.'));
            default -> Component.literal(target);
        };
    }

    public static final class Builder {
        private final String id;
        private final QuestTier tier;
        private final boolean goal;
        private String powerId;
        /**
         * Defaults: DEFEAT_ENEMIES with an empty target matches any reported target, and once is
         * enough.
         */
        private QuestTrigger trigger = QuestTrigger.DEFEAT_ENEMIES;
        private String target = "";
        private int required = 1;
        private int mastery;
        private int xp;
        private final List<QuestReward> rewards = new ArrayList<>();
        private String prereq;
        private int minMastery;
        private String needsToggle;

        private Builder(String id, QuestTier tier, boolean goal) {
            this.id = id;
            this.tier = tier;
            this.goal = goal;
        }
        public Builder power(String powerId) {
            this.powerId = powerId;
            return this;
        }

        /**
         * This leaves any target set earlier in place. A later kill/place/obtain/feat call
         * overwrites trigger, target and count together.
         */
        public Builder trigger(QuestTrigger trigger, int required) {
            this.trigger = trigger;
            this.required = required;
            return this;
        }

        /** Convenience: defeat {@code count} entities of a type (e.g. {@code "minecraft:zombie"}). */
        public Builder kill(String entityTypeId, int count) {
            this.trigger = QuestTrigger.DEFEAT_NAMED;
            this.target = entityTypeId;
            this.required = count;
            return this;
        }

        /** Convenience: reach a place ({@code "kind/id"}). */
        public Builder place(String target) {
            this.trigger = QuestTrigger.REACH_PLACE;
            this.target = target;
            // A place is reached once, so the count is always 1 whatever was set before.
            this.required = 1;
            return this;
        }

        /** Convenience: obtain {@code count} of an item (e.g. {@code "minecraft:redstone"}). */
        public Builder obtain(String itemId, int count) {
            this.trigger = QuestTrigger.OBTAIN_ITEM;
            this.target = itemId;
            this.required = count;
            return this;
        }

        /** Convenience: {@code count} power feats ({@code target} = feat key). */
        public Builder feat(String featKey, int count) {
            this.trigger = QuestTrigger.POWER_FEAT;
            this.target = featKey;
            this.required = count;
            return this;
        }

        /**
         * Gate this quest behind Power Mastery {@code level} (0 = no gate). Trial quests only.
         */
        public Builder needsMastery(int level) {
            this.minMastery = level;
            return this;
        }

        /**
         * Gate this quest behind a {@link PassiveToggleService toggle}: it is only allowed while
         * the player has that toggle on. Trial quests only.
         */
        public Builder needsToggle(String toggleKey) {
            this.needsToggle = toggleKey;
            return this;
        }

        public Builder mastery(int mastery) {
            this.mastery = mastery;
            return this;
        }

        public Builder xp(int xp) {
            this.xp = xp;
            return this;
        }

        public Builder reward(QuestReward... rewards) {
            // Calls accumulate rather than replace. List.of throws on a null element.
            this.rewards.addAll(List.of(rewards));
            return this;
        }

        /**
         * Gate this quest behind another quest. Goal quests only.
         */
        public Builder after(String prereqId) {
            this.prereq = prereqId;
            return this;
        }

        /** Validate and register the definition in {@link QuestRegistry}, returning the immutable {@link Quest}. */
        public Quest register() {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("Quest id must not be blank");
            // A requirement of 0 or less would make the quest complete without any progress.
            if (required < 1) throw new IllegalArgumentException("Quest '" + id + "' needs a goal of at least 1");
            // Trial quests have no prerequisite.
            if (prereq != null && !goal)
                throw new IllegalArgumentException("Trial quest '" + id + "' cannot have a prerequisite (after())");
            // The minimum mastery must be zero or more, because 0 already means no gate.
            if (minMastery < 0)
                throw new IllegalArgumentException("Quest '" + id + "' cannot need a negative mastery level");
            // Goal quests can be gated by neither mastery nor a toggle.
            if (minMastery > 0 && goal)
                throw new IllegalArgumentException("Goal quest '" + id + "' cannot use needsMastery()");
            if (needsToggle != null && goal)
                throw new IllegalArgumentException("Goal quest '" + id + "' cannot use needsToggle()");
            // List.copyOf freezes the rewards, so further builder calls cannot change the
            // registered quest.
            Quest q = new Quest(id, powerId, tier, goal, trigger, target, required, mastery, xp,
                    List.copyOf(rewards), prereq, minMastery, needsToggle);
            // Registration happens only after every check passes, so a rejected builder registers
            // nothing.
            QuestRegistry.register(q);
            return q;
        }
    }
}
