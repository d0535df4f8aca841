/*
 * Static effect helpers shared by the cryokinetic abilities, all run on the server level. Small
 * particle layers (crystals, glints, ICE_CRUMBS bursts) and two private builders (iceChunks,
 * frostSplash) are combined into per-ability set-pieces: the freeze wave, breath cone, encase
 * block, shard launch/trail/impact/hit, slide wake and rampart stages. Effects are built from
 * vanilla particles, sounds, Vfx display blocks and GlacierEntity crystals. Most sizes, counts and
 * lifetimes are randomised from level.random, so every call looks slightly different.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Shared Cryokinetic VFX vocabulary: reusable primitives plus a few authored
 * set-pieces. Ice colour is the {@link #FROST} tint.
 */
public final class CryoFx {
	/** Frost-white tint for fx. */
	static final int FROST = 0x66E0FF;

	private CryoFx() {}

	// ---- shared particle layers, reused across abilities ---------------------

	/** Loose snowflakes plus snowball bits around {@code p}. */
	static void crystals(ServerLevel level, Vec3 p, int count, double spread) {
		// Snowball bits are a third of count, but at least one, so small counts still show debris.
		Fx.burst(level, ParticleTypes.SNOWFLAKE, p, count, spread, 0.03);
		Fx.burst(level, ParticleTypes.ITEM_SNOWBALL, p, Math.max(1, count / 3), spread * 0.7, 0.05);
	}

	/** Crystal sparkle/glint — the "ice catching light" layer. */
	static void glints(ServerLevel level, Vec3 p, int count, double spread) {
		Fx.burst(level, ParticleTypes.END_ROD, p, count, spread, 0.0);
		Fx.burst(level, ParticleTypes.SNOWFLAKE, p, count, spread, 0.0);
	}

	// ---- Frozen Solid: the radial pulse -------------------------------------

	/** The freeze wave: a frost sphere, a frost ring at {@code groundAt},
	 *  crystal dust and glints, and two sounds. */
	static void frostBurst(ServerLevel level, Vec3 center, double radius, Vec3 groundAt) {
		// Sphere is drawn at 70% of the ring radius; for radius 3.2 the crystal layer gets
		// (int)19.2 = 19 motes and the glints (int)9.6 = 9.
		Vfx.sphere(level, center, radius * 0.7, FROST, 9);
		Vfx.ring(level, groundAt, radius, FROST, 10);
		crystals(level, center, (int) (radius * 6), radius * 0.5);
		glints(level, center, (int) (radius * 3), radius * 0.5);
		Fx.sound(level, center, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0F, 0.7F);
		Fx.sound(level, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.7F, 1.2F);
	}

	// ---- Frost Breath: the sustained beam, in motes -------------------------

