package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.quest.QuestSystem;
import net.minecraft.server.level.ServerPlayer;

/**
 * Implemented on mobs that carry the Awakened system: bonus mastery and XP for killing them, a boss
 * flag, and a hook called on a credited kill.
 */
public interface AwakenedThreat {
    double bonusMastery();
    double bonusXp();
    /**
     * Mobs are not bosses unless they override this. By default the kill hook credits a boss kill
     * for bosses and does nothing for other mobs.
     */
    default boolean isBoss() { return false; }
    default void onCreditedKill(ServerPlayer killer) {
        if (isBoss()) creditBossKill(killer);
    }

    /** Counts a boss kill for the player: the progress tally, its sync and the boss quests. */
    static void creditBossKill(ServerPlayer killer) {
        AwakenedAttachments.progress(killer).bossDefeated();
        PowerService.syncProgress(killer);
        QuestSystem.onBossDefeated(killer);
    }
}
