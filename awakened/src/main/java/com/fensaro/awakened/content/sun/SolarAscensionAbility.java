/*
 * Lets a sun-power player climb or wind down Solar's ascension steps while the ability is held.
 * activate buys one step at once and marks the player as climbing; serverTick then buys another
 * every 8 ticks and shows a rising aura on each tick, until steps are maxed, sunlight is gone or a
 * step cannot be paid for. A sneak activation flips the mark to winding down, which drops one step
 * at once and another every 8 ticks until none are left. The per-player direction lives in ramp,
 * and stop clears it along with the animation.
 */
package com.fensaro.awakened.content.sun;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class SolarAscensionAbility extends Ability {
	/**
	 * Charged for each step that raiseStep buys; the per-activation staminaCost is overridden to
	 * 0.
	 */
	private static final float STEP_COST = 6F;
	/**
	 * Checked against tickCount, so the first timed change lands on the next multiple of 8, not 8
	 * ticks after activation.
	 */
	private static final int RAMP_INTERVAL = 8;
	/** Ramp direction per player: positive climbs steps, negative winds them down. */
	private final Map<UUID, Integer> ramp = activeState();

	public SolarAscensionAbility() {
		super("solar_ascension", STEP_COST, 0);
	}

	@Override
	public float staminaCost(ServerPlayer player) {
		return 0F;
	}

	@Override
	public boolean activate(ServerPlayer player) {
		PowerData data = PowerService.data(player);
		if (!hasSun(player, data)) return fail(player, "awakened.sun.need_sun");
		if (Solar.steps(data) >= Solar.MAX_STEPS) return fail(player, "awakened.sun.ascend_max");

		// The climb is marked first so serverTick keeps it going after this call.
		ramp.put(player.getUUID(), 1);
		PowerService.playAnimation(player, "solar_ascension");
		raiseStep(player, data);
		flourish(player, true);
		return true;
	}

	@Override
	public boolean usesSneakActivate() {
		return true;
	}

	@Override
	public void onSecondaryAction(ServerPlayer player, int action) {
		if (action != AbilityActionPayload.SNEAK_ACTIVATE) return;
		// Switches the ramp to winding down; serverTick drops a further step every 8 ticks.
		ramp.put(player.getUUID(), -1);
		PowerService.stopAnimation(player);
		PowerData data = PowerService.data(player);
		if (Solar.steps(data) > 0) {
			Solar.ascend(data, -1);
			flourish(player, false);
			PowerService.sync(player);
		}
	}

	@Override
	public void serverTick(ServerPlayer player) {
		Integer dir = ramp.get(player.getUUID());
		if (dir == null) return;
		PowerData data = PowerService.data(player);
		if (dir > 0) {
			if (!hasSun(player, data)) {
				stop(player);
				return;
			}
			if (Solar.steps(data) >= Solar.MAX_STEPS) {
				stop(player);
				return;
			}
			chargeAura(player);
			// Steps are bought only on multiples of 8 ticks, while the aura shows on every tick.
			if (player.tickCount % RAMP_INTERVAL == 0) {
				if (raiseStep(player, data)) {
					flourish(player, true);
					PowerService.sync(player);
				} else {
					// raiseStep returns false only when the charge failed, which ends the climb.
					stop(player);
				}
			}
		} else if (player.tickCount % RAMP_INTERVAL == 0) {
			// Winding down needs no sunlight check.
			if (Solar.steps(data) > 0) {
				Solar.ascend(data, -1);
				flourish(player, false);
				PowerService.sync(player);
			} else {
				stop(player);
			}
		}
	}

	@Override
	public void onRelease(ServerPlayer player) {
		stop(player);
	}

	private void stop(ServerPlayer player) {
		// The animation is stopped only if a ramp was active, so calling stop again does nothing.
		if (ramp.remove(player.getUUID()) != null) PowerService.stopAnimation(player);
	}

	private boolean raiseStep(ServerPlayer player, PowerData data) {
		// At the cap, nothing is charged and the result still counts as success.
		if (Solar.steps(data) >= Solar.MAX_STEPS) return true;
		if (!charge(player, STEP_COST)) return false;
		Solar.ascend(data, 1);
		return true;
	}

	private static boolean hasSun(ServerPlayer player, PowerData data) {
		// Same 0.02 threshold at which Solar.update drops all steps, so steps are only bought
		// where they would be kept.
		return Solar.realAmbient(player) > 0.02F || Solar.personalSunOnYou(player, data);
	}

	private static void chargeAura(ServerPlayer player) {
		ServerLevel level = player.level();
		// Seeded by entity id and tick, so each tick's pattern is repeatable without a shared
		// Random.
		Random rnd = new Random(player.getId() * 31L + player.tickCount);
		Vec3 c = player.position();
		for (int i = 0; i < 6; i++) {
			double ang = rnd.nextDouble() * Math.PI * 2;
			double rr = 0.25 + rnd.nextDouble() * 0.5;
			double px = c.x + Math.cos(ang) * rr;
			double pz = c.z + Math.sin(ang) * rr;
			double upv = 0.25 + rnd.nextDouble() * 0.3;
			// A count of 0 makes the offsets a motion vector, so each mote drifts straight up at
			// upv.
			level.sendParticles((SimpleParticleType) AwakenedParticles.SUN_MOTE.get(), px, c.y + 0.1, pz, 0, 0, upv, 0, 1.0);
		}
	}

	private static void flourish(ServerPlayer player, boolean up) {
		ServerLevel level = player.level();
		if (up) {
			Fx.burst(level, AwakenedParticles.SUN_MOTE.get(), player.position().add(0, 1, 0), 28, 0.5, 0.1);
			Fx.sound(level, player.position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1.4f);
		} else {
			Fx.burst(level, ParticleTypes.SMOKE, player.position().add(0, 1, 0), 10, 0.4, 0.02);
			Fx.sound(level, player.position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6f, 1.2f);
		}
	}

	@Override
	public String activationAnimation(ServerPlayer player) {
		return null;
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		PowerService.stopAnimation(player);
		Solar.clear(player);
		// Solar.clear strips the buffs and resets stored power and steps before the base class
		// clears its own state.
		super.clearPlayer(player);
	}
}
