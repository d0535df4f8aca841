package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.content.nuclear.NuclearFx;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxBolt;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side visual and sound cues for the brawler's moves, built from the
 * {@link Vfx} primitives and the {@link Fx} helpers.
 */
public final class BrawlerFx {
	private BrawlerFx() {
	}

	// ---- tier palette -----------------------------------------------------

	/** A tier's signature color. */
	public static int tierColor(int tier) {
		// Tiers of zero or below always get the base orange. Any positive tier indexes TIER_COLOR
		// directly, so it must be below that array's length or the lookup throws.
		return tier <= 0 ? 0xFF9A2E : BrawlerTuning.TIER_COLOR[tier];
	}

	/**
	 * The shared white for all guard, parry and counter visuals.
	 */
	private static final int GUARD_WHITE = 0xFFFFFF;

	// ---- body anchors -----------------------------------------------------

	private static Vec3 chest(LivingEntity e) {
		// 55% of the bounding-box height is the anchor used for every chest-level cue, on players
		// and targets alike.
		return e.position().add(0, e.getBbHeight() * 0.55, 0);
	}

	/** Plays a cue for everyone except the owner, at half the owner's volume. */
	private static void soundForOthers(ServerLevel level, ServerPlayer owner, Vec3 pos, SoundEvent sound,
			float ownerVolume, float pitch) {
		// The owner is passed as the excluded player, so everyone nearby hears the cue except the
		// owner. The volume is halved, so an ownerVolume of 1.0 plays at 0.5.
		level.playSound(owner, pos.x, pos.y, pos.z, sound, SoundSource.PLAYERS, ownerVolume * 0.5f, pitch);
	}

	/** Screen shake around {@code pos}, with the degree magnitude routed
	 *  through {@link BrawlerTuning#shakeMagnitude}. */
	private static void shake(ServerLevel level, Vec3 pos, float degrees, int ticks) {
		Fx.shake(level, pos, 16.0, BrawlerTuning.shakeMagnitude(degrees), 0, ticks);
	}

	// ---- chain & progression ----------------------------------------------

	/** A blow connects mid-chain: crits at the target, a tier-colored ring from
	 *  tier 2 on, and a ring plus puff at the player's feet on every 10th hit. */
	public static void comboHit(ServerLevel level, ServerPlayer player, LivingEntity target, int count, int tier) {
		Vec3 hit = chest(target);
		// a tight little impact at the target
		Fx.burst(level, ParticleTypes.CRIT, hit, 4, 0.25, 0.1);
		if (tier >= 2) {
			Vfx.effect(VfxEntity.Kind.RING, hit).scale(0.7).color(tierColor(tier)).lifetime(4)
					.orient(-player.getYRot(), 90).spawn(level);
		}
		// every 10-hit rollover: ring and puff at the feet
		if (count > 0 && count % 10 == 0) {
			Vfx.ring(level, player.position().add(0, 0.15, 0), 3.0, tierColor(tier), 8);
			Fx.burst(level, ParticleTypes.POOF, player.position().add(0, 0.5, 0), 8, 0.6, 0.05);
		}
	}

	/** Rank up: a tier-colored sphere and a puff at the chest, plus a per-tier
	 *  sound pair heard by everyone but the player. */
	public static void tierUp(ServerLevel level, ServerPlayer player, int tier) {
		Vec3 c = chest(player);
		int color = tierColor(tier);
		Vfx.sphere(level, c, 0.9, color, 6, 1.3f);
		Fx.burst(level, ParticleTypes.POOF, c, 10, 0.7, 0.04);

		Vec3 pos = player.position();
		// Only tiers 2 to 5 have sounds. Any other tier shows the sphere and puff silently.
		switch (tier) {
			case 2 -> {
				soundForOthers(level, player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.4f);
				soundForOthers(level, player, pos, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.9f);
			}
			case 3 -> {
				soundForOthers(level, player, pos, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.6f);
				soundForOthers(level, player, pos, SoundEvents.ANVIL_LAND, 0.4f, 1.5f);
			}
			case 4 -> {
				soundForOthers(level, player, pos, SoundEvents.ANVIL_LAND, 0.7f, 1.1f);
				soundForOthers(level, player, pos, SoundEvents.TRIDENT_THUNDER.value(), 0.4f, 1.5f);
			}
			case 5 -> {
				soundForOthers(level, player, pos, SoundEvents.TOTEM_USE, 0.7f, 1.3f);
				soundForOthers(level, player, pos, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1.4f);
			}
			default -> {
			}
		}
	}

