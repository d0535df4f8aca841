package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.BlockCracks;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code heavy_hand} bend's sounds, particles, thrown chips and floor cracks.
 * Nothing here changes the target's motion.
 */
public final class HeavyHandFx {

	/** The bend hum prefix - {@code graviton_heavy_hand_bend_<casterId>}, one loop per caster. */
	private static final String HUM = "graviton_heavy_hand_bend_";

	/** How often the pinned creak tolls, in ticks. */
	private static final int PIN_CREAK_EVERY = 12;

	/** How far from the target a held floor's chips start, in blocks. */
	private static final double CHIP_REACH = 2.4;

	/** How often a held floor knocks, in ticks. */
	private static final int HOLD_KNOCK_EVERY = 6;

	/** How often a held floor spits a chip of itself, in ticks. */
	private static final int HOLD_CHIP_EVERY = 5;

	private HeavyHandFx() {}

	/** Grass-like surfaces chip as plain dirt; anything else chips as itself. */
	public static BlockState chip(BlockState floor) {
		// Plain dirt stands in for grass-like floors, so their chips and particles show as dirt
		// rather than as the surface block.
		if (floor.is(Blocks.GRASS_BLOCK)
				|| floor.is(Blocks.MYCELIUM)
				|| floor.is(Blocks.PODZOL)
				|| floor.is(Blocks.MOSS_BLOCK)
				|| floor.is(Blocks.DIRT_PATH)) {
			return Blocks.DIRT.defaultBlockState();
		}
		return floor;
	}

	/** One crack owner per body. */
	private static Object bodyCracks(LivingEntity body) {
		// Every crack this class makes on a body uses this one owner key, so pinLost and released
		// clear the cracks from sliding and landing together.
		return BlockCracks.owner(body, "heavy_hand_bend_body");
	}

