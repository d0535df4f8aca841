/*
 * Runs the geyser ability. activate either finds an allowed living target within aim range or,
 * when there is none and a self-launch is wanted, launches the bearer; each column is recorded as
 * an Erupt in a per-player list. serverTick advances every column once per tick: a targeted column
 * first counts down its fuse (rumble), then hits and launches. Both kinds then hold the rider's
 * upward speed for a few ticks and stand until their age runs out. An eight-tick collapse with a
 * fading roar follows before the column is dropped. A LandingLock refuses casts on a rider still
 * locked and is released when a column is cancelled before impact.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Geyser — an aimed column of water rumbles under a target, then erupts,
 * hurting it and launching it upward. With no target, it erupts below the
 * bearer with launch-pad force — the self-mobility path. Refused while the
 * rider is landing-locked.
 */
public final class GeyserAbility extends Ability {

	private static final float COST = 18f;
	private static final int UNLOCK = 3;
	/**
	 * Water asked of the vessel per cast; Hydro.take drains it only when the vessel is the
	 * resolved source.
	 */
	private static final float WATER = 2f;
	/**
	 * Reach, in blocks, of the target search in activate.
	 */
	private static final double AIM_RANGE = 12;
	private static final float ERUPT_DAMAGE = 5.5f;
	/** Eruptive force on a launched target, multiplied by mastery power. */
	private static final double LAUNCH_TARGET = 1.35;
	/** Self-launch force, multiplied by mastery power. */
	private static final double LAUNCH_SELF = 1.25;
	/** Upward velocity maintained while riding the column (blocks/tick). */
	private static final double RIDE_VY = 0.8;
	/**
	 * Ticks at the start of the standing phase during which tick keeps pushing the rider upward.
	 */
	private static final int PUSH_TICKS = 5;
	/**
	 * A standing column collapses once its age exceeds this; half of it (8) is the targeted fuse
	 * and the lock length given at activation.
	 */
	private static final int ERUPT_TICKS = 16;
	/**
	 * Horizontal lean limit of the column top in {@link #top}: a rider that
	 * drifted further sideways still gets the burst drawn within 4 blocks of
	 * the base.
	 */
	private static final double MAX_LEAN = 4.0;
	/** Water roar under the rise. */
	private static final float ROAR_VOLUME = 0.8f;
	private static final float ROAR_PITCH = 0.7f;
	/** Wind-up ticks before a targeted column erupts. */
	private static final int RUMBLE_TICKS = 8;
	/**
	 * Slow-falling duration for a self-launched bearer still airborne at collapse: 40 ticks, two
	 * seconds at 20 ticks per second.
	 */
	private static final int SELF_GLIDE_TICKS = 40;

	/**
	 * Columns per bearer UUID: add appends to the list, serverTick reaps finished entries and
	 * removes an emptied list.
	 */
	private final Map<UUID, List<Erupt>> erupts = playerState();
	/**
	 * Lock consulted in activate before anything is spent, set per launch, and released when a
	 * column is cancelled before impact.
	 */
	private final LandingLock landing = new LandingLock(playerState());

	/**
	 * A live column: it winds up (fuse), pushes its rider up (age), then
	 * collapses.
	 */
	private static final class Erupt {
		private final LivingEntity target; // null = an eruption beneath the bearer
		private final Vec3 base;
		private final double power;
		private final Hydro.Cast cast;
		/**
		 * Ticks left before a targeted column erupts; self columns start at 0 and skip the rumble.
		 */
		private int fuse;
		/**
		 * Ticks since the eruption; below PUSH_TICKS the rider is pushed, and past ERUPT_TICKS the
		 * collapse starts.
		 */
		private int age;
		/** Ticks into the collapse, or -1 while the column stands. */
		private int collapse = -1;
		/** The collapsing column's height, frozen the tick it went. */
		private double height;
		private final VfxEntity shell;
		/**
		 * Keyed by the shell's entity id, so each column's looping roar is addressed separately
		 * even when one bearer has several.
		 */
		private final String soundKey;

		private Erupt(
			LivingEntity target,
			Vec3 base,
			double power,
			Hydro.Cast cast,
			int fuse,
			VfxEntity shell
		) {
			this.shell = shell;
			this.target = target;
			this.base = base;
			this.power = power;
			this.cast = cast;
			this.fuse = fuse;
			this.soundKey = "hydro_geyser_" + shell.getId();
		}
	}

	public GeyserAbility() {
		super("geyser", COST, UNLOCK);
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of().damage(ERUPT_DAMAGE).build();
	}

