/*
 * Applies two death penalties taken from ServerRules. At death, a player with a power loses a
 * configured percentage of the current power's mastery. At respawn, if losePowerOnDeath is on, the
 * power is cleared together with quest progress and the player is told. Both listeners are
 * attached by ServerRuleEvents.
 */
package com.fensaro.awakened.core.rules;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.MasteryData;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryFormula;
import com.fensaro.awakened.core.quest.QuestSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** What dying costs, and what survives it. */
final class DeathRules {
    private DeathRules() { }

    /** Hooked from {@link ServerRuleEvents}, which owns the game bus for the whole group. */
    static void register(IEventBus gameBus) {
        // Lowest priority, so listeners that cancel the death run first.
        gameBus.addListener(EventPriority.LOWEST, DeathRules::onDeath);
        // Highest priority: runs before other respawn listeners.
        gameBus.addListener(EventPriority.HIGHEST, DeathRules::onRespawn);
    }

    private static void onDeath(LivingDeathEvent event) {
        // A death that an earlier listener cancelled costs nothing.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        PowerData data = PowerService.data(player);
        if (!data.hasPower()) return;

        // The rule is a percent: 25 becomes 0.25, and zero or negative values turn the penalty
        // off.
        double loss = ServerRules.masteryLossPercent() / 100d;
        if (loss <= 0) return;

        MasteryData mastery = data.currentMastery();
        // Scale the total points down, then split them again into level and progress.
        double total = MasteryFormula.totalPoints(mastery.level(), mastery.progress()) * (1 - loss);
        int level = MasteryFormula.levelAt(total);
        mastery.set(level, total - MasteryFormula.totalPoints(level, 0));
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving through the End portal is not a death, so the power is kept.
        if (event.isEndConquered() || !ServerRules.losePowerOnDeath()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!PowerService.data(player).hasPower()) return;

        PowerService.clearPower(player);
        // Quest progress is reset along with the power.
        QuestSystem.resetForPowerChange(player);
        player.sendSystemMessage(
                Component.translatable("awakened.rules.power_lost").withStyle(ChatFormatting.GRAY));
    }
}
