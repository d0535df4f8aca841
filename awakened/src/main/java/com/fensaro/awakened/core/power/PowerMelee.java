/*
 * Runs melee swings for players whose awakened power supplies a MeleeProfile. A swing passes the
 * profile, empty-hand and cadence checks, aims softly for a living target within the profile's
 * reach and cone, then either reports a miss or strikes: damage, then knockback, then a horizontal
 * push that keeps non-player targets apart, followed by the profile's onHit. Two maps keyed by
 * player UUID hold the last swing tick and, per target entity id, the tick of the last landed hit.
 * Both maps are cleared for a player on logout, respawn, dimension change and death, and entirely
 * on server stop.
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

@EventBusSubscriber(modid = "awakened")
public final class PowerMelee {

	/**
	 * Game tick of each player's last accepted swing, misses included.
	 */
	private static final Map<UUID, Long> LAST_SWING = new ConcurrentHashMap<>();
	/**
	 * Attacker UUID → target entity id → game tick of the last hit that dealt damage; read by the
	 * i-frame reopen check.
	 */
	private static final Map<UUID, Map<Integer, Long>> LAST_HIT = new ConcurrentHashMap<>();

	private static final double SEPARATION_GAIN = 0.25;
	private static final double SEPARATION_MAX = 0.3;

	/**
	 * Hit records older than this many ticks are dropped the next time that attacker lands a hit.
	 */
	private static final long HIT_WINDOW_FORGET_TICKS = 100;

	private PowerMelee() {
	}

	/**
	 * Returns null unless the player has a power, is awakened, is not suppressed and the power id
	 * is still registered; the power then builds the profile for this player.
	 */
	public static MeleeProfile profileOf(Player player) {
		if (player == null) return null;

		PowerData data = AwakenedAttachments.get(player);

		if (!data.hasPower() || !data.awakened() || PowerSuppression.isSuppressed(player)) return null;

		Power power = PowerRegistry.get(data.powerId());

		return power == null ? null : power.meleeProfile(player);
	}

	public static void swing(ServerPlayer player) {
		if (player == null || player.isSpectator()) return;

		MeleeProfile profile = profileOf(player);
		if (profile == null) return;

		if (profile.requiresEmptyHand() && !player.getMainHandItem().isEmpty()) return;

		long now = player.level().getGameTime();

		// The swing tick is stored before aiming, so a miss also uses up the cadence: with cadence
		// 10 and a swing at tick 100, further swings are ignored until tick 110.
		Long last = LAST_SWING.get(player.getUUID());
		if (last != null && now - last < profile.cadenceTicks(player)) return;
		LAST_SWING.put(player.getUUID(), now);

		LivingEntity target = AimUtil.aimedLivingSoft(player, profile.reach(player), profile.coneHalfDegrees(player),
				e -> e != player && e.isAlive() && !e.isSpectator() && profile.accepts(player, e));

		if (target == null) {
			profile.onMiss(player);
			return;
		}

		boolean dealt = strike(player, target, profile, now);
		profile.onHit(player, target, dealt);
	}

	/**
	 * Returns -1 when the player has no swing recorded since the maps were last cleared.
	 */
	public static long lastSwingTick(Player player) {
		Long last = LAST_SWING.get(player.getUUID());

		return last == null ? -1 : last;
	}

	/**
	 * Only positive damage that Harm allows is attempted, but knockback and separation run whether
	 * or not damage landed.
	 */
	private static boolean strike(ServerPlayer player, LivingEntity target, MeleeProfile profile, long now) {
		float damage = profile.damage(player, target);

		boolean allowed = damage > 0 && Harm.allowed(player, target);

		boolean dealt = false;
		boolean reopened = false;
		int hadIFrames = 0;

		if (allowed) {
			int reopen = profile.reopenTicks(player);

			// If at least reopenTicks have passed since this attacker's last landed hit on this
			// target, the target's invulnerability frames are cleared so the hit is not swallowed;
			// a target never hit counts as hit long ago.
			if (reopen > 0 && now - lastHit(player, target) >= reopen) {
				hadIFrames = target.invulnerableTime;
				reopened = true;
				target.invulnerableTime = 0;
			}

			dealt = Dmg.hurtNoKnockback(target, (ServerLevel) player.level(), Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
		}

		if (dealt) {
			LAST_HIT.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).put(target.getId(), now);
			prune(player.getUUID(), now);
		} else if (reopened) {
			target.invulnerableTime = Math.max(target.invulnerableTime, hadIFrames);
		}

		double knockback = profile.knockback(player, target);

		if (knockback > 0) {
			Harm.knockback(player, target, knockback, player.getX(), player.getZ());
		}

		separate(player, target, profile.separation(player, target));

		return dealt;
	}

	/**
	 * Players are never pushed. Example: separation 1.5 at distance 0.5 gives a push of min(0.3,
	 * 1.0 × 0.25) = 0.25 along the flat direction from attacker to target.
	 */
	private static void separate(ServerPlayer player, LivingEntity target, double separation) {
		if (separation <= 0 || target instanceof Player) return;

		Vec3 away = new Vec3(target.getX() - player.getX(), 0, target.getZ() - player.getZ());
		double dist = away.length();

		if (dist >= separation) return;

		// At almost zero distance there is no direction to normalise, so the attacker's flattened
		// look direction is used.
		Vec3 dir = dist < 0.0001 ? AimUtil.lookFlat(player) : away.scale(1 / dist);
		double push = Math.min(SEPARATION_MAX, (separation - dist) * SEPARATION_GAIN);

		Harm.push(player, target, dir.x * push, 0, dir.z * push);
	}

	private static long lastHit(ServerPlayer player, LivingEntity target) {
		Map<Integer, Long> hits = LAST_HIT.get(player.getUUID());
		Long tick = hits == null ? null : hits.get(target.getId());

		// Long.MIN_VALUE / 2 keeps now - tick from overflowing while staying far enough back to
		// pass any reopen check.
		return tick == null ? Long.MIN_VALUE / 2 : tick;
	}

	private static void prune(UUID attacker, long now) {
		Map<Integer, Long> hits = LAST_HIT.get(attacker);

		if (hits != null) hits.values().removeIf(tick -> now - tick > HIT_WINDOW_FORGET_TICKS);
	}

	/**
	 * Drops this player's records as attacker; records where the player was a target stay in other
	 * attackers' maps until those are pruned.
	 */
	public static void clearPlayer(Player player) {
		if (player != null) {
			LAST_SWING.remove(player.getUUID());
			LAST_HIT.remove(player.getUUID());
		}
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

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player dead) clearPlayer(dead);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		clearAll();
	}

}
