/*
 * Decides when a player becomes awakened, in two ways. mayAwaken gates an attempt tied to a damage
 * source: it checks the near-death switch, the player-damage rule, played minutes, then a chance
 * roll with a cool-down after a miss. onPlayerTick awakens players outright once a second when the
 * startAwakened rule is on. Misses are kept per UUID in memory only and dropped at logout, so a
 * restart or rejoin clears any cool-down.
 */
package com.fensaro.awakened.core.rules;

import com.fensaro.awakened.core.NearDeathAwaken;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Who may awaken, and at what point in their life. */
public final class AwakeningRules {
    /** Ticks a player must have existed before being awakened automatically. */
    private static final int START_DELAY_TICKS = 40;
    /** Game time of each player's last failed awakening roll. Kept in memory only. */
    private static final Map<UUID, Long> MISSED_AT = new ConcurrentHashMap<>();

    private AwakeningRules() { }

    /** Hooked from {@link ServerRuleEvents}, which owns the game bus for the whole group. */
    static void register(IEventBus gameBus) {
        gameBus.addListener(AwakeningRules::onPlayerTick);
        // Dropping the entry at logout keeps the map from growing with departed players.
        gameBus.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> MISSED_AT.remove(e.getEntity().getUUID()));
    }

    /** May this player, taking the given damage, awaken? */
    public static boolean mayAwaken(ServerPlayer player, DamageSource source) {
        if (!NearDeathAwaken.enabled(player.level().getServer())) return false;
        // When fromPlayerDamage is off, damage traced to another player, or to a mob that player
        // owns, can never trigger an awakening.
        if (!ServerRules.fromPlayerDamage() && PvpRules.byAnotherPlayer(source.getEntity(), player)) {
            return false;
        }
        // A fresh character can't awaken before the grace time has been played.
        double playedMinutes = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 20d / 60d;
        // PLAY_TIME is counted in ticks. Example: 36000 ticks / 20 / 60 = 30 minutes, so a grace
        // of 45 still refuses.
        if (playedMinutes < ServerRules.graceMinutes()) return false;

        double chance = ServerRules.awakenChance();
        // A chance of 1 or more skips the roll entirely and never records a miss.
        if (chance >= 1.0) return true;

        // If a stored miss is later than now, the cool-down is ignored and a new roll happens.
        // Example: with retryTicks 1200 and a miss at 5000, calls from 5000 to 6199 return false,
        // and at 6200 the player rolls again.
        long now = player.level().getGameTime();
        Long missed = MISSED_AT.get(player.getUUID());
        // After a failed roll, no new roll until the retry window has passed.
        if (missed != null && now >= missed && now - missed < ServerRules.retryTicks()) {
            return false;
        }
        // A hit clears the stored miss. A failed roll records the current time, which restarts the
        // window.
        if (player.getRandom().nextDouble() < chance) {
            MISSED_AT.remove(player.getUUID());
            return true;
        }
        MISSED_AT.put(player.getUUID(), now);
        return false;
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players are handled. Client copies of the tick event are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Checked once a second, after the start delay.
        if (player.tickCount < START_DELAY_TICKS || player.tickCount % 20 != 0) return;
        // The gates below make this idempotent. awaken is tried every second until the player is
        // awakened or a power change is pending.
        if (!ServerRules.startAwakened()) return;
        if (!player.isAlive() || player.isSpectator()) return;
        // Awakened already, or mid-way to being awakened through the selection flow.
        if (PowerService.data(player).awakened() || PowerService.powerChangePending(player)) return;
        // Nothing to grant.
        if (PowerRegistry.rollable().isEmpty()) return;

        PowerService.awaken(player);
    }
}
