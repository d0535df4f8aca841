/*
 * Stashes a player's running command slots in memory, clears their rules through the rule engine,
 * and can later hand each stashed slot back to the engine to restart it. A call to pause must come
 * before resume; resume consumes the stash, and forget or forgetAll discard it without restarting
 * anything.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Rules paused while running, kept so they can be resumed. In memory only.
 */
final class SealedRules {

    /**
     * Keyed by player UUID; the inner map goes from slot index to the slot as it was when paused.
     */
    private static final Map<UUID, Map<Integer, RuleSlot>> PAUSED = new ConcurrentHashMap<>();

    private SealedRules() {
    }

    /** Keep the running slots, then clear the caster's rules. */
    static void pause(ServerPlayer player) {
        CommandData rules = CommandData.of(player);
        Map<Integer, RuleSlot> running = new LinkedHashMap<>();
        // Only slots 0 to 4 are checked.
        for (int i = 0; i < 5; i++) {
            RuleSlot slot = rules.slot(i);
            if (slot.on()) {
                running.put(i, slot);
            }
        }
        RuleEngine.clearCaster(player);
        // No entry is stored when nothing was running, so a later resume finds nothing and
        // returns.
        if (!running.isEmpty()) {
            PAUSED.put(player.getUUID(), running);
        }
    }

    static void resume(ServerPlayer player, PowerData data) {
        // Removing the entry means each pause resumes at most once, and a dead player's stash is
        // still thrown away.
        Map<Integer, RuleSlot> running = PAUSED.remove(player.getUUID());
        if (running != null && player.isAlive()) {
            boolean any = false;
            for (Map.Entry<Integer, RuleSlot> entry : running.entrySet()) {
                any |= RuleEngine.resume(player, data, entry.getKey(), entry.getValue());
            }
            // If no slot came back, stamina is left as it was.
            if (!any) return;
            // stamina may not exceed the max less what the active rules hold
            if (!data.infiniteStamina()) {
                // For example, with max 100 and 30 held by active rules, a stamina of 90 is
                // lowered to 70.
                float ceiling = Math.max(0.0F,
                        StaminaSystem.max(player) - CommandStamina.activeSum(player, CommandData.of(player)));
                if (data.stamina() > ceiling) {
                    data.setStamina(ceiling);
                }
            }
            CommandStamina.hold(player);
            return;
        }
    }

    static void forget(UUID casterId) {
        PAUSED.remove(casterId);
    }

    static void forgetAll() {
        PAUSED.clear();
    }
}