	@Override
	protected boolean cancelsOnDimensionChange() {
		return true;
	}

	@Override
	public boolean activate(ServerPlayer player) {
		ServerLevel level = player.level();
		// Sneaking skips the aim entirely, so a sneaking bearer can only take the self-launch
		// path.
		LivingEntity target =
			player.isShiftKeyDown()
				? null
				: AimUtil.aimedLivingEntity(player, AIM_RANGE, entity ->
					Harm.allowed(player, entity)
				);
		if (target == null && !AimUtil.wantsSelfLaunch(player)) {
			HydroFeedback.aim(player);
			return false; // nothing to launch, and no self-launch wanted
		}
		// The lock is checked before Hydro.take, so a refused cast drains no water.
		if (
			landing.locked(
				player,
				target != null ? target : player
			)
		) {
			return fail(
				player,
				target != null
					? "awakened.hydrokinetic.geyser_airborne"
					: "awakened.hydrokinetic.geyser_self_airborne"
			);
		}
		Vec3 base = target != null ? target.position() : player.position();
		// Resolves the source once; the same Cast decides the wet visuals, the wet damage bonus at
		// impact and the shell's palette.
		Hydro.Cast cast = Hydro.take(player, WATER);
		// Draw the water travelling from its source to the eruption point.
		Hydro.show(player, cast, base.add(0, 1, 0));
		// Mastery-scaled power clamped to 1.0..2.5; for example, a scaled value of 3.0 gives 2.5,
		// so a target later launches at 1.35 × 2.5 = 3.375 blocks per tick.
		double power = Math.min(2.5, Math.max(1.0, MasteryScaling.scaled(1.0f, player)));

		if (target != null) {
			// Locks the target for the fuse length (8 ticks); a second geyser aimed at it during
			// that time is refused.
			landing.lock(player, target, ERUPT_TICKS / 2);
			Erupt erupt = new Erupt(
				target,
				base,
				power,
				cast,
				ERUPT_TICKS / 2,
				HydroJetFx.geyser(
					level,
					base,
					target,
					ERUPT_TICKS / 2,
					RUMBLE_TICKS + 9,
					power,
					cast.wet()
				)
			);
			add(player, erupt);
			Fx.sound(
				level,
				base,
				SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE,
				SoundSource.PLAYERS,
				1.0F,
				0.5F
			);
			// Ground shake at the base for the rumble; the 8-tick fuse length is also passed in.
			Fx.shake(
				level,
				base,
				ERUPT_TICKS / 2.0,
				0.04f,
				ERUPT_TICKS / 2,
				2
			);
		} else {
			// Launch-pad self-mobility: ride the eruption upward. Horizontal
			// travel is damped, not erased.
			Vec3 v = player.getDeltaMovement();
			// Horizontal speed keeps 30%: running at 0.5 blocks per tick leaves 0.15, while
			// vertical speed is replaced by 1.25 × power.
			player.setDeltaMovement(
				v.x * 0.3,
				LAUNCH_SELF * power,
				v.z * 0.3
			);
			// Marks the velocity change so the server sends it to the client; without it the
			// player's own motion would not pick up the launch.
			player.hurtMarked = true;
			// Clears fall distance gathered before the launch, so a cast mid-fall does not carry
			// that height into the landing.
			player.resetFallDistance();
			// Locks the bearer as its own rider, so locked() refuses another self-launch.
			landing.lock(player, player, 0);
			// Fuse 0 sends the first tick straight to the push phase, with no rumble and no hit.
			add(player, new Erupt(
				null,
				base,
				power,
				cast,
				0,
				HydroJetFx.geyser(
					level,
					base,
					player,
					0,
					RUMBLE_TICKS + 9,
					power,
					cast.wet()))
			);
			eruptSounds(level, base, 0.9f);
		}
		return true;
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		// Only columns still in their fuse have their shell discarded here, before the base state
		// is cleared.
		List<Erupt> rising = erupts.get(player.getUUID());
		if (rising != null) {
			for (var erupt : rising) {
				if (erupt.fuse > 0) erupt.shell.discard();
			}
		}
		super.clearPlayer(player);
	}

	private void add(ServerPlayer player, Erupt erupt) {
		erupts.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(erupt);
	}

	@Override
	public String activationAnimation(ServerPlayer player) {
		// The most recently added column decides: one with a target plays the targeted animation;
		// none, or a self column, plays the self one.
		List<Erupt> mine = erupts.get(player.getUUID());
		Erupt launched =
			mine != null && !mine.isEmpty()
				? mine.get(mine.size() - 1)
				: null;
		return launched != null && launched.target != null
			? "hydro_geyser"
			: "hydro_geyser_self";
	}

