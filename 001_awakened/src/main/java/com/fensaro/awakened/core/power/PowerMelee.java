/*
 * Runs server-side melee swings for powers whose meleeProfile is not null. A swing checks the
 * profile, the empty-hand rule and the cadence, whose timestamp lives in LAST_SWING. It then aims
 * for a living target and strikes it. The strike deals damage, may clear the target's
 * invulnerability frames based on LAST_HIT, and applies knockback and a capped push. Both maps are
 * static and shared across players. The event handlers wipe a player's entries on logout, respawn,
 * dimension change and death, and wipe everything when the server stops.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server-side melee swings for powers that supply a {@link MeleeProfile}: a cadence gate, the aimed
 * target, damage with a per-target reopen window, knockback and a gentle separation push.
 */
@EventBusSubscriber(modid = "awakened")
public final class PowerMelee {

    /** uuid → gameTime of the last swing; the profile cadence gates against it. */
    private static final Map<UUID, Long> LAST_SWING = new ConcurrentHashMap<>();

    // attacker uuid → (target entity id → gameTime of the last hit that landed), read by the reopen window.
    private static final Map<UUID, Map<Integer, Long>> LAST_HIT = new ConcurrentHashMap<>();

    /** Push per block of overlap. */
    private static final double SEPARATION_GAIN = 0.25;
    /** Cap per push (blocks). */
    private static final double SEPARATION_MAX = 0.3;
    /**
     * Landed hits older than 100 ticks are dropped, but pruning only runs when that attacker lands
     * another hit.
     */
    private static final long HIT_WINDOW_FORGET_TICKS = 100L;

    /**
     * Has only static members, so it is never instantiated.
     */
    private PowerMelee() {}

    /** The player's live melee profile, or null when no power draws one (or it is sealed). */
    public static MeleeProfile profileOf(Player player) {
        if (player == null) return null;
        PowerData data = AwakenedAttachments.get(player);
        // Requires a power, the awakened state and no suppression; any failure gives null.
        if (!data.hasPower() || !data.awakened() || PowerSuppression.isSuppressed(player)) return null;
        com.fensaro.awakened.core.power.Power power = PowerRegistry.get(data.powerId());
        return power == null ? null : power.meleeProfile(player);
    }

    /** One swing attempt by the player: cadence gate, then strike the aimed target or report a miss. */
    public static void swing(ServerPlayer player) {
        if (player == null || player.isSpectator()) return;
        MeleeProfile profile = profileOf(player);
        if (profile == null) return;

        // Empty-hand profiles ignore swings made with an item in the main hand.
        if (profile.requiresEmptyHand() && !player.getMainHandItem().isEmpty()) return;

        long now = player.serverLevel().getGameTime();
        Long last = LAST_SWING.get(player.getUUID());
        // With the last swing at 100 and a cadence of 10, a swing at 105 is dropped and one at 110
        // goes ahead. The stamp is written before aiming, so a miss also uses up the cadence.
        if (last != null && now - last < profile.cadenceTicks(player)) return;
        LAST_SWING.put(player.getUUID(), now);

        // The filter excludes the swinger, dead entities and spectators, then lets the profile
        // refuse others.
        LivingEntity target = AimUtil.aimedLivingSoft(player, profile.reach(player), profile.coneHalfDegrees(player),
                entity -> entity != player
                        && entity.isAlive()
                        && !entity.isSpectator()
                        && profile.accepts(player, entity));
        if (target == null) {
            profile.onMiss(player);
            return;
        }

        boolean dealt = strike(player, target, profile, now);
        // onHit runs whenever a target was found, even if no damage landed.
        profile.onHit(player, target, dealt);
    }

    /** The game tick of this player's last swing, or -1 when they never swung. */
    public static long lastSwingTick(Player player) {
        Long last = LAST_SWING.get(player.getUUID());
        return last == null ? -1L : last;
    }

