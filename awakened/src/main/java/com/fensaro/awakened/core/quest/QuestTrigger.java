package com.fensaro.awakened.core.quest;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.progression.MasteryReason;

import java.util.function.ToIntBiFunction;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** The kinds of in-play event a quest can listen for. */
public enum QuestTrigger {
    /** Hits landed. */
    LAND_HITS,
    DEFEAT_ENEMIES,
    /** Survived a dangerous situation. */
    CLUTCH_SURVIVE,
    /** A boss defeated. */
    DEFEAT_BOSS,
    MINE_BLOCKS,
    /**
     * Craft N distinct items — a threshold trigger read from the player's recorded crafted-item set.
     */
    CRAFT_ITEMS((player, item) -> AwakenedAttachments.quests(player).uniqueCraftCount()),
    TRAVEL_DISTANCE,
    SURVIVE_NIGHTS,
    /** Use the power's signature skill. */
    USE_SIGNATURE,
    /**
     * Reach mastery level N — a threshold trigger: the player's current level is the progress.
     */
    REACH_MASTERY((player, target) -> PowerService.data(player).masteryLevel()),
    /**
     * Slay one specific named enemy.
     */
    DEFEAT_NAMED,
    /** One of the power's own feats, keyed by the target. */
    POWER_FEAT,
    /** Possess N of an item, live-counted from inventory and curios. */
    OBTAIN_ITEM(QuestPlaces::countItem),
    /**
     * Be at a place — a binary live check. The target grammar is {@code kind/id}: {@code structure/awakened:dungeon/deep},
     * {@code biome/minecraft:jungle}, {@code dimension/awakened:shadow_realm}.
     */
    REACH_PLACE((player, target) -> QuestPlaces.atPlace(player, target) ? 1 : 0);

    /** Null for counted triggers; otherwise the live value threshold progress is read from. */
    private final @Nullable ToIntBiFunction<ServerPlayer, String> liveValue;

    QuestTrigger() {
        this.liveValue = null;
    }

    QuestTrigger(ToIntBiFunction<ServerPlayer, String> liveValue) {
        this.liveValue = liveValue;
    }

    /**
     * Threshold triggers: progress is a current reading, not an event count.
     */
    public boolean threshold() {
        // A trigger is a threshold trigger exactly when it has a live-value function. Giving a
        // constant a function changes how progress is counted everywhere.
        return liveValue != null;
    }

    /** Translation key of an explanatory note for this trigger, or null if it has none. */
    public @Nullable String note() {
        return switch (this) {
            case LAND_HITS, DEFEAT_ENEMIES -> "awakened.quest.note.fights_back";
            case USE_SIGNATURE -> "awakened.quest.note.every_cast";
            case OBTAIN_ITEM -> "awakened.quest.note.carried_now";
            default -> null;
        };
    }

    /** The current live reading for {@code target} — 0 for a counted trigger. */
    public int liveValue(ServerPlayer player, String target) {
        // Counted triggers read 0, which keeps them out of the already-satisfied check in the
        // draw.
        return liveValue == null ? 0 : liveValue.applyAsInt(player, target);
    }

    /** Map a mastery reason to its trigger (USE has none). */
    public static QuestTrigger forReason(MasteryReason reason) {
        return switch (reason) {
            case HIT -> LAND_HITS;
            case KILL -> DEFEAT_ENEMIES;
            case SURVIVAL -> CLUTCH_SURVIVE;
            // USE throws, so onOutcome must never be called with a USE reason.
            case USE -> throw new IllegalArgumentException("USE mastery is not a quest trigger");
        };
    }
}