	@Override
	public void serverTick(ServerPlayer player) {
		// The lock ticks every server tick, even when the bearer has no columns.
		landing.tick(player);
		List<Erupt> mine = erupts.get(player.getUUID());
		if (mine == null) return;
		Iterator<Erupt> it = mine.iterator();
		while (it.hasNext()) {
			Erupt erupt = it.next();
			// Removing through the iterator avoids a ConcurrentModificationException while walking
			// the list.
			if (!tick(player, erupt)) it.remove();
		}
		// Dropping the emptied list lets the null check above end later ticks early.
		if (mine.isEmpty()) erupts.remove(player.getUUID());
	}

	/**
	 * @return false once the column is finished and should be reaped
	 */
	private boolean tick(ServerPlayer player, Erupt erupt) {
		// A collapsing column only fades its sound; rider checks and pushes no longer apply.
		if (erupt.collapse >= 0) return collapseTick(player, erupt);

		LivingEntity rider =
			erupt.target != null ? erupt.target : player;
		// A dead, removed, or other-dimension rider ends the column; whether the cast is refunded
		// depends on the fuse.
		if (
			!rider.isAlive() ||
			rider.isRemoved() ||
			rider.level() != player.level()
		) {
			// The anchor died or left the world. Pre-impact the column never
			// landed, so it is removed and the cast refunds; post-impact it
			// collapses.
			if (erupt.fuse > 0) {
				erupt.shell.discard();
				landing.release(player, rider);
				resource(player).refund(player, effectiveCost(player));
				return false;
			}
			startCollapse(player, erupt, rider);
			return true;
		}

		// Targeted columns spend their fuse here; the tick that reaches zero also performs the hit
		// and launch.
		if (erupt.fuse > 0) return rumble(player, erupt);

		// Holds vertical speed at least 0.8 × power (1.2 at power 1.5) and keeps any faster rise,
		// while damping horizontal drift to 60% per tick.
		if (erupt.age < PUSH_TICKS) {
			Vec3 v = rider.getDeltaMovement();
			rider.setDeltaMovement(
				v.x * 0.6,
				Math.max(v.y, RIDE_VY * erupt.power),
				v.z * 0.6
			);
			rider.hurtMarked = true;
			// Only a self-launched bearer is spared fall distance while riding; a launched target
			// keeps accumulating it.
			if (erupt.target == null) rider.resetFallDistance();
		}
		ServerLevel level = player.level();
		// The column is drawn up to the rider but never lower than one block above the base.
		HydroJetFx.eruptTick(
			level,
			erupt.base,
			Math.max(erupt.base.y + 1, rider.getY()),
			erupt.age,
			erupt.power,
			erupt.cast.wet(),
			erupt.target == null
		);
		LoopSound.keepAt(
			level,
			erupt.soundKey,
			erupt.base,
			SoundEvents.WEATHER_RAIN,
			SoundSource.PLAYERS,
			ROAR_VOLUME,
			ROAR_PITCH
		);
		// Age counts 0..16 while standing, so the column stands 17 ticks and pushes during the
		// first 5.
		if (++erupt.age > ERUPT_TICKS) {
			// The eruption has run its course: the column collapses.
			startCollapse(player, erupt, rider);
		}
		return true;
	}

	/**
	 * Ordered end of the jet: drops the shell, freezes the column height,
	 * draws the collapse and the burst at the top.
	 */
	private static void startCollapse(
		ServerPlayer player,
		Erupt erupt,
		LivingEntity rider
	) {
		// Discards the shell, then freezes the height: a live rider's height above the base, or 2
		// + 2.5 × power for a dead one (4.5 at power 1.0), with a minimum of 1.
		erupt.shell.discard();
		erupt.height =
			Math.max(
				1,
				rider.isAlive()
					? rider.getY() - erupt.base.y
					: 2.0 + 2.5 * erupt.power
			);
		HydroJetFx.collapse(
			player.level(),
			erupt.base,
			rider,
			erupt.height,
			erupt.power,
			erupt.cast.wet()
		);
		// The burst is drawn at top(), which uses the height frozen just above once the rider is
		// gone.
		HydroJetFx.burst(player.level(), top(player, erupt), erupt.power, erupt.target == null);
		// From here, tick routes the column to collapseTick until it is reaped.
		erupt.collapse = 0;
		// A self-launched bearer still in the air gets a short glide.
		if (erupt.target == null && rider == player && player.isAlive() && !player.onGround()) {
			player.addEffect(
				new MobEffectInstance(
					MobEffects.SLOW_FALLING,
					SELF_GLIDE_TICKS,
					0,
					false,
					false
				)
			);
		}
	}

