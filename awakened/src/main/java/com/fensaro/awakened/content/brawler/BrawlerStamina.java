package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;

/** Brawler-internal stamina accounting for move costs and punch income. */
final class BrawlerStamina {
    private BrawlerStamina() {}

    /** Bank {@code amount} stamina, capped at max; syncs only when something changed. */
    static void give(ServerPlayer player, float amount) {
        // Zero or negative amounts are ignored, with no data read and no sync.
        if (amount <= 0) return;
        PowerData data = PowerService.data(player);
        float max = StaminaSystem.max(player);
        // When already full there is no write and no sync. Otherwise the result is capped at max.
        if (data.stamina() >= max) return;
        data.setStamina(Math.min(max, data.stamina() + amount));
        PowerService.sync(player);
    }

    /** Try to spend {@code cost}. {@code false} = can't afford and nothing is charged. Infinite stamina spends nothing.
     *  Does not sync. */
    static boolean take(ServerPlayer player, float cost) {
        PowerData data = PowerService.data(player);
        if (!StaminaSystem.canAfford(data, cost)) return false;
        // Clamped at 0 in case canAfford admits a cost above the current stamina. Callers must
        // sync.
        if (!data.infiniteStamina()) data.setStamina(Math.max(0, data.stamina() - cost));
        return true;
    }
}
