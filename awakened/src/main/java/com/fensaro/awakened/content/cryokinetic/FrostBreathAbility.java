/*
 * A held ability that streams a freezing cone while the player keeps the key down. activate marks
 * the player in the shared breathing map and runs one breath; serverTick repeats the breath each
 * tick while the mark stays, paying stamina and stopping when it runs out. onRelease and
 * clearPlayer remove the mark. breathe draws the cone every tick but applies Frostbite, freeze
 * damage and mastery only on pulse ticks.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Frost Breath — HOLD: exhale a freezing cone. Continuous stamina drain while
 * held; each damage pulse applies one Frostbite and chips damage. Who is
 * breathing is tracked via {@link Ability#activeState}.
 */
public final class FrostBreathAbility extends Ability {
	private static final double RANGE = 5.0;
	/**
	 * Minimum dot product between the look and the direction to a target's centre, about a 57
	 * degree half-angle.
	 */
	private static final double CONE_DOT = 0.55;
	private static final float COST = 4.0F;
	private static final float BREATH_COST = 0.6F;
	private static final int DAMAGE_INTERVAL = 8;
	private static final float DAMAGE = 2.5F;

	/**
	 * Presence of TRUE means breathing; stop and clearPlayer remove the entry rather than storing
	 * false.
	 */
	private final Map<UUID, Boolean> breathing = activeState();

	public FrostBreathAbility() {
		super("frost_nova", COST, 0);
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of().damage(DAMAGE).build();
	}

	@Override
	public boolean activate(ServerPlayer player) {
		// Already breathing: refuse a second start.
		if (Boolean.TRUE.equals(breathing.get(player.getUUID()))) {
			return fail(player, "awakened.fail.busy");
		}
		breathing.put(player.getUUID(), Boolean.TRUE);
		breathe(player);
		return true; // serverTick sustains the breath.
	}

	@Override
	public void serverTick(ServerPlayer player) {
		if (!Boolean.TRUE.equals(breathing.get(player.getUUID()))) return;
		PowerData data = PowerService.data(player);
		long gameTime = player.level().getGameTime();
		// Stamina regeneration is suppressed on every breathing tick, even with infinite stamina.
		StaminaSystem.suppressRegen(data, gameTime);
		if (!data.infiniteStamina()) {
			float drain = billed(BREATH_COST);
			// The drain is checked before it is taken, so the breath ends cleanly instead of
			// pushing stamina below the billed cost.
			if (data.stamina() < drain) {
				stop(player);
				return;
			}
			StaminaSystem.drainSustained(data, gameTime, drain);
		}
		breathe(player);
		// Clients are synced only every third tick to limit traffic while stamina changes each
		// tick.
		if (player.tickCount % 3 == 0) PowerService.sync(player);
	}

	@Override
	public void onRelease(ServerPlayer player) {
		stop(player);
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		breathing.remove(player.getUUID());
		super.clearPlayer(player);
	}

	/**
	 * Ends the breath, plays the closing animation and syncs.
	 */
	private void stop(ServerPlayer player) {
		// Only a real removal plays the end animation, so a release after stamina already stopped
		// the breath does nothing.
		if (breathing.remove(player.getUUID()) != null) {
			PowerService.playAnimation(player, "frost_nova_end");
			PowerService.sync(player);
		}
	}

	private void breathe(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();

		CryoFx.frostBreath(level, eye, look, RANGE);

		if (player.tickCount % 7 == 0) {
			Fx.sound(level, player.position(), SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 0.4F, 1.4F);
		}

		// Pulses fall every 8 ticks of the player's tickCount, so the first damage can lag the key
		// press by up to 7 ticks.
		boolean pulse = player.tickCount % DAMAGE_INTERVAL == 0;
		float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
		boolean hit = false;
		LivingEntity threat = null;
		// Targets are gathered from the player's box grown by RANGE on every side, then narrowed
		// by the cone test and Harm.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(RANGE),
				e -> e != player && e.isAlive() && inCone(eye, look, e)
						&& Harm.allowed(player, e))) {
			// On non-pulse ticks the loop still runs but skips every target.
			if (!pulse) continue;
			Frostbite.apply(player, target, 1);
			Dmg.hurt(target, level, Dmg.by(player, DamageTypes.FREEZE), damage);
			target.hurtMarked = true;
			hit = true;
			// The first target that Foes counts becomes the mastery threat; it stays null if none
			// does.
			if (threat == null && Foes.counts(player, target)) threat = target;
		}
		// Sustained beam: award once per damage pulse that landed (not per tick).
		if (pulse && hit) MasterySystem.award(player, MasteryReason.HIT, threat);
	}

	private static boolean inCone(Vec3 eye, Vec3 look, LivingEntity target) {
		Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
		// A target whose centre is at the eye has no direction, so it counts as inside.
		if (to.lengthSqr() < 1.0E-4) return true;
		return to.normalize().dot(look) >= CONE_DOT;
	}
}
