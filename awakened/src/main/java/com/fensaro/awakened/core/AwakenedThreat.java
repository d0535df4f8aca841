package com.fensaro.awakened.core;

import net.minecraft.server.level.ServerPlayer;

/**
 * Implemented on mobs that carry the Awakened system: bonus mastery and XP for killing them, a boss
 * flag, and a hook called on a credited kill.
 */
public interface AwakenedThreat {
    double bonusMastery();
    double bonusXp();
    /**
     * Mobs are not bosses unless they override this. The kill hook does nothing by default.
     */
    default boolean isBoss() { return false; }
    default void onCreditedKill(ServerPlayer killer) { }
}