	/** A double pinprick of crits at both fists. */
	public static void unchainedFists(ServerLevel level, ServerPlayer player) {
		double yaw = Math.toRadians(player.yBodyRot);
		// right and forward are perpendicular horizontal unit vectors from the body yaw, not the
		// head. Crits go at ±0.38 along right, so the result is symmetric whichever side right
		// points to.
		Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
		Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		// Both fists start from 42% of body height, pushed 0.25 blocks forward.
		Vec3 base = player.position().add(0, player.getBbHeight() * 0.42, 0).add(forward.scale(0.25));
		Fx.burst(level, ParticleTypes.CRIT, base.add(right.scale(0.38)), 2, 0.08, 0.02);
		Fx.burst(level, ParticleTypes.CRIT, base.add(right.scale(-0.38)), 2, 0.08, 0.02);
	}

	// ---- marks ------------------------------------------------------------

	/** The mark lands: a per-mark hit cue with sound and a small shake. */
	public static void markLanded(ServerLevel level, ServerPlayer player, LivingEntity target, Mark mark,
			Mark.Flavour flavour) {
		Vec3 hit = chest(target);
		switch (mark) {
			case AIRBORNE -> {
				Fx.burst(level, ParticleTypes.CRIT, hit, 8, 0.3, 0.15);
				Vfx.effect(VfxEntity.Kind.RING, hit).scale(0.6).color(0xFF9A2E, 0xFFE9B0).lifetime(6)
						.orient(0, 0).spawn(level);
				Vfx.pillar(level, target.position(), 0.35, 2.0, 0xFF9A2E, 6);
				Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.8f, 0.8f);
				Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.9f, 1.2f);
				shake(level, player.position(), 0.6f, 4);
			}
			case GROUNDED -> {
				Vec3 feet = target.position();
				// a ring at the feet, ground dust and a heavy thud
				Vfx.effect(VfxEntity.Kind.RING, feet.add(0, 0.15, 0)).scale(1.6).color(0xFF9A2E).lifetime(6).spawn(level);
				groundDust(level, feet, 16);
				Fx.sound(level, feet, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.8f, 1.1f);
				shake(level, feet, 1.2f, 6);
			}
			default -> {
				// The WALL flavour uses the pale color and an extra anvil ding. Other flavours
				// stay orange.
				int color = flavour == Mark.Flavour.WALL ? 0xFFE9B0 : 0xFF9A2E;
				Fx.burst(level, ParticleTypes.CRIT, hit, 8, 0.3, 0.12);
				Vfx.effect(VfxEntity.Kind.RING, hit).scale(0.8).color(color).lifetime(6)
						.orient(-player.getYRot(), 90).spawn(level);
				Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.7f, 0.9f);
				if (flavour == Mark.Flavour.WALL) {
					Fx.sound(level, hit, SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.4f, 1.5f);
				}
				shake(level, player.position(), 0.6f, 4);
			}
		}
	}

	/** A small tell at the target while a mark is live. */
	public static void markTell(ServerLevel level, LivingEntity target, Mark mark, Mark.Flavour flavour, int phase) {
		switch (mark) {
			case AIRBORNE -> {
				Vec3 c = chest(target);
				// The spread is half the target's width, so bigger targets get a wider sparkle.
				Fx.burst(level, ParticleTypes.CRIT, c, 2, target.getBbWidth() * 0.5, 0.02);
				// non-player targets turn a little with each tell
				if (!(target instanceof Player)) {
					float yaw = target.getYRot() + 7f;
					target.setYRot(yaw);
					target.setYBodyRot(yaw);
					target.setYHeadRot(yaw);
				}
			}
			case GROUNDED -> groundDust(level, target.position(), 2);
			default -> {
				// a small orbiting shimmer
				double a = phase * 0.5;
				double r = Math.max(0.4, target.getBbWidth() * 0.7);
				Vec3 p = target.position().add(Math.cos(a) * r, target.getBbHeight() * 0.5, Math.sin(a) * r);
				Fx.burst(level, ParticleTypes.CRIT, p, 1, 0, 0);
				// Fires on phase 0 and every sixth phase after it.
				if (flavour == Mark.Flavour.WALL && phase % 6 == 0) {
					Fx.burst(level, ParticleTypes.CRIT, chest(target), 2, 0.2, 0.05);
				}
			}
		}
	}

	/** Ground dust and a dull thud where a mark bounces off the target. */
	public static void markBounce(ServerLevel level, LivingEntity target) {
		groundDust(level, target.position(), 8);
		Fx.sound(level, target.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.5f, 0.7f);
	}

	/** Ceiling Slam's marked connect — upward shockwave. A small puff of the
	 *  ceiling block if one is close enough above the target's head. */
	public static void ceilingSlam(ServerLevel level, LivingEntity target) {
		Vec3 top = target.position().add(0, target.getBbHeight(), 0);
		Fx.burst(level, ParticleTypes.CRIT, top, 10, 0.4, 0.2);
		Vfx.ring(level, top, 1.0, 0xFFE9B0, 6, 0, 0);
		// Looks 0.6 above the head top, and containing() floors to the block cell there. Only a
		// solid or non-air block in that cell produces debris.
		BlockState above = level.getBlockState(BlockPos.containing(top.x, top.y + 0.6, top.z));
		if (!above.isAir()) {
			Fx.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, above), top, 12, 0.5, 0.15);
		}
		Fx.sound(level, top, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.5f, 1.4f);
	}

	private static void groundDust(ServerLevel level, Vec3 feet, int count) {
		// Samples the block 0.4 below the feet. Over air, such as mid-jump or over a gap, no dust
		// is shown at all. The dust takes the texture of that block.
		BlockState ground = level.getBlockState(BlockPos.containing(feet.x, feet.y - 0.4, feet.z));
		if (!ground.isAir()) {
			Fx.burst(level, new BlockParticleOption(ParticleTypes.BLOCK, ground), feet.add(0, 0.2, 0), count, 0.6, 0.1);
		}
	}

	// ---- strikes ----------------------------------------------------------

	/** A punch connects: a strong hit sound and crits, with ground dust on a
	 *  grounded mark. */
	public static void punch(ServerLevel level, LivingEntity target, Mark mark) {
		Vec3 hit = chest(target);
		Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.9f, 1.0f);
		// With no mark the punch gets 2 crits; with any mark it gets 3.
		Fx.burst(level, ParticleTypes.CRIT, hit, mark == null ? 2 : 3, 0.2, 0.05);
		if (mark == Mark.GROUNDED) {
			groundDust(level, target.position(), 3);
		}
	}

	public static void hookStart(ServerLevel level, ServerPlayer player) {
		Vec3 c = chest(player);
		Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5f, 0.7f);
		Fx.burst(level, ParticleTypes.CRIT, c, 3, 0.25, 0.03);
	}

	/** The hook lands: crits stacked up the target's body and a rising pillar. */
	public static void hookHit(ServerLevel level, LivingEntity target) {
		Vec3 feet = target.position();
		double height = target.getBbHeight();
		// Four bursts at 0.20, 0.55, 0.90 and 1.25 of the body height. The last one lands just
		// above the head.
		for (int i = 0; i <= 3; i++) {
			Fx.burst(level, ParticleTypes.CRIT, feet.add(0, height * (0.2 + i * 0.35), 0), 2, 0.2, 0.06);
		}
		// The pillar is at least 0.3 wide for narrow targets and rises 1.4 times the target's
		// height.
		Vfx.pillar(level, feet, Math.max(0.3, target.getBbWidth() * 0.5), height * 1.4, 0xFFE9B0, 5);
		Fx.sound(level, chest(target), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.9f, 0.8f);
	}

	public static void sledgeStart(ServerLevel level, ServerPlayer player) {
		Vec3 c = chest(player);
		Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.6f, 0.5f);
		Fx.burst(level, ParticleTypes.CRIT, c.add(0, 0.4, 0), 4, 0.3, 0.04);
	}

	public static void sledgeContact(ServerLevel level, LivingEntity target) {
		Vec3 c = chest(target);
		Fx.burst(level, ParticleTypes.CRIT, c, 6, 0.25, 0.05);
		Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.7f, 1.1f);
	}

	/** The sledge hits the ground: rings, dust dome and a shockwave, heavier
	 *  when it leaves a crater. */
	public static void sledgeImpact(ServerLevel level, Vec3 ground, double ringRadius, boolean crater) {
		Vec3 floor = ground.add(0, 0.15, 0);
		Vfx.effect(VfxEntity.Kind.RING, floor).scale(ringRadius).color(crater ? 0xFFE9B0 : 0xFF9A2E).lifetime(8)
				.spawn(level);
		Vfx.effect(VfxEntity.Kind.RING, floor).scale(ringRadius * 1.45).color(0xFFE9B0).lifetime(5).spawn(level);
		Vfx.dustDome(level, floor, ringRadius * 0.55, 10);
		Fx.groundShockwave(level, ground.add(0, 0.1, 0), 0.6, ringRadius, 5, false, 0xFF9A2E);
		groundDust(level, ground, crater ? 28 : 16);
		// A crater drops the smash to pitch 0.7 and adds an anvil thud, making the landing deeper.
		Fx.sound(level, ground, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1.0f, crater ? 0.7f : 1.0f);
		if (crater) {
			Fx.sound(level, ground, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.6f, 0.8f);
		}
		shake(level, ground, 1.2f, 6);
	}

	/** The owner's own screen kick from a sledge landing. */
	public static void sledgeOwnerKick(ServerPlayer player, boolean crater) {
		float degrees = crater ? 0.9f : 0.5f;
		// Only the owner gets this shake. A crater gives 0.9 degrees, a plain landing 0.5.
		Fx.shakeFor(player, player.getEyePosition(), 16.0, BrawlerTuning.shakeMagnitude(degrees), 5, 5);
	}

	public static void sledgeSpike(ServerLevel level, LivingEntity target) {
		Vec3 feet = target.position();
		Vfx.effect(VfxEntity.Kind.RING, feet.add(0, 0.15, 0)).scale(1.8).color(0xFFE9B0).lifetime(7).spawn(level);
		groundDust(level, feet, 20);
		Fx.burst(level, ParticleTypes.CRIT, chest(target), 10, 0.3, 0.2);
		Fx.sound(level, feet, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.6f);
	}

	// ---- barge ------------------------------------------------------------

	public static void bargeStart(ServerLevel level, ServerPlayer player, boolean air) {
		Vec3 c = chest(player);
		Fx.burst(level, ParticleTypes.CRIT, c, 4, 0.3, 0.03);
		if (air) {
			Fx.burst(level, ParticleTypes.CLOUD, c.add(0, -0.4, 0), 4, 0.3, 0.02);
		} else {
			groundDust(level, player.position(), 6);
		}
	}

	/** The barge launches: a ring behind the player facing along {@code dir},
	 *  a puff of cloud, wind sounds and a small owner shake. */
	public static void bargeLaunch(ServerLevel level, ServerPlayer player, Vec3 dir, boolean air) {
		Vec3 c = chest(player);
		// The ring sits 0.45 behind the chest along dir. dir is taken as unit length here and in
		// the trail, otherwise every offset scales with it.
		Vec3 behind = c.subtract(dir.scale(0.45));
		Vfx.effect(VfxEntity.Kind.RING, behind).scale(0.9).color(0xFF9A2E, 0xFFE9B0).lifetime(6).intensity(1.2f)
				.orient(Vfx.yawAlong(dir), ringPitchOf(dir)).spawn(level);
		// In the air the puff shares the ring's spot. On the ground it sits just above the feet,
		// 0.3 back along dir.
		Vec3 puff = air ? behind : player.position().add(0, 0.2, 0).subtract(dir.scale(0.3));
		Fx.burst(level, ParticleTypes.CLOUD, puff, 8, 0.25, 0.08);
		Fx.burst(level, ParticleTypes.POOF, puff, 4, 0.2, 0.04);
		if (!air) {
			groundDust(level, player.position(), 8);
		}
		float pitch = 1.26f;
		Fx.sound(level, c, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 0.9f, pitch);
		Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7f, air ? 1.5f : 1.2f);
		Fx.shakeFor(player, player.getEyePosition(), 16.0, BrawlerTuning.shakeMagnitude(0.4f), 0, 4);
	}

	/** Per-tick barge trail: a beam from {@code from} to the chest, rings,
	 *  dust and sweeps behind the player, and periodic whooshes. */
	public static void bargeTrail(ServerLevel level, ServerPlayer player, Vec3 from, Vec3 dir, boolean air, int tick) {
		Vec3 c = chest(player);
		// 0.04 is 0.2 squared, so no beam is drawn when the start is within 0.2 blocks of the
		// chest.
		if (from.distanceToSqr(c) > 0.04) {
			Vfx.beam(level, from, c, 0.13, 0xFF9A2E, 4);
		}
		// Trail rings spawn on even ticks only. The sweep particle below fires on ticks where tick
		// % 3 == 1.
		if (tick % 2 == 0) {
			Vfx.effect(VfxEntity.Kind.RING, c.subtract(dir.scale(0.3))).scale(0.55).color(0xFF9A2E).lifetime(5)
					.intensity(0.8f).orient(Vfx.yawAlong(dir), ringPitchOf(dir)).spawn(level);
		}
		Fx.burst(level, Fx.dust(0xFF9A2E, 1.1f), c.subtract(dir.scale(0.5)), 2, 0.25, 0.01);
		Fx.burst(level, ParticleTypes.CLOUD, c.subtract(dir.scale(0.6)).add(0, -0.3, 0), 1, 0.15, 0.01);
		if (tick % 3 == 1) {
			Fx.burst(level, ParticleTypes.SWEEP_ATTACK, c.add(dir.scale(0.4)), 1, 0, 0);
		}
		if (!air) {
			groundDust(level, player.position(), 2);
		}
		// Whooshes start at tick 6 and repeat every third tick. The pitch steps through tick % 4,
		// so ticks 6, 9, 12 and 15 play at 1.40, 1.35, 1.30 and 1.45.
		if (tick >= 6 && tick % 3 == 0) {
			Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.35f, 1.3f + 0.05f * (tick % 4));
		}
	}

	public static void bargeContact(ServerLevel level, ServerPlayer player, LivingEntity target) {
		Vec3 hit = chest(target);
		Vfx.sphere(level, hit, 0.45, 0xFFE9B0, 5, 1.3f);
		Fx.burst(level, ParticleTypes.CRIT, hit, 8, 0.3, 0.12);
		Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.8f, 0.9f);
		Fx.shakeFor(player, player.getEyePosition(), 16.0, BrawlerTuning.shakeMagnitude(0.5f), 0, 3);
	}

	public static void bargeEnd(ServerLevel level, ServerPlayer player, boolean air) {
		Vec3 feet = player.position().add(0, 0.2, 0);
		Fx.burst(level, ParticleTypes.CLOUD, air ? chest(player) : feet, 5, 0.3, 0.05);
		if (!air) {
			groundDust(level, player.position(), 6);
		}
	}

	/** A barged target hits a wall or the ground. */
	public static void bargeImpact(ServerLevel level, LivingEntity target, boolean wall) {
		Vec3 hit = chest(target);
		if (wall) {
			Fx.burst(level, ParticleTypes.CRIT, hit, 12, 0.35, 0.15);
			Vfx.effect(VfxEntity.Kind.RING, hit).scale(1.0).color(0xFFE9B0).lifetime(7).orient(-target.getYRot(), 90)
					.spawn(level);
			Fx.sound(level, hit, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.7f, 1.0f);
		} else {
			groundDust(level, target.position(), 14);
			Fx.sound(level, target.position(), SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 0.7f, 1.3f);
		}
		shake(level, target.position(), 1.2f, 6);
	}

	// ---- reel -------------------------------------------------------------

	private static Vec3 hand(ServerPlayer player) {
		return AimUtil.handPosition(player);
	}

	/** Wind-up of the reel: a sweep sound and a few crits at the chest. */
	public static void reelStart(ServerLevel level, ServerPlayer player) {
		Vec3 c = chest(player);
		Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.4f, 0.9f);
		Fx.burst(level, ParticleTypes.CRIT, c, 3, 0.3, 0.03);
	}

	/** The release — a snap at the hand. */
	public static void reelArmOut(ServerLevel level, ServerPlayer player) {
		Fx.sound(level, hand(player), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.8f, 1.7f);
	}

	/** The reel catches mobs. Each caught mob gets a ring and a crit burst; the
	 *  hook sounds play once at the first mob, the knock louder for more mobs. */
	public static void reelHook(ServerLevel level, ServerPlayer player, List<? extends LivingEntity> caught) {
		for (LivingEntity target : caught) {
			Vec3 hit = chest(target);
			Vfx.effect(VfxEntity.Kind.RING, hit).scale(0.7).color(0xFF9A2E).lifetime(5).orient(-player.getYRot(), 90).spawn(level);
			Fx.burst(level, ParticleTypes.CRIT, hit, 8, 0.3, 0.12);
		}
		// An empty list spawns nothing and, thanks to this check, never calls get(0).
		if (!caught.isEmpty()) {
			Vec3 at = chest(caught.get(0));
			Fx.sound(level, at, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1.0f, 0.85f);
			// The knock volume is 0.65 for one mob and 0.8 for two or more. The sounds are placed
			// at the first caught mob only.
			Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.PLAYERS, 0.5f + 0.15f * Math.min(2, caught.size()), 1.4f);
		}
	}

	/** A mote just beyond the target on the hand-to-target line while it is
	 *  pulled in. */
	public static void reelTrail(ServerLevel level, ServerPlayer player, LivingEntity target) {
		Vec3 from = hand(player);
		Vec3 to = chest(target);
		Vec3 away = to.subtract(from);
		double len = away.length();
		// Dividing by len normalises the offset, so the mote always sits 0.35 beyond the target
		// whatever the distance. When the hand and target coincide there is no direction, so the
		// mote falls back to the target's chest and the division by near-zero is avoided.
		Vec3 behind = len < 0.001 ? to : to.add(away.scale(0.35 / len));
		Fx.burst(level, ParticleTypes.CRIT, behind, 1, 0.1, 0.02);
		Fx.burst(level, ParticleTypes.CLOUD, behind.add(0, -0.3, 0), 1, 0.1, 0.0);
	}

	/** Chain creak while mobs are pulled in, every fourth tick. */
	public static void reelStrain(ServerLevel level, ServerPlayer player, int tick) {
		// Creaks on ticks 0, 4, 8 and so on.
		if (tick % 4 == 0) {
			Fx.sound(level, chest(player), SoundEvents.CHAIN_STEP, SoundSource.PLAYERS, 0.35f, 0.55f);
		}
	}

	// ---- guard & counter --------------------------------------------------

	/** Look of a returned shot. */
	static final VfxBolt.Look RETURN_BOLT = VfxBolt.Look.of(0xFFFFFF, 0.32).core(0xFF9A2E).motes(ParticleTypes.END_ROD);

	/** The guard point: 0.55 m along the look ray from the eyes, a little lower. */
	static Vec3 guardPoint(ServerPlayer player) {
		// The point sits 0.55 along the full look vector, so pitching up or down moves it
		// vertically as well.
		return player.getEyePosition().add(player.getLookAngle().scale(0.55)).add(0, -0.2, 0);
	}

	/** Guard raised: a white ring at the chest and a light anvil ding. */
	public static void counterGuard(ServerLevel level, ServerPlayer player) {
		Vec3 c = chest(player);
		Vfx.effect(VfxEntity.Kind.RING, c).scale(0.8).color(GUARD_WHITE).lifetime(5).orient(-player.getYRot(), 90).spawn(level);
		Fx.sound(level, player.position(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.35f, 1.8f);
	}

	private static final int DOJO_VIOLET = 0xB45CFF;
	public static final int NUKE_GOLD = 0xFFC53A;

	private static double parryRadius(float damage) {
		// Radius grows 0.15 per point of blocked damage from a floor of 1.0. For example, 10
		// damage gives 2.5. It hits the 8.0 cap at about 46.7 damage, and negative damage stays at
		// 1.0.
		return Mth.clamp(1.0 + damage * 0.15, 1.0, 8.0);
	}

	private static int parryRingTicks(double radius) {
		// Maps the clamped radius 1..8 onto 6..10 ticks. For example, radius 2.5 gives t ≈ 0.21,
		// which rounds to 1 extra tick for 7 in total.
		double t = (radius - 1.0) / 7.0; // 0 at the smallest radius, 1 at the largest
		return 6 + (int) Math.round(t * 4.0);
	}

	/** A parry: a flash at the guard point, a ring sized by the blocked damage,
	 *  extra rear beats when {@code split}, a dome for heavy hits, sounds and
	 *  shakes. */
	public static void parryBeat(ServerLevel level, ServerPlayer player, LivingEntity attacker,
			float damage, boolean split) {
		Vec3 guard = guardPoint(player);
		Vec3 c = chest(player);
		Vec3 look = player.getLookAngle();
		float yaw = -player.getYRot();
		double radius = parryRadius(damage);
		int ticks = parryRingTicks(radius);

		// flash at the guard point and a ring at the chest
		Vfx.sphere(level, guard, 0.55, GUARD_WHITE, 3, 1.6f);
		Vfx.effect(VfxEntity.Kind.RING, c).scale(radius).color(GUARD_WHITE).lifetime(ticks).orient(yaw, 90).spawn(level);
		if (split) {
			// a delayed ring and dome behind the player
			Vec3 behind = c.subtract(look.scale(0.6));
			// Both rear effects wait 2 ticks, so they read as a second beat after the front ring.
			Vfx.effect(VfxEntity.Kind.RING, behind).scale(radius).color(GUARD_WHITE).lifetime(ticks).orient(yaw, 90).delay(2).spawn(level);
			Vfx.effect(VfxEntity.Kind.DOME, player.position().subtract(look.scale(0.4))).scale(radius * 0.45).color(GUARD_WHITE).lifetime(ticks).intensity(0.7f).delay(2).spawn(level);
		}
		// Hits of 20 or more add a dome and a third ring delayed to 3 ticks, one tick after the
		// split ring.
		if (damage >= 20) {
			Vfx.dome(level, c, radius * 0.6, GUARD_WHITE, 10);
			Vfx.effect(VfxEntity.Kind.RING, c).scale(radius).color(GUARD_WHITE).lifetime(ticks).orient(yaw, 90).delay(3).spawn(level);
		}
		Fx.burst(level, ParticleTypes.END_ROD, guard, 5, 0.25, 0.08);
		Fx.burst(level, ParticleTypes.CRIT, guard, 8, 0.35, 0.18);

		// anvil ding, chime and wind burst at the guard point
		Fx.sound(level, guard, SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.7f, 1.6f);
		Fx.sound(level, guard, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.45f, 1.7f);
		Fx.sound(level, guard, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.75f, 0.55f);
		// owner shake grows with the blocked damage, capped
		float kick = Math.min(1.8f, 0.6f + damage * 0.06f);
		Fx.shakeFor(player, player.getEyePosition(), 6.0, BrawlerTuning.shakeMagnitude(kick), 2, 4);
		// a small shake around the player's chest
		shake(level, c, 0.6f, 4);
		// crits on the attacker, if there is one
		if (attacker != null) {
			Fx.burst(level, ParticleTypes.CRIT, chest(attacker), 6, 0.3, 0.15);
		}
	}

	/** Damage reflected back: crits and a crit sound on the attacker. */
	public static void counterReflect(ServerLevel level, LivingEntity attacker) {
		Vec3 hit = chest(attacker);
		Fx.burst(level, ParticleTypes.CRIT, hit, 8, 0.3, 0.2);
		Fx.sound(level, hit, SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.9f, 0.9f);
	}

	/** A small white ring at {@code at}, facing along the shot's direction. */
	private static void shotRing(ServerLevel level, Vec3 at, Vec3 dir) {
		Vfx.effect(VfxEntity.Kind.RING, at).scale(0.5).color(GUARD_WHITE).lifetime(5)
				.orient(Vfx.yawAlong(dir), ringPitchOf(dir)).spawn(level);
	}

	private static float ringPitchOf(Vec3 n) {
		// asin is only defined on [-1, 1], and a normalised vector's y can drift just past that
		// through rounding, so the clamp keeps the result from becoming NaN. n is expected to be
		// unit length. Horizontal gives 90, straight up 0, straight down 180.
		return 90f - (float) Math.toDegrees(Math.asin(Mth.clamp(n.y, -1, 1)));
	}

	public static void counterReturn(ServerLevel level, Vec3 met, Vec3 dir) {
		shotRing(level, met, dir);
		Vfx.beam(level, met, met.add(dir.scale(1.5)), 0.08, GUARD_WHITE, 4);
		Fx.sound(level, met, SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 0.6f, 1.6f);
	}

	/** Counter NEGATE — small sphere and a puff where the shot vanished. */
	public static void counterNegate(ServerLevel level, Vec3 at, Vec3 dir) {
		shotRing(level, at, dir);
		Vfx.sphere(level, at, 0.5, GUARD_WHITE, 4, 1.2f);
		Fx.burst(level, ParticleTypes.POOF, at, 6, 0.2, 0.02);
	}

	// ---- dojo blast -------------------------------------------------------

	/** Look of the dojo dummy's blast bolt. */
	public static final VfxBolt.Look DOJO_BOLT = VfxBolt.Look.of(DOJO_VIOLET, 0.35).motes(Fx.dust(DOJO_VIOLET, 1.1f));

	/** The dummy winds up: crits at the hands and a sweep sound. */
	public static void dojoWindup(ServerLevel level, LivingEntity dummy, Vec3 hands) {
		Fx.burst(level, ParticleTypes.CRIT, hands, 6, 0.2, 0.1);
		Fx.sound(level, dummy.position(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.5f, 0.7f);
	}

	/** Charge at the hands: a sphere growing with {@code frac} (0..1), and on
	 *  hum ticks a conduit hum that climbs in pitch. */
	public static void dojoBlastCharge(ServerLevel level, Vec3 hands, double frac, boolean humTick) {
		// Over frac 0..1 the sphere scales from 0.15 to 0.55 and its intensity from 0.9 to 1.5.
		Vfx.effect(VfxEntity.Kind.SPHERE, hands).scale(0.15 + 0.4 * frac)
				.color(DOJO_VIOLET, 0xFFFFFF).lifetime(3).intensity(0.9f + (float) frac * 0.6f).spawn(level);
		Fx.burst(level, ParticleTypes.WITCH, hands, 1, 0.3, 0.02);
		if (humTick) {
			// Pitch climbs from 0.6 at the start of the charge to 1.5 when full.
			Fx.sound(level, hands, SoundEvents.CONDUIT_AMBIENT, SoundSource.HOSTILE, 0.5f, 0.6f + (float) frac * 0.9f);
		}
	}

	/** The fire: the bolt leaves the hands — a flash at the release point plus
	 *  a blaze shot. */
	public static void dojoBlastLaunch(ServerLevel level, Vec3 hands) {
		Vfx.sphere(level, hands, 0.6, DOJO_VIOLET, 4, 1.4f);
		Fx.sound(level, hands, SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 0.8f, 1.3f);
	}

	/** The blast detonates: a violet blast, explosion particles in a ring, an
	 *  explosion sound and a shake. */
	public static void dojoBlastDetonate(ServerLevel level, Vec3 at, double radius, int ticks) {
		VfxBolt.blast(level, at, radius, ticks, DOJO_VIOLET);
		Vfx.sphere(level, at, 1.2, DOJO_VIOLET, 6, 1.5f);
		Fx.burst(level, ParticleTypes.EXPLOSION_EMITTER, at, 1, 0, 0);
		Fx.burst(level, ParticleTypes.EXPLOSION, at, 8, radius * 0.4, 0.02);
		// The two axes span the horizontal XZ plane, so the 12 explosions lie flat 0.2 above the
		// point, at 0.8 of the blast radius.
		Fx.ring(level, ParticleTypes.EXPLOSION, at.add(0, 0.2, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
				radius * 0.8, 12, 0.0);
		Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2f, 1.0f);
		shake(level, at, 1.2f, 6);
	}

	// ---- dojo nuke --------------------------------------------------------

	/** Nuke charge at the hands, with a hum that climbs in pitch on hum ticks. */
	public static void dojoNukeCharge(ServerLevel level, Vec3 hands, double frac, boolean humTick) {
		NuclearFx.gather(level, hands, frac, 1.4);
		if (humTick) {
			// Pitch climbs from 0.4 to 1.3 over the charge, starting lower than the blast's hum.
			Fx.sound(level, hands, SoundEvents.CONDUIT_AMBIENT, SoundSource.HOSTILE, 0.7f, 0.4f + (float) frac * 0.9f);
		}
	}

	/** The detonation: a mushroom-cloud blast and a wide screen shake. */
	public static void dojoNukeDetonate(ServerLevel level, Vec3 feet, double radius) {
		NuclearFx.boom(level, feet, radius, NuclearFx.Kind.MUSHROOM);
		NuclearFx.screenShake(level, feet, 24.0, 12);
	}

	/** The payload arrives: a gold flash, a flame burst and a blast sound. */
	public static void dojoNukeArrive(ServerLevel level, Vec3 at) {
		Vfx.sphere(level, at, 1.4, NUKE_GOLD, 6, 1.1f);
		Fx.burst(level, ParticleTypes.EXPLOSION, at, 1, 0, 0);
		Fx.burst(level, ParticleTypes.FLAME, at, 10, 0.5, 0.08);
		Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 0.8f);
	}

	/** A smaller violet burst with an explosion puff and sound. */
	public static void dojoBlastBurst(ServerLevel level, Vec3 at) {
		Vfx.sphere(level, at, 0.9, DOJO_VIOLET, 5, 1.2f);
		Fx.burst(level, ParticleTypes.EXPLOSION, at, 1, 0, 0);
		Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.2f);
	}

	/** A missed swing's dull sound. */
	public static void whiff(ServerLevel level, ServerPlayer player) {
		Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_NODAMAGE, SoundSource.PLAYERS, 0.8f, 1.1f);
	}
}
