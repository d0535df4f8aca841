/*
 * Resolves where a hydrokinetic cast draws water from and supplies the helpers that abilities run
 * through. resolve picks a Source in a fixed priority; peek pairs it with an origin point, and
 * take does the same while clearing the bearer's fire and draining the vessel. damage and hit turn
 * a Cast into mastery-scaled, wet-boosted, player-attributed damage, and show draws the water
 * travelling from origin to target. The nearby-water check is a block scan memoized per player in
 * BODY_CACHE for a few ticks, since resolve may run every tick for sustained casts.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared machinery for the hydrokinetic abilities. The water source is
 * resolved in order: the Nether (no water), rain, standing in water, a body
 * of water within reach, the bearer's vessel, and otherwise plain air.
 *
 * <p><b>Wet</b> casts hit 25% harder.
 */
public final class Hydro {

	public static final float WET_BONUS = 0.25f;
	/**
	 * Reach for both the water-body count and the nearest-water search.
	 */
	public static final double NEARBY_RANGE = 12;

	/** Minimum water source blocks in reach for {@link Source#NEARBY}. */
	private static final int MIN_BODY_SOURCES = 6;
	/** Server ticks to reuse a {@link #hasWaterBody} result between rescans. */
	private static final int BODY_CACHE_TICKS = 10;

	private Hydro() {}

	private static final DustParticleOptions WATER_DUST =
		Fx.dust(0x2E8DFF, 1.5f);
	private static final DustParticleOptions MIST_DUST =
		Fx.dust(0xB8DCF0, 0.9f);

	/**
	 * {@link #hasWaterBody} memo, weak-keyed so a logged-out bearer drops off.
	 * Value: {@code [gameTime, 0/1]}.
	 */
	private static final Map<ServerPlayer, long[]> BODY_CACHE = new WeakHashMap<>();

	/**
	 * NETHER and AIR are dry; VESSEL is wet but not free.
	 */
	public enum Source {
		RAIN, STANDING, NEARBY, VESSEL, AIR, NETHER;

		public boolean wet() {
			return this != AIR && this != NETHER;
		}

		/** Free sources aren't drained from the vessel. */
		public boolean free() {
			return this == RAIN || this == STANDING || this == NEARBY;
		}
	}

	/**
	 * A resolved water source and the point the cast draws from (hand, feet,
	 * above the eyes, or a nearby water block).
	 */
	public record Cast(Source source, Vec3 origin) {
		public boolean wet() {
			return source.wet();
		}
	}

	public static Source resolve(ServerPlayer player) {
		ServerLevel level = player.level();
		// Checked first, so a bearer standing in water in the Nether still resolves to NETHER.
		if (level.dimension() == Level.NETHER) {
			return Source.NETHER;
		}
		if (level.isRainingAt(player.blockPosition())) {
			return Source.RAIN;
		}
		if (player.isInWater() || player.isUnderWater()) {
			return Source.STANDING;
		}
		if (hasWaterBodyCached(player)) {
			return Source.NEARBY;
		}
		// The vessel comes after every free source, so it is drained only when no free water is
		// available.
		if (VesselItem.available(player) > 0) {
			return Source.VESSEL;
		}
		return Source.AIR;
	}

	/**
	 * The cast a player would make right now, without draining the vessel.
	 */
	public static Cast peek(ServerPlayer player) {
		Source src = resolve(player);
		return new Cast(src, originOf(player, src));
	}

	/**
	 * Takes a cast: puts the bearer out (water negates fire), drains the
	 * vessel if that is the source, and resolves the origin. Sustained casts
	 * drain per tick via {@link #takeTick}.
	 */
	public static Cast take(ServerPlayer player, float want) {
		// Fire is cleared on every cast, whatever the source, before anything else.
		player.clearFire();
		Cast cast = peek(player);
		if (cast.source() == Source.VESSEL) {
			VesselItem.drain(player, want);
			// Only a vessel drain changes synced state, so sync is skipped for free or dry
			// sources.
			PowerService.sync(player);
		}
		return cast;
	}

	/**
	 * The per-tick drain of a sustained cast: drains the vessel only when it
	 * is the source.
	 */
	public static Source takeTick(ServerPlayer player, float want) {
		// Resolved fresh each tick, so a sustained cast switches source as the bearer moves into
		// or out of rain or water.
		Source src = resolve(player);
		if (src == Source.VESSEL) {
			VesselItem.drain(player, want);
		}
		return src;
	}

	/** Player-attributed damage. */
	public static DamageSource source(ServerPlayer player) {
		return Dmg.by(player, DamageTypes.PLAYER_ATTACK);
	}

	public static boolean hit(ServerPlayer player, Entity target, float amount) {
		// The target's fire is put out before the damage is applied.
		target.clearFire();
		return Dmg.hurt(target, player.level(), source(player), amount);
	}

	/** Ability damage scaled by mastery and the wet multiplier. */
	public static float damage(
		ServerPlayer player,
		Ability ability,
		float base,
		Cast cast
	) {
		// The mastery-scaled base is multiplied by 1.25 when wet: a scaled 8.0 becomes 10.0, and a
		// dry cast keeps 8.0.
		return (
			MasteryScaling.scaledDamage(base, player, ability.balanceKey()) *
			(cast.wet() ? 1.0f + WET_BONUS : 1.0f)
		);
	}

	/**
	 * Draws a cast: a ribbon from the origin when the source is wet, a
	 * condensing mist when it is not — plus steam in the Nether.
	 */
	public static void show(ServerPlayer player, Cast cast, Vec3 castPoint) {
		ServerLevel level = player.level();
		if (cast.wet()) {
			// Only wet casts reach ribbon, so the stream it draws always uses the wet palette.
			ribbon(level, cast.origin(), castPoint, cast.source());
		} else {
			condense(level, castPoint);
			if (cast.source() == Source.NETHER) {
				evaporate(level, castPoint);
			}
		}
	}

