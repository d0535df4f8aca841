/*
 * Spawns short-lived hydrokinetic effects: each public method builds one VFX entity (splash, ring,
 * puddle or stream) tinted by HydroPalette for the wet or dry look, with some adding vanilla
 * particles and a sound. Every lifetime passes through life, which clamps it to 2..30 ticks, so a
 * puddle asked to last 100 ticks still vanishes after 30.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Hydrokinetic visuals built from VFX entities plus a small droplet scatter,
 * colored by the wet or dry palette.
 */
public final class HydroFx {

	private HydroFx() {}

	/** Upper bound on effect lifetimes, in ticks. */
	private static final int MAX_LIFE = 30;

	private static int rgb(boolean wet) {
		return HydroPalette.rgb(wet);
	}

	private static float opacity(boolean wet) {
		return HydroPalette.opacity(wet);
	}

	/** Impact splash, flattened along the surface normal. */
	public static void splash(
		ServerLevel level, Vec3 pos, Vec3 normal, double size, boolean wet
	) {
		// The effect is nudged 0.1 along the normal and the droplets 0.2, so neither spawns inside
		// the surface hit; lifetime grows with size (size 2 gives 14 + 8 = 22 ticks).
		Vfx.effect(VfxEntity.Kind.WATER_SPLASH, pos.add(normal.scale(0.1)))
			.scale(size)
			.along(normal)
			.color(rgb(wet))
			.intensity(opacity(wet))
			.lifetime(life(14 + (int) (size * 4)))
			.spawn(level);
		// Size 1 gives 18 droplets with 0.35 spread; the splash sound then plays at volume 0.8 and
		// pitch 1.3, growing louder and lower as size rises.
		droplets(level, pos.add(normal.scale(0.2)), (int) (8 + size * 10), size * 0.35, wet);
		sound(level, pos, SoundEvents.PLAYER_SPLASH, 0.6f + (float) size * 0.2f,
			1.5f - (float) size * 0.2f);
	}

	/** Expanding ring along the surface normal. */
	public static void impactRing(
		ServerLevel level, Vec3 pos, Vec3 normal, double radius, boolean wet
	) {
		Vfx.effect(VfxEntity.Kind.WATER_RING, pos.add(normal.scale(0.05)))
			.scale(radius)
			.along(normal)
			.color(rgb(wet))
			.intensity(opacity(wet))
			.lifetime(life(12))
			.spawn(level);
	}

	/** Pool held over an area for the given ticks. */
	public static void puddle(
		ServerLevel level, Vec3 pos, Vec3 normal, double radius, int ticks, boolean wet
	) {
		Vfx.effect(VfxEntity.Kind.WATER_PUDDLE, pos.add(normal.scale(0.05)))
			.scale(radius)
			.along(normal)
			.color(rgb(wet))
			.intensity(opacity(wet))
			.lifetime(life(ticks))
			.spawn(level);
	}

	/**
	 * Splash droplets; wet casts add bubble pops, dry casts a faint mist
	 * instead.
	 */
	public static void droplets(
		ServerLevel level, Vec3 pos, int count, double spread, boolean wet
	) {
		Fx.burst(level, ParticleTypes.SPLASH, pos, count, spread, 0.12);
		if (wet) {
			// Secondary particles scale with count: 18 droplets add 4 bubble pops when wet or 2
			// smoke puffs when dry, and at least 1 either way.
			Fx.burst(level, ParticleTypes.BUBBLE_POP, pos, Math.max(1, count / 4), spread, 0.02);
		} else {
			Fx.burst(level, ParticleTypes.WHITE_SMOKE, pos, Math.max(1, count / 8), spread * 0.6, 0.01);
		}
	}

	/** Water ribbon streaming from one point to another. */
	public static void ribbon(ServerLevel level, Vec3 from, Vec3 to, boolean wet) {
		ribbon(level, from, to, wet, 10);
	}

	/** Sound in the players' category. */
	public static void sound(
		ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch
	) {
		Fx.sound(level, pos, sound, SoundSource.PLAYERS, volume, pitch);
	}

	private static int life(int ticks) {
		// Clamps to 2..30: 22 stays 22, 40 becomes 30, and 0 becomes 2.
		return Math.min(MAX_LIFE, Math.max(2, ticks));
	}

	public static void ribbon(
		ServerLevel level, Vec3 from, Vec3 to, boolean wet, int ticks
	) {
		Vec3 off = to.subtract(from);
		Vfx.effect(VfxEntity.Kind.WATER_STREAM, from)
			.scale(0.09 + Math.min(0.06, off.length() * 0.006))
			.secondary(off)
			.color(rgb(wet))
			.intensity(opacity(wet))
			.lifetime(life(ticks))
			.spawn(level);
		Fx.burst(level, ParticleTypes.SPLASH, from, 4, 0.15, 0.05);
	}
}