	/** The clap. Short - the hum comes later. */
	static void press(ServerLevel level, ServerPlayer caster, LivingEntity target) {
		Fx.sound(level, centre(target), AwakenedSounds.HAND_GRIP.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
	}

	/**
	 * Every tick while the hand holds: the hum, a shake for a held player, chips of the
	 * floor thrown in toward the target and a periodic knock from the floor.
	 */
	static void holding(ServerLevel level, ServerPlayer caster, LivingEntity target, boolean lift, float grip, int ticks) {
		// The bend hum - per caster; volume and pitch track the grip.
		LoopSound.keep(target,
				HUM + caster.getId(),
				AwakenedSounds.HAND_BEND.get(),
				SoundSource.PLAYERS,
				0.45F + 0.35F * grip,
				(lift ? 0.95F : 0.75F) + 0.35F * grip);

		// A held player's camera shakes every third tick. Stronger grip shakes harder: 0.04 at no
		// grip, up to 0.12 at full grip.
		if (target instanceof ServerPlayer shaken && ticks % 3 == 0) {
			Fx.shakeFor(shaken, shaken.getEyePosition(), 4.0, 0.04F + 0.08F * grip, 2, 4);
		}

		Fx.Floor floor = Fx.floorUnder(level, target.getX(), target.getY() + 0.2, target.getZ(), 3);
		// Without a floor there are no chips and no knock, but the hum and shake above have
		// already run this tick.
		if (floor == null) {
			return;
		}

		// Chips fire on ticks 1, 6, 11 and so on, and knocks on ticks 0, 6, 12, so the two only
		// coincide every 30 ticks.
		if (ticks % HOLD_CHIP_EVERY == 1) {
			// One chip of the floor, thrown in toward the target from a random side.
			double a = level.random.nextDouble() * Math.PI * 2.0;
			// The ring starts CHIP_REACH beyond the target's edge. A 0.6-wide target gives r = 2.4
			// + 0.3 = 2.7.
			double r = CHIP_REACH + target.getBbWidth() * 0.5;
			Vec3 from = new Vec3(target.getX() + Math.cos(a) * r, floor.topY() + 0.12, target.getZ() + Math.sin(a) * r);
			double flight = 7.0;
			// At this speed a chip covers the r-block gap in about 7 ticks: 2.7 / 7 ≈ 0.39 per
			// tick. A lift throws the chip higher.
			Vec3 v = new Vec3(-Math.cos(a) * r / flight,
					lift ? 0.34 : 0.16,
					-Math.sin(a) * r / flight);
			Vfx.blockThrown(level, from, chip(floor.state()), 0.2, 0.2, 0.2, 26, (float) (level.random.nextDouble() * 360.0), v, floor.topY() + 0.1, 30.0F);
		}

		// The floor knocks.
		if (ticks % HOLD_KNOCK_EVERY == 0) {
			Fx.sound(level, new Vec3(target.getX(), floor.topY(), target.getZ()), floor.state().getSoundType().getHitSound(), SoundSource.PLAYERS, 0.2F + 0.2F * grip, 0.6F);
		}
	}

	/** The hum stops when the hold ends. */
	static void holdEnd(ServerPlayer caster, @Nullable LivingEntity target) {
		// The hum loop lives on the target, so without a target there is nothing to stop.
		if (target != null) {
			LoopSound.stop(target, HUM + caster.getId());
		}
	}

	/** The cast fell through; a little dirt is kicked up if the target is in this level. */
	static void fizzle(ServerLevel level, ServerPlayer caster, @Nullable LivingEntity target) {
		// A target in another level gets no dirt, and the sound plays at the caster instead.
		boolean here = target != null && target.level() == level;
		Fx.sound(level,
				here ? centre(target) : caster.position(),
				AwakenedSounds.SHEET_RELEASE.get(),
				SoundSource.PLAYERS,
				0.4F,
				1.5F);
		if (here) {
			dirt(level, target.position(), 4, 0.05);
		}
	}

	/** The yank snaps - the ground under the target comes with them. */
	static void yank(ServerLevel level, ServerPlayer caster, LivingEntity target, Vec3 wasFeet) {
		dirt(level, wasFeet, 8, 0.15);

		// The hole they were pulled out of.
		Fx.Floor floor = Fx.floorUnder(level, wasFeet.x, wasFeet.y + 0.2, wasFeet.z, 3);
		if (floor != null) {
			// Flung along the pull, toward the caster.
			Vec3 toCaster = caster.position().subtract(wasFeet).multiply(1.0, 0.0, 1.0);
			// If the caster stands right over the hole, normalizing a near-zero vector is avoided
			// and the chips fly straight up at 0.3.
			Vec3 dir = toCaster.lengthSqr() < 1.0e-6 ? Vec3.ZERO : toCaster.normalize();
			for (int i = 0; i < 2; i++) {
				// The two chips leave at 0.35 and 0.45 horizontally, so they spread out along the
				// pull.
				Vec3 v = dir.scale(0.35 + 0.1 * i).add(0.0, 0.3, 0.0);
				Vfx.blockThrown(level, wasFeet.add(0.0, 0.15, 0.0), chip(floor.state()), 0.25, 0.25, 0.25, 30, (float) (level.random.nextDouble() * 360.0), v, floor.topY() + 0.12, 28.0F);
			}
		}

		// The yank sounds halfway between the old feet and the caster.
		Fx.sound(level, wasFeet.add(caster.position()).scale(0.5), AwakenedSounds.HAND_YANK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
	}

	/** The shove: a sound and a kick of dirt at the target's feet. */
	static void shove(ServerLevel level, ServerPlayer caster, LivingEntity target) {
		Vec3 feet = target.position();
		Fx.sound(level, centre(target), AwakenedSounds.HAND_SHOVE.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
		dirt(level, feet, 6, 0.12);
	}

	/**
	 * Every tick of a slide while the target is near the floor: chips of the floor
	 * every other tick and cracks in the block beneath.
	 */
	static void sliding(ServerLevel level, LivingEntity target, int ticks) {
		Fx.Floor floor = Fx.floorUnder(level, target.getX(), target.getY() + 0.2, target.getZ(), 2);
		// A target more than 0.6 above the floor top leaves no chips or cracks, so airborne slides
		// mark nothing.
		if (floor == null || target.getY() - floor.topY() > 0.6) {
			return;
		}
		if (ticks % 2 == 0) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, chip(floor.state())),
					target.getX(), floor.topY() + 0.05, target.getZ(), 2, 0.2, 0.02, 0.2, 0.1);
		}

		// The crack position comes from BlockCracks, separately from the Fx floor above, and can
		// be null on its own.
		BlockPos under = BlockCracks.floorTop(level, target.getX(), target.getY(), target.getZ());
		if (under != null) {
			BlockCracks.crack(level, bodyCracks(target), under, 3, BlockCracks.Timing.countDown(16));
		}
	}

