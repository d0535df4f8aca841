/*
 * Reacts to knockback and fall events for players whose mass tier is active, using
 * MassControl.activeTier so that suppressed or non-graviton players are left alone. Knockback
 * taken at light 3 is scaled up. A landing at heavy 2 or more either plays a thump or, at heavy 3
 * after a long enough drop, runs a damaging shockwave that pushes foes outward, awards mastery for
 * each hit and plays a landing effect.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * The event-driven half of mass control: light 3 takes doubled knockback, and heavy landings thump or, at heavy 3
 * after a long enough fall, send out a shockwave. Server-side only.
 */
@EventBusSubscriber(modid = "awakened")
public final class MassControlEvents {
	/** Light 3's incoming knockback is doubled — every hit moves you further. */
	static final float LIGHT3_KNOCKBACK = 2.0F;

	private MassControlEvents() {}

	/** Light 3 players are thrown twice as far by the knockback they take. */
	@SubscribeEvent
	public static void onKnockBack(LivingKnockBackEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && MassControl.activeTier(player) == -3) {
			// Only the strength is changed, so the direction of the knockback is still chosen by
			// the hit.
			event.setStrength(event.getStrength() * LIGHT3_KNOCKBACK);
		}
	}

	// -- Shockwave (heavy 3) -----------------------------------------------------------------------------------
	/** Fall distance a heavy 3 landing needs before it becomes a shockwave. */
	static final double SHOCK_MIN_FALL = 5.0;
	/** How far out the shockwave reaches. */
	static final double SHOCK_RADIUS = 3.5;
	/** Base damage, plus this much per block fallen beyond {@link #SHOCK_MIN_FALL}, up to {@link #SHOCK_DAMAGE_MAX}. */
	private static final float SHOCK_DAMAGE = 2.0F;
	private static final float SHOCK_DAMAGE_PER_BLOCK = 0.25F;
	/** Balance key the shockwave damage is scaled under. */
	static final String SHOCK_BALANCE_KEY = "MassControlShockwave";
	private static final float SHOCK_DAMAGE_MAX = 6.0F;
	/** Outward push per hit. */
	private static final double SHOCK_PUSH = 0.7;
	/** Upward lift per hit. */
	private static final double SHOCK_LIFT = 0.3;
	/** Lowest heavy tier whose landings thump. */
	private static final int THUMP_MIN_TIER = 2;
	/** Shorter drops than this make no thump. */
	private static final double THUMP_MIN_FALL = 2.0;

	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		int tier = MassControl.activeTier(player);
		// Normal tiers, light tiers and heavy 1 return here.
		if (tier < THUMP_MIN_TIER) return;
		// A gravity well shaping this fall handles the landing itself.
		if (GravityWellAbility.shapesFall(player)) return;
		double fall = event.getDistance();
		// At heavy 3, a drop of 2 to 5 blocks only thumps, and a drop under 2 blocks does nothing.
		if (tier == 3 && fall >= SHOCK_MIN_FALL) shockwave(player, fall);
		else if (fall >= THUMP_MIN_FALL) MassControlFx.thump(player.level(), player);
	}

	/**
	 * Heavy 3's seismic landing: damages every allowed foe in reach without vanilla knockback and shoves them out
	 * radially with {@link Harm#push} instead.
	 */
	private static void shockwave(ServerPlayer player, double fall) {
		ServerLevel level = player.level();
		Vec3 feet = player.position();
		// Before scaling, a 5-block fall gives 2 damage and a 13-block fall gives 4. Falls of 21
		// blocks or more hit the 6 cap.
		float damage = MasteryScaling.configScaledDamage(
				(float) Math.min(SHOCK_DAMAGE_MAX, SHOCK_DAMAGE + (fall - SHOCK_MIN_FALL) * SHOCK_DAMAGE_PER_BLOCK),
				SHOCK_BALANCE_KEY);

		// The box is inflated by 3.5 sideways and 1.5 vertically, which narrows the search. The
		// predicate then keeps entities whose position is within 3.5 blocks of the player's feet
		// in 3D. It also drops the player, the dead, spectators, targets that aren't allowed and
		// the player's own allies.
		List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(SHOCK_RADIUS, 1.5, SHOCK_RADIUS),
				e -> e != player && e.isAlive() && !e.isSpectator() && e.distanceToSqr(feet) <= SHOCK_RADIUS * SHOCK_RADIUS
						&& Harm.allowed(player, e)
						&& !Foes.fightsFor(player, e));
		for (LivingEntity foe : foes) {
			// The damage is dealt without knockback so that the push below is the only movement.
			Dmg.hurtNoKnockback(foe, level, Dmg.by(player, DamageTypes.PLAYER_ATTACK), damage);
			Vec3 out = new Vec3(foe.getX() - feet.x, 0.0, foe.getZ() - feet.z);
			// Dead-center hits get pushed along +Z rather than nowhere.
			out = out.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : out.normalize();
			// The outward push is flat: 0.7 along the normalized horizontal direction, plus a 0.3
			// lift, whatever the distance.
			Harm.push(player, foe, out.x * SHOCK_PUSH, SHOCK_LIFT, out.z * SHOCK_PUSH);
		}
		// Mastery is only awarded when at least one foe was hit. The landing effect still plays
		// when no one is hit.
		if (!foes.isEmpty()) MasterySystem.award(player, MasteryReason.HIT, foes);
		MassControlFx.landing(level, player, SHOCK_RADIUS);
	}

}