    /**
     * Damages one target (reopening its invulnerability window when the profile allows), then
     * applies knockback and separation whatever landed. Returns whether damage landed.
     */
    private static boolean strike(ServerPlayer player, LivingEntity target, MeleeProfile profile, long now) {
        // restored remembers the target's frames so they can be given back if the hurt call fails.
        float damage = profile.damage(player, target);
        // A damage of zero or less, or a hit that Harm forbids, skips damage but still allows
        // knockback and the push below.
        boolean dealt = damage > 0.0F && Harm.allowed(player, target);
        boolean reopened = false;
        int restored = 0;
        if (dealt) {
            // Clear the target's invulnerability frames when this player's last landed hit on it is old enough.
            int reopen = profile.reopenTicks(player);
            // lastHit's sentinel makes the very first hit always pass. With reopen 10 and a last
            // hit at 100, a hit at 108 keeps the frames and one at 110 clears them.
            if (reopen > 0 && now - lastHit(player, target) >= reopen) {
                restored = target.invulnerableTime;
                reopened = true;
                target.invulnerableTime = 0;
            }
            ServerLevel level = player.serverLevel();
            // Overwrites dealt with whether the hurt call actually landed.
            dealt = Dmg.hurtNoKnockback(target, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
        }

        if (dealt) {
            // Keyed by the target's int entity id, which is only unique within the running server.
            LAST_HIT.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).put(target.getId(), now);
            prune(player.getUUID(), now);
        } else if (reopened) {
            // Nothing landed: give the target back the invulnerability frames it had.
            target.invulnerableTime = Math.max(target.invulnerableTime, restored);
        }

        // Knockback and the push are applied whether or not damage landed.
        double recoil = profile.knockback(player, target);
        if (recoil > 0.0) {
            Harm.knockback(player, target, recoil, player.getX(), player.getZ());
        }
        separate(player, target, profile.separation(player, target));
        return dealt;
    }

    /** Pushes a non-player target out to the separation distance, a capped step at a time. */
    private static void separate(ServerPlayer player, LivingEntity target, double separation) {
        // Players are never pushed, and a separation of zero or less disables it.
        if (separation <= 0 || target instanceof Player) return;
        Vec3 away = new Vec3(target.getX() - player.getX(), 0, target.getZ() - player.getZ());
        double dist = away.length();
        if (dist >= separation) return;
        // Below 1e-4 blocks there is no usable direction, so the push follows the player's flat
        // look instead of dividing by near zero.
        Vec3 dir = dist < 1e-4 ? AimUtil.lookFlat(player) : away.scale(1.0 / dist);
        // With separation 1.0 at distance 0.2 the push is 0.8 × 0.25 = 0.2. With separation 2.0 at
        // distance 0.4 it would be 0.4, capped to 0.3.
        double push = Math.min(SEPARATION_MAX, (separation - dist) * SEPARATION_GAIN);
        Harm.push(player, target, dir.x * push, 0, dir.z * push);
    }

    private static long lastHit(ServerPlayer player, LivingEntity target) {
        Map<Integer, Long> hits = LAST_HIT.get(player.getUUID());
        Long tick = hits == null ? null : hits.get(target.getId());
        // Long.MIN_VALUE / 2 keeps now minus this value from overflowing while still exceeding any
        // reopen length.
        return tick == null ? Long.MIN_VALUE / 2 : tick;
    }

    /** Forgets hits older than the forget window. */
    private static void prune(UUID attacker, long now) {
        Map<Integer, Long> hits = LAST_HIT.get(attacker);
        if (hits == null) return;
        // Removes through the values view, so it edits this attacker's inner map in place.
        hits.values().removeIf(tick -> now - tick > HIT_WINDOW_FORGET_TICKS);
    }

    /**
     * Drops both the cadence stamp and every landed-hit record for this player.
     */
    public static void clearPlayer(Player player) {
        if (player == null) return;
        LAST_SWING.remove(player.getUUID());
        LAST_HIT.remove(player.getUUID());
    }

    public static void clearAll() {
        LAST_SWING.clear();
        LAST_HIT.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayer(event.getEntity());
    }

    /**
     * Only players are cleared; a dead mob's id stays in attackers' maps until pruning removes it.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player dead) clearPlayer(dead);
    }

    /**
     * Empties both maps so nothing carries over to the next server start in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearAll();
    }
}