	private static boolean collapseTick(ServerPlayer player, Erupt erupt) {
		// collapse runs 1..7 with sound; on the eighth call it returns false and serverTick
		// removes the column.
		if (++erupt.collapse >= 8) return false;
		// Linear fade: at collapse 4 the factor is 0.5, giving a roar volume of 0.4.
		float fade = 1.0f - erupt.collapse / 8.0f;
		LoopSound.keepAt(
			player.level(),
			erupt.soundKey,
			erupt.base,
			SoundEvents.WEATHER_RAIN,
			SoundSource.PLAYERS,
			ROAR_VOLUME * fade,
			ROAR_PITCH
		);
		return true;
	}

	/**
	 * The column's top: the rider's position, with its horizontal offset
	 * capped at {@link #MAX_LEAN} and its height clamped to 1..30 blocks;
	 * the frozen height above the base when the rider is gone.
	 */
	private static Vec3 top(ServerPlayer player, Erupt erupt) {
		LivingEntity rider = erupt.target != null ? erupt.target : player;
		// A gone rider has no position to follow, so the frozen collapse height straight above the
		// base is used.
		if (!rider.isAlive() || rider.level() != player.level()) {
			return erupt.base.add(0, erupt.height, 0);
		}
		Vec3 rel = rider.position().subtract(erupt.base);
		double lean = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
		// Scale that caps the lean: a rider 8 blocks sideways gives f = 0.5, drawing the top 4
		// blocks out in the same direction.
		double f = lean > MAX_LEAN ? MAX_LEAN / lean : 1.0;
		return erupt.base.add(
			rel.x * f,
			Mth.clamp(rel.y, 1, 30),
			rel.z * f
		);
	}

	private boolean rumble(ServerPlayer player, Erupt erupt) {
		ServerLevel level = player.level();
		LivingEntity target = erupt.target;
		Vec3 foot = erupt.base.add(0, 0.1, 0);
		// Rumble progress runs 0..7 across the 8 fuse ticks: fuse 8 gives 0 and fuse 1 gives 7.
		HydroJetFx.rumbleTick(level, erupt.base, RUMBLE_TICKS - erupt.fuse, RUMBLE_TICKS);
		// The eruption happens on the call that brings the fuse to zero.
		if (--erupt.fuse > 0) return true;
		// Harm is rechecked at detonation because the target may have become protected during the
		// fuse.
		if (!Harm.allowed(player, target)) {
			// The target may no longer be harmed: no hit, no launch, the
			// cast is refunded.
			erupt.shell.discard();
			landing.release(player, target);
			resource(player).refund(player, effectiveCost(player));
			Fx.burst(level, ParticleTypes.SPLASH, foot, 10, 0.5, 0.08);
			return false;
		}
		Hydro.hit(
			player,
			target,
			Hydro.damage(player, this, ERUPT_DAMAGE, erupt.cast)
		);
		// Mastery is awarded on the hit even if it kills the target.
		MasterySystem.award(player, MasteryReason.HIT, target);
		eruptSounds(level, erupt.base, 0.7f);
		// A killed target skips the launch; startCollapse gets the dead target and falls back to
		// its power-based height.
		if (!target.isAlive()) {
			// The hit killed it — there is nothing to launch, so the
			// column collapses.
			startCollapse(player, erupt, target);
			return true;
		}
		Vec3 v = target.getDeltaMovement();
		// Horizontal speed keeps 20% and vertical speed is set to 1.35 × power, for example 1.35
		// at power 1.0.
		target.setDeltaMovement(
			v.x * 0.2,
			LAUNCH_TARGET * erupt.power,
			v.z * 0.2
		);
		target.hurtMarked = true;
		return true;
	}

	private static void eruptSounds(
		ServerLevel level,
		Vec3 base,
		float splashPitch
	) {
		Fx.sound(
			level,
			base,
			SoundEvents.PLAYER_SPLASH,
			SoundSource.PLAYERS,
			1.0F,
			splashPitch
		);
		Fx.sound(
			level,
			base,
			SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
			SoundSource.PLAYERS,
			0.6F,
			0.8F
		);
		Fx.sound(
			level,
			base,
			SoundEvents.GENERIC_EXTINGUISH_FIRE,
			SoundSource.PLAYERS,
			0.5F,
			0.7F
		);
		Fx.shake(level, base, 10, 0.1F, 2, 6);
	}
}