	private static void water(ServerLevel level, Vec3 pos, int count, double spread) {
		Fx.burst(level, WATER_DUST, pos, count, spread, 0);
	}

	/**
	 * Water ribbon from where the water is to the cast point, drawn by
	 * {@link HydroFx#ribbon}; rain adds a drop burst above the cast point.
	 */
	private static void ribbon(ServerLevel level, Vec3 from, Vec3 to, Source src) {
		HydroFx.ribbon(level, from, to, true);
		if (src == Source.RAIN) {
			water(level, to.add(0, 1.4, 0), 8, 0.7);
		}
	}

	/**
	 * Six mist motes on a 1.2-radius ring around the cast point, each moving
	 * inward toward it.
	 */
	private static void condense(ServerLevel level, Vec3 pt) {
		for (int i = 0; i < 6; i++) {
			// Six motes spaced 60 degrees apart; even indices sit 0.4 above the cast point and odd
			// ones 0.3 below.
			double ang = i * (Math.PI / 3);
			Vec3 out = new Vec3(
				Math.cos(ang) * 1.2,
				i % 2 == 0 ? 0.4 : -0.3,
				Math.sin(ang) * 1.2
			);
			Vec3 p = pt.add(out);
			// A velocity of -0.12 × the offset points each mote back at the cast point, at about
			// 0.144 blocks per tick horizontally.
			Vec3 in = out.scale(-0.12);
			// With a count of 0, sendParticles treats the three offsets as a direction scaled by
			// the speed, so each mote moves inward instead of being scattered.
			level.sendParticles(MIST_DUST, p.x, p.y, p.z,
				0, in.x, in.y, in.z, 1);
		}
	}

	/** Water boils away: steam and a hiss. */
	public static void evaporate(ServerLevel level, Vec3 at) {
		Fx.burst(level, ParticleTypes.WHITE_SMOKE, at, 6, 0.2, 0.03);
		Fx.sound(
			level,
			at,
			SoundEvents.FIRE_EXTINGUISH,
			SoundSource.PLAYERS,
			0.3F,
			1.6F
		);
	}

	private static Vec3 originOf(ServerPlayer player, Source src) {
		return switch (src) {
			case RAIN -> player.getEyePosition().add(0, 1.5, 0);
			case STANDING -> player.position();
			case NEARBY -> {
				BlockPos near = nearestWater(player, NEARBY_RANGE);
				// Falls back to the feet when no water lies within the spherical range, which can
				// happen because hasWaterBody counts a box whose corners reach past it.
				yield near != null
					? Vec3.atCenterOf(near).add(0, 0.4, 0)
					: player.position();
			}
			case VESSEL, AIR, NETHER -> AimUtil.handPosition(player);
		};
	}

	/** {@link #hasWaterBody} reused for {@link #BODY_CACHE_TICKS} ticks. */
	private static boolean hasWaterBodyCached(ServerPlayer player) {
		long now = player.level().getGameTime();
		long[] entry = BODY_CACHE.get(player);
		// Rescans when there is no entry, when it is 10 or more ticks old (stored at 100: reused
		// through 109, rescanned at 110), or when game time has gone backwards.
		if (entry == null || now - entry[0] >= BODY_CACHE_TICKS || now < entry[0]) {
			entry = new long[] { now, hasWaterBody(player, NEARBY_RANGE) ? 1L : 0L };
			BODY_CACHE.put(player, entry);
		}
		return entry[1] == 1L;
	}

	/**
	 * Whether a body of water is in reach: counts water
	 * {@linkplain FluidState#isSource() source} blocks in a box of horizontal
	 * radius {@code range}, 4 below to 2 above the player. Flowing water does
	 * not count.
	 */
	private static boolean hasWaterBody(ServerPlayer player, double range) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		// With range 12, the box is 25 × 25 columns by 7 layers, 4375 positions, but the scan
		// stops at the sixth source block.
		int r = (int) Math.ceil(range);
		int sources = 0;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				for (int dy = -4; dy <= 2; dy++) {
					cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
					FluidState fluid = level.getFluidState(cursor);
					if (!fluid.isSource() || !fluid.is(FluidTags.WATER)) continue;
					if (++sources >= MIN_BODY_SOURCES) return true;
				}
			}
		}
		return false;
	}

	private static BlockPos nearestWater(ServerPlayer player, double range) {
		ServerLevel level = player.level();
		BlockPos center = player.blockPosition();
		int r = (int) Math.ceil(range);
		// Starting at range squared keeps only blocks whose centres lie within 12 blocks of the
		// player's exact position.
		double bestSq = range * range;
		BlockPos best = null;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int dx = -r; dx <= r; dx++) {
			for (int dz = -r; dz <= r; dz++) {
				for (int dy = -4; dy <= 2; dy++) {
					cursor.set(
						center.getX() + dx,
						center.getY() + dy,
						center.getZ() + dz
					);
					// Any water fluid counts here, flowing included, unlike the source-only count
					// in hasWaterBody.
					if (!level.getFluidState(cursor).is(FluidTags.WATER)) continue;
					double sq = player
						.position()
						.distanceToSqr(
							cursor.getX() + 0.5,
							cursor.getY() + 0.5,
							cursor.getZ() + 0.5
						);
					// Using <= means a later-scanned block wins a tie in distance.
					if (sq <= bestSq) {
						bestSq = sq;
						best = cursor.immutable();
					}
				}
			}
		}
		return best;
	}
}