	/** One tick of the breath cone: motes from just below {@code eye},
	 * streaming along {@code look} out to {@code range}, the spread widening
	 * with distance. Sparse by design: snowflakes plus occasional ash and
	 * snowball bits carry the cone.
	 */
	static void frostBreath(ServerLevel level, Vec3 eye, Vec3 look, double range) {
		// Basis around the look direction: right flat, up camera-local.
		Vec3 right = look.cross(new Vec3(0, 1, 0));
		// When look is nearly vertical, look × up is close to zero; a fixed east axis keeps the
		// basis defined.
		if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
		right = right.normalize();
		// right × look gives an up vector perpendicular to both, so offsets spread the cone in its
		// own cross-section.
		Vec3 up = right.cross(look).normalize();
		// Start just below the eyes.
		var src = eye.subtract(up.scale(0.28));
		// Sixteen motes per call: six also emit ash (i = 0,3,…,15) and four emit snowball bits (i
		// = 0,5,10,15).
		for (int i = 0; i < 16; i++) {
			// One random t places the mote and widens its spread together; e.g. t=0.5, range 5
			// gives distance 2.9 and spread 0.395 on each axis.
			double t = level.random.nextDouble();
			double dist = 0.4 + t * range;
			double spread = 0.12 + t * 0.55;
			Vec3 off = right.scale((level.random.nextDouble() * 2.0 - 1.0) * spread)
					.add(up.scale((level.random.nextDouble() * 2.0 - 1.0) * spread));
			Vec3 p = src.add(look.scale(dist)).add(off);
			Vec3 vel = look.scale(0.28).add(off.scale(0.04));
			// With count 0, sendParticles treats the three offsets as a direction scaled by speed
			// 1.0, so each mote drifts along look plus a little of its offset.
			level.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y, p.z, 0, vel.x, vel.y, vel.z, 1.0);
			if (i % 3 == 0) {
				level.sendParticles(ParticleTypes.WHITE_ASH, p.x, p.y, p.z, 0, vel.x * 0.6, vel.y * 0.6, vel.z * 0.6, 1.0);
			}
			if (i % 5 == 0) {
				level.sendParticles(ParticleTypes.ITEM_SNOWBALL, p.x, p.y, p.z, 0, vel.x, vel.y, vel.z, 1.0);
			}
		}
	}

	// ---- encase: an ice block around a target -------------------------------

	/** An ice block encasing a target, with crystals, glints and sounds.
	 *  {@code feet} = the target's hitbox floor centre. */
	static void encase(ServerLevel level, Vec3 feet, double width, double height, int lifetime) {
		// Padding makes the ice block slightly larger than the hitbox; the block centre sits at
		// half the unpadded height, so the padding splits evenly above and below.
		double w = width + 0.35;
		double h = height + 0.3;
		Vec3 center = feet.add(0, height / 2.0, 0);
		Vfx.block(level, center, Blocks.ICE, w, h, w, lifetime, 0);
		crystals(level, center, 28, w * 0.6);
		glints(level, center, 10, w * 0.6);
		Fx.sound(level, center, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.3F, 0.6F);
		Fx.sound(level, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0F, 0.8F);
	}

	// ---- Cold Snap: the shard and its trail ---------------------------------

	/** The throw: ice crumbs at the hand plus throw sounds. */
	static void shardLaunch(ServerLevel level, Vec3 hand) {
		Fx.burst(level, ICE_CRUMBS, hand, 8, 0.15, 0.1);
		Fx.sound(level, hand, SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.0F, 1.25F);
		Fx.sound(level, hand, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.5F, 1.9F);
	}

	/** Comet tail: small ice shards tumbling off the flying chunk. */
	static void icicleTrail(ServerLevel level, Vec3 at) {
		// Two tumbling cubes per tick, 0.15 to 0.30 in size, jittered ±0.15 on each axis, living 5
		// to 8 ticks with a random 0 to 90 degree turn.
		for (int i = 0; i < 2; i++) {
			double s = 0.15 + level.random.nextDouble() * 0.15;
			Vec3 p = at.add((level.random.nextDouble() - 0.5) * 0.3,
					(level.random.nextDouble() - 0.5) * 0.3,
					(level.random.nextDouble() - 0.5) * 0.3);
			Vfx.block(level, p, level.random.nextBoolean() ? Blocks.ICE : Blocks.PACKED_ICE,
					s, s, s, 5 + level.random.nextInt(4), level.random.nextFloat() * 90);
		}
		Fx.burst(level, ICE_CRUMBS, at, 4, 0.08, 0.0);
	}

	/** Impact on terrain: crumbs, a few thrown chunks and a glass break. */
	static void shardImpact(ServerLevel level, Vec3 p) {
		Fx.burst(level, ICE_CRUMBS, p, 14, 0.25, 0.1);
		iceChunks(level, p, 3, 0.12, 0.2, 0.18);
		Fx.sound(level, p, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7F, 1.5F);
	}

	/** The wake of Glacial Slide: a thin packed-ice slab under the feet plus a
	 *  few snowflakes. */
	static void iceTrail(ServerLevel level, Vec3 feet) {
		// The 0.3-tall slab is centred 0.12 below the feet, so its top sits 0.03 above them.
		Vfx.block(level, feet.add(0, -0.12, 0), Blocks.PACKED_ICE, 1.5, 0.3, 1.5, 18, 0);
		Fx.burst(level, ParticleTypes.SNOWFLAKE, feet.add(0, 0.05, 0), 2, 0.35, 0.0);
	}

	/** Hit on a living {@code target}: crumbs, chunks, a frost splash and a crystal burst. */
	static void javelinHit(ServerLevel level, LivingEntity target) {
		// Effects centre at mid-height of the target's box; the splash uses the feet position
		// instead.
		Vec3 center = target.position().add(0, target.getBbHeight() * 0.5, 0);
		Fx.sound(level, center, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.2F, 0.8F);
		Fx.burst(level, ICE_CRUMBS, center, 20, target.getBbWidth() * 0.4, 0.15);
		iceChunks(level, center, 3, 0.16, 0.28, 0.24);
		frostSplash(level, target.position(), 1, 0.7);
		crystalBurst(level, center, 3, 0.9, 0.18);
		Fx.sound(level, center, SoundEvents.GLASS_HIT, SoundSource.PLAYERS, 1.0F, 1.3F);
	}

	/** Low packed-ice panels scattered on the ground around {@code feet}. */
	private static void frostSplash(ServerLevel level, Vec3 feet, int count, double radius) {
		// Probes for ground starting half a block above the feet, so all panels share one floor
		// height 0.06 above it.
		double floor = AimUtil.groundedPosition(level, feet.add(0, 0.5, 0)).y;
		for (int i = 0; i < count; i++) {
			// Each panel gets its own sector of the circle plus up to 0.6 of a sector of jitter;
			// with count 1 the angle falls anywhere in the first 60% of a turn.
			double a = (i + level.random.nextDouble() * 0.6) / count * Math.PI * 2.0;
			// Distance from the feet is 35% to 100% of radius.
			double r = radius * (0.35 + level.random.nextDouble() * 0.65);
			double s = 0.4 + level.random.nextDouble() * 0.5;
			Vec3 at = new Vec3(feet.x + Math.cos(a) * r, floor + 0.06, feet.z + Math.sin(a) * r);
			Vfx.block(level, at, Blocks.PACKED_ICE, s, 0.12, s * (1.2 + level.random.nextDouble()),
					30 + level.random.nextInt(15), (float) Math.toDegrees(-a) + 90);
		}
	}

	/** Vanilla's broken-ice crumbs — the heavier debris tier. */
	private static final net.minecraft.core.particles.BlockParticleOption ICE_CRUMBS =
			new net.minecraft.core.particles.BlockParticleOption(
					net.minecraft.core.particles.ParticleTypes.BLOCK,
					Blocks.ICE.defaultBlockState());

	/** Tick count handed to {@link GlacierEntity} for the crystal burst. */
	private static final int BURST_TICKS = 22;

	/** Spinning ice chunks thrown outward from {@code from} on random headings,
	 *  landing on the ground below. Sizes vary between {@code minSize} and
	 *  {@code maxSize}. */
	private static void iceChunks(ServerLevel level, Vec3 from, int count,
			double minSize, double maxSize, double speed) {
		// Ground height under the origin.
		double floor = AimUtil.groundedPosition(level, from).y;
		for (int i = 0; i < count; i++) {
			double a = level.random.nextDouble() * Math.PI * 2.0;
			double s = minSize + level.random.nextDouble() * (maxSize - minSize);
			// Horizontal speed is 60% to 100% of speed on a random heading, with an upward kick of
			// 0.12 to 0.30.
			double v = speed * (0.6 + level.random.nextDouble() * 0.4);
			Vec3 vel = new Vec3(Math.cos(a) * v, 0.12 + level.random.nextDouble() * 0.18, Math.sin(a) * v);
			// One chunk in three is plain ice, the rest packed ice; lifetimes run 28 to 37 ticks
			// and spin 18 to 38.
			Block block = level.random.nextInt(3) == 0 ? Blocks.ICE : Blocks.PACKED_ICE;
			Vfx.blockThrown(level, from, block.defaultBlockState(), s, s, s,
					28 + level.random.nextInt(10), (float) Math.toDegrees(a), vel,
					floor + s / 2.0, 18f + level.random.nextFloat() * 20f);
		}
	}

	/** Spiked ice crystals bursting from {@code center}. */
	private static void crystalBurst(ServerLevel level, Vec3 center, int count,
			double length, double radius) {
		// The burst shape is random from level.random and lasts BURST_TICKS.
		GlacierEntity.spawn(level, GlacierShape.burst(center, count, length, radius, level.random), BURST_TICKS);
	}

	/** Rampart start: snow and crystals at the ground, with sounds. */
	static void rampartOnset(ServerLevel level, Vec3 ground) {
		crystals(level, ground.add(0, 0.3, 0), 30, 1.2);
		Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
				ground.add(0, 0.1, 0), 30, 1.6, 0.08);
		Fx.sound(level, ground, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.2F, 0.6F);
		Fx.sound(level, ground, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.4F, 0.5F);
	}

	// ---- rampart: the wall grows from the floor -----------------------------

	/** Snow puffs for one column of the wall, at its base and middle. */
	static void rampartColumn(ServerLevel level, Vec3 feet, double width, double height) {
		Fx.burst(level, net.minecraft.core.particles.ParticleTypes.ITEM_SNOWBALL,
				feet.add(0, 0.3, 0), 4, width * 0.6, 0.12);
		Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
				feet.add(0, height * 0.5, 0), 5, width * 0.6, 0.04);
	}

	/** Sounds as the wall's front edge rises. */
	static void rampartFront(ServerLevel level, Vec3 front) {
		Fx.sound(level, front, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.5F, 0.45F);
		Fx.sound(level, front, SoundEvents.POWDER_SNOW_PLACE, SoundSource.PLAYERS, 1.2F, 0.6F);
	}

	// ---- rampart: ambience and shatter --------------------------------------

	/** Cold haze off the wall's crest. */
	static void rampartHaze(ServerLevel level, Vec3 top, double width) {
		Fx.burst(level, net.minecraft.core.particles.ParticleTypes.SNOWFLAKE, top, 3, width * 0.5, 0.01);
		Fx.burst(level, net.minecraft.core.particles.ParticleTypes.WHITE_ASH, top, 2, width * 0.5, 0.0);
		Fx.burst(level, ICE_CRUMBS, top, 1, width * 0.4, 0.0);
	}

	/** A wall section shattering; {@code loud} adds the break sound. */
	static void rampartShatter(ServerLevel level, Vec3 at, boolean loud) {
		iceChunks(level, at, 2, 0.30, 0.55, 0.22);
		Fx.burst(level, ICE_CRUMBS, at, 8, 0.5, 0.15);
		crystals(level, at, 4, 0.5);
		// Quiet calls still throw chunks and crumbs; only the sound is dropped.
		if (loud) Fx.sound(level, at, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.5F, 0.55F);
	}

	/** An ice spike rising from {@code groundBase}, {@code height} tall. */
	static void iceSpike(ServerLevel level, Vec3 groundBase, double width, double height) {
		// The block is centred half its height up, so its base sits on groundBase.
		Vfx.block(level, groundBase.add(0, height / 2.0, 0), level.random.nextBoolean()
				? Blocks.ICE : Blocks.PACKED_ICE, width, height, width, 16, 0.0F);
		crystals(level, groundBase.add(0, height * 0.5, 0), 4, width);
	}

	/** A swirling frost field: swirling snow, ice spikes, ground frost. */
	static void blizzardTick(ServerLevel level, Vec3 center, double radius, long tick) {
		for (int i = 0; i < 30; i++) {
			// Thirty points rotating 0.16 radians per tick, over five rings and nine heights.
			double a = (i / 30.0) * Math.PI * 2 + tick * 0.16;
			double r = radius * (0.4 + 0.6 * ((i % 5) / 4.0));
			Vec3 p = center.add(Math.cos(a) * r, 0.2 + (i % 9) * 0.55, Math.sin(a) * r);
			Fx.burst(level, ParticleTypes.SNOWFLAKE, p, 1, 0.15, 0.03);
			if (i % 3 == 0) Fx.burst(level, ParticleTypes.WHITE_ASH, p, 1, 0.18, 0.0);
		}
		// Heavier falling snow through the whole field.
		if (tick % 2 == 0) Fx.burst(level, ParticleTypes.SNOWFLAKE, center.add(0, 0.15, 0), 10, radius * 0.95, 0.0);
		// An occasional ice spike between 0.35 and 0.95 of the radius.
		if (tick % 11 == 0) {
			double a = level.random.nextDouble() * Math.PI * 2;
			double r = radius * (0.35 + level.random.nextDouble() * 0.6);
			iceSpike(level, center.add(Math.cos(a) * r, 0, Math.sin(a) * r), 0.4, 1.3 + level.random.nextDouble());
		}
		// Ground frost crust.
		if (tick % 16 == 0) {
			double a = level.random.nextDouble() * Math.PI * 2;
			double r = level.random.nextDouble() * radius;
			Vfx.block(level, center.add(Math.cos(a) * r, -0.1, Math.sin(a) * r), Blocks.PACKED_ICE,
					1.7, 0.3, 1.7, 30, 0.0F);
		}
	}

	/** The storm's onset: a ring of ten ice spikes erupts, a frost ring sweeps, then snow. */
	static void blizzardOnset(ServerLevel level, Vec3 center, double radius) {
		for (int i = 0; i < 10; i++) {
			double a = (i / 10.0) * Math.PI * 2;
			iceSpike(level, center.add(Math.cos(a) * radius * 0.8, 0, Math.sin(a) * radius * 0.8), 0.4,
					1.4 + (i % 3) * 0.4);
		}
		Vfx.ring(level, center.add(0, 0.1, 0), radius, FROST, 16);
		crystals(level, center.add(0, 1.2, 0), 60, radius);
		Fx.burst(level, ParticleTypes.SNOWFLAKE, center.add(0, 0.1, 0), 50, radius, 0.05);
		Fx.sound(level, center, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
		Fx.sound(level, center, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 1.0F, 0.7F);
	}
}