	/** The moment intent becomes motion. */
	static void commit(ServerLevel level, ServerPlayer caster, LivingEntity target, boolean lift) {
		if (!lift) {
			Fx.sound(level, centre(target), AwakenedSounds.PULL.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
		}
	}

	/** Every tick of the drag - the hum's pitch sinks as the drag goes on. */
	static void dragging(ServerLevel level, ServerPlayer caster, LivingEntity target, int ticks) {
		// Pitch drops 0.02 per tick from 0.95: 0.75 at tick 10, held at 0.55 from tick 20 on.
		// Using the same key as holding keeps it one loop.
		LoopSound.keep(target,
				HUM + caster.getId(),
				AwakenedSounds.HAND_BEND.get(),
				SoundSource.PLAYERS,
				0.8F,
				Math.max(0.55F, 0.95F - ticks * 0.02F));
	}

	/**
	 * The crush: a ring of floor chips thrown inward, a burst of particles and a break
	 * sound if there is a floor, then the hum stops, the ground shakes and the crush sounds.
	 */
	static void crush(ServerLevel level, ServerPlayer caster, LivingEntity target, double floorY) {
		Vec3 feet = new Vec3(target.getX(), floorY, target.getZ());
		// The width is floored at 0.5. A 0.6-wide player gives w = max(0.5, 0.36) = 0.5 and a ring
		// radius of 1.9.
		double w = Math.max(0.5, target.getBbWidth() * 0.6);

		Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.5, feet.z, 3);
		if (floor != null) {
			BlockState chip = chip(floor.state());
			// Eight chips, evenly spaced around a random start angle.
			double spin = level.random.nextDouble() * Math.PI * 2.0;
			for (int i = 0; i < 8; i++) {
				double a = spin + Math.PI * 2.0 * i / 8.0;
				double r = w + 1.4;
				Vec3 from = new Vec3(feet.x + Math.cos(a) * r, floor.topY() + 0.3, feet.z + Math.sin(a) * r);
				// The inward speed is r/3 per tick, about 0.63 for r = 1.9, so the eight chips
				// converge on the feet.
				Vec3 v = new Vec3(-Math.cos(a) * r / 3.0, 0.02, -Math.sin(a) * r / 3.0);
				Vfx.blockThrown(level, from, chip, 0.26, 0.26, 0.26, 30, (float) (level.random.nextDouble() * 360.0), v, floor.topY() + 0.13, 20.0F);
			}
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, chip),
					feet.x, floor.topY() + 0.1, feet.z, 12, w * 0.6, 0.05, w * 0.6, 0.18);
			Fx.sound(level, feet, floor.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 0.8F, 0.5F);
		}

		// The hum cuts off dead.
		LoopSound.stop(target, HUM + caster.getId());

		// The shake and crush sound play even with no floor found; only the chips, burst and break
		// sound need one.
		Fx.shake(level, feet, 8.0, 0.24F, 2, 8);
		Fx.sound(level, feet, AwakenedSounds.HAND_CRUSH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/** Every tick of a pin. The floor creaks periodically. */
	static void pinned(ServerLevel level, LivingEntity target, int ticks) {
		// The creak sounds on ticks 6, 18, 30 and so on, half a cycle after the pin starts.
		if (ticks % PIN_CREAK_EVERY == 6) {
			Fx.sound(level, target.position(), AwakenedSounds.STONE_CREAK.get(), SoundSource.PLAYERS, 0.6F, 0.9F);
		}
	}

	/** The pin lets go. */
	static void unpinned(ServerLevel level, LivingEntity target) {
		dirt(level, target.position(), 5, 0.15);
		Fx.sound(level, centre(target), AwakenedSounds.SHEET_RELEASE.get(), SoundSource.PLAYERS, 0.7F, 1.0F);
	}

	/** The pin ends silently; its cracks are cleared at once. */
	static void pinLost(LivingEntity target) {
		// Unlike released, which lets go over 10 ticks, this removes every crack of the body
		// immediately.
		BlockCracks.clear(bodyCracks(target));
	}

	/** The launch shatters the floor to get the target off it. */
	static void launch(ServerLevel level, ServerPlayer caster, LivingEntity target) {
		Vec3 feet = target.position();
		Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
		if (floor != null) {
			BlockState chip = chip(floor.state());
			for (int i = 0; i < 5; i++) {
				// Five chips are spaced 72° apart, with up to 0.6 rad (about 34°) of jitter, so
				// neighbours never swap order.
				double a = Math.PI * 2.0 * i / 5.0 + level.random.nextDouble() * 0.6;
				// Mostly up, a little outward.
				Vec3 v = new Vec3(Math.cos(a) * 0.05, 0.6 + level.random.nextDouble() * 0.2, Math.sin(a) * 0.05);
				Vfx.blockThrown(level, feet.add(Math.cos(a) * 0.35, 0.1, Math.sin(a) * 0.35), chip, 0.24, 0.24, 0.24, 45, (float) (level.random.nextDouble() * 360.0), v, floor.topY() + 0.12, 25.0F);
			}
			Fx.sound(level, feet, floor.state().getSoundType().getBreakSound(), SoundSource.PLAYERS, 0.6F, 0.8F);
		}
		Fx.sound(level, feet, AwakenedSounds.HAND_LAUNCH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
	}

	/** Mid-air, at the top of the launch. */
	static void apex(ServerLevel level, LivingEntity target) {
		Fx.sound(level, centre(target), AwakenedSounds.MASS_HEAVIER.get(), SoundSource.PLAYERS, 0.5F, 0.8F);
	}

	/** The landing: dirt, a disc of cracks that holds then fades, and the impact sounds. */
	static void landed(ServerLevel level, LivingEntity target) {
		Vec3 feet = target.position();
		dirt(level, feet, 10, 0.18);
		// Every block in the disc gets the same crack stage, 4, whatever its distance from the
		// centre.
		BlockCracks.disc(level, bodyCracks(target), feet, 0.8, d -> 4, BlockCracks.Timing.holdThenFade(10, 20));
		Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
		if (floor != null) {
			Fx.sound(level, feet, floor.state().getSoundType().getFallSound(), SoundSource.PLAYERS, 1.0F, 0.7F);
		}
		Fx.sound(level, feet, AwakenedSounds.MASS_LAND.get(), SoundSource.PLAYERS, 0.6F, 1.15F);
	}

	/** The body's cracks let go over ticks, not one. */
	static void released(LivingEntity target) {
		BlockCracks.release(bodyCracks(target), 10);
	}

	private static Vec3 centre(LivingEntity e) {
		return e.position().add(0.0, e.getBbHeight() * 0.5, 0.0);
	}

	private static void dirt(ServerLevel level, Vec3 feet, int count, double speed) {
		Fx.Floor floor = Fx.floorUnder(level, feet.x, feet.y + 0.2, feet.z, 3);
		// No floor means no dirt; callers don't check for one first.
		if (floor != null) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, chip(floor.state())),
					feet.x, floor.topY() + 0.1, feet.z, count, 0.3, 0.05, 0.3, speed);
		}
	}
}
