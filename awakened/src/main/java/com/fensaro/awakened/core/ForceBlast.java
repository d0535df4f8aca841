/*
 * All public overloads funnel into one private shockwave that takes a list of centres, a set of
 * spared entities and a replace flag. By default they use MAX_PUSH, spare no one and add to
 * motion. The private method works in two passes. First it gathers summed damage and summed shove
 * vectors per foe over all centres. Then it deals one hit per foe through Dmg.hurtNoKnockback and
 * applies one capped shove. It returns the affected foes in the order they were first found.
 */
package com.fensaro.awakened.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A radial Force shockwave: strike everything around one or more points and push it away. The player
 * is credited with the damage.
 */
public final class ForceBlast {
	private ForceBlast() {}

	/** The default cap on the total impulse. */
	public static final double MAX_PUSH = 2.2D;

	/**
	 * Deal {@code damage} to every foe within {@code radius} of {@code center} and shove it away,
	 * harder near the centre.
	 *
	 * @param p the player dealing the hits.
	 */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, Vec3 center, double radius, float damage, double knockOut, double knockUp) {
		return shockwave(p, level, List.of(center), radius, damage, knockOut, knockUp, MAX_PUSH);
	}

	/** As {@link #shockwave(ServerPlayer, ServerLevel, Vec3, double, float, double, double)} with an explicit impulse cap. */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, Vec3 center, double radius, float damage, double knockOut, double knockUp, double maxPush) {
		return shockwave(p, level, List.of(center), radius, damage, knockOut, knockUp, maxPush);
	}

	/**
	 * A single wave over everything within {@code radius} of any of {@code centers}: one foe takes
	 * {@code damagePerCenter} per center it stands near, summed into one hit, and the shoves away from
	 * each center are added together.
	 */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, List<Vec3> centers, double radius, float damagePerCenter, double knockOut, double knockUp) {
		return shockwave(p, level, centers, radius, damagePerCenter, knockOut, knockUp, MAX_PUSH);
	}

	/** As {@link #shockwave(ServerPlayer, ServerLevel, List, double, float, double, double)} with an explicit impulse cap. */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, List<Vec3> centers, double radius, float damagePerCenter, double knockOut, double knockUp, double maxPush) {
		return shockwave(p, level, centers, radius, damagePerCenter, knockOut, knockUp, maxPush, Set.of(), false);
	}

	/**
	 * As {@link #shockwave(ServerPlayer,ServerLevel,Vec3,double,float,double,double,double)} but skips
	 * one entity, and has a choice of motion: {@code replace} SETS the shove rather than adding to it.
	 *
	 * @param spare the entity to leave out of the wave; {@code null} for none.
	 */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, Vec3 center, double radius, float damage, double knockOut, double knockUp, double maxPush, @Nullable LivingEntity spare, boolean replace) {
		return shockwave(p, level, List.of(center), radius, damage, knockOut, knockUp, maxPush, spare == null ? Set.of() : Set.of(spare), replace);
	}

	/** As above, with several entities left out of the wave. */
	public static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, Vec3 center, double radius, float damage, double knockOut, double knockUp, double maxPush, Collection<? extends LivingEntity> spare, boolean replace) {
		return shockwave(p, level, List.of(center), radius, damage, knockOut, knockUp, maxPush, spare, replace);
	}

	private static List<LivingEntity> shockwave(ServerPlayer p, ServerLevel level, List<Vec3> centers, double radius, float damagePerCenter, double knockOut, double knockUp, double maxPush, Collection<? extends LivingEntity> spare, boolean replace) {
		// Gather first, so a foe near several centers takes one summed hit and one combined shove.
		Map<LivingEntity, Float> dmg = new LinkedHashMap<>();
		Map<LivingEntity, Vec3> shove = new HashMap<>();
		for (Vec3 center : centers) {
			for (var living : Harm.only(p, AimUtil.livingAround(p, center, radius))) {
				if (spare.contains(living) || Foes.fightsFor(p, living)) continue;
				Vec3 away = living.position().subtract(center);
				Vec3 flat = new Vec3(away.x, 0, away.z);
				// A foe within 0.01 blocks horizontally of the centre gets a fixed +Z direction,
				// since normalising a near-zero vector has no usable direction.
				Vec3 out = flat.lengthSqr() < 1.0e-4D ? new Vec3(0, 0, 1) : flat.normalize();
				// Near the centre the foe is thrown harder; at the rim it is only nudged.
				double nearness = 1D - Math.min(1D, Math.sqrt(flat.lengthSqr()) / radius);
				double push = knockOut * (0.4D + 0.6D * nearness);
				double lift = knockUp * (0.5D + 0.5D * nearness);
				// Example: a foe near two centres with damagePerCenter 3 takes a single hit of 6.
				dmg.merge(living, damagePerCenter, Float::sum);
				shove.merge(living, new Vec3(out.x * push, lift, out.z * push), Vec3::add);
			}
		}
		List<LivingEntity> out = new ArrayList<>(dmg.size());
		for (var e : dmg.entrySet()) {
			LivingEntity living = e.getKey();
			// Without vanilla knockback: the wave applies its own shove below.
			if (e.getValue() > 0f) Dmg.hurtNoKnockback(living, level, p.damageSources().playerAttack(p), e.getValue());
			Vec3 lift = clamp(shove.get(living), maxPush);
			if (replace) {
				// Set, don't add: the target leaves the ground with exactly this motion.
				living.setOnGround(false);
				Harm.setMotion(p, living, lift);
			} else {
				Harm.push(p, living, lift.x, lift.y, lift.z);
			}
			// The list includes foes whose hit was refused or dealt no damage, because the shove
			// and the add still run for them.
			out.add(living);
		}
		return out;
	}

	/** Cap the total length of {@code push} at {@code max}. */
	private static Vec3 clamp(Vec3 push, double max) {
		double len = push.length();
		// Example: (3, 4, 0) has length 5; with max 2.2 it is scaled by 0.44 to (1.32, 1.76, 0). A
		// zero vector passes the first branch, so it is never divided by zero.
		return len <= max ? push : push.scale(max / len);
	}
}
