/*
 * Turns a player's mastery level and ability power stat into multipliers for ability values,
 * durations and damage. Mastery gives 3% per level capped at 60%, reached at level 20; ability
 * power is the sum of skill and relic bonuses. The generic scaled methods also fold in the global
 * ability damage multiplier from config, while scaledTicks does not. Damage goes through its own
 * path that adds extra bonus fractions, a per-ability balance override and the additive-stacking
 * config switch.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.relic.RelicSystem;
import com.fensaro.awakened.core.skill.Stat;

import net.minecraft.server.level.ServerPlayer;

public final class MasteryScaling {

	private static final double PER_LEVEL = 0.03;

	private static final double MAX_BONUS = 0.6;

	private MasteryScaling() {
	}

	/**
	 * Negative levels count as 0; level 10 gives 0.3 and level 25 is held at 0.6.
	 */
	public static float massBonus(int masteryLevel) {
		return (float) Math.min(MAX_BONUS, Math.max(0, masteryLevel) * PER_LEVEL);
	}

	public static float multiplier(int masteryLevel) {
		return 1f + massBonus(masteryLevel);
	}

	public static float scaled(float base, ServerPlayer player) {
		return base * fullMultiplier(player);
	}

	public static double scaled(double base, ServerPlayer player) {
		return base * fullMultiplier(player);
	}

	/**
	 * Example: base 100 ticks, mastery level 10 (1.3) and ability power 0.2 give 100 × 1.56 = 156
	 * ticks, then limited to maxTicks.
	 */
	public static int scaledTicks(int baseTicks, int maxTicks, ServerPlayer player) {
		float lift = multiplier(PowerService.data(player).masteryLevel()) * (1f + abilityPower(player));

		return Math.min(maxTicks, Math.round(baseTicks * lift));
	}

	/**
	 * Damage is base × the mastery, ability power and extra-bonus multiplier × this ability's
	 * balance override × the global config damage multiplier.
	 */
	public static float scaledDamage(float base, ServerPlayer player, String abilityKey, float... extraBonusFractions) {
		return base * damagePowerMultiplier(player, extraBonusFractions) * AbilityBalance.damageMultiplier(abilityKey)
				* ((Double) Config.ABILITY_DAMAGE_MULTIPLIER.get()).floatValue();
	}

	/**
	 * Same as the player version but takes level and ability power directly, so no ServerPlayer is
	 * needed.
	 */
	public static float scaledDamage(float base, int masteryLevel, float abilityPower, String abilityKey, float... extraBonusFractions) {
		return base * damagePowerMultiplier(masteryLevel, abilityPower, extraBonusFractions) * AbilityBalance.damageMultiplier(abilityKey)
				* ((Double) Config.ABILITY_DAMAGE_MULTIPLIER.get()).floatValue();
	}

	/**
	 * Extra fractions are narrowed to float so the shared float calculation can be reused.
	 */
	public static double scaledDamage(double base, ServerPlayer player, String abilityKey, double... extraBonusFractions) {
		float[] fractions = new float[extraBonusFractions.length];
		for (int i = 0; i < fractions.length; i++) fractions[i] = (float) extraBonusFractions[i];

		return base * damagePowerMultiplier(player, fractions) * AbilityBalance.damageMultiplier(abilityKey) * ((Double) Config.ABILITY_DAMAGE_MULTIPLIER.get()).floatValue();
	}

	/**
	 * Summed as fractions, so 0.2 means +20% wherever it is applied as 1 + abilityPower.
	 */
	public static float abilityPower(ServerPlayer player) {
		return AwakenedAttachments.skill(player).bonus(Stat.ABILITY_POWER) + RelicSystem.bonus(player, Stat.ABILITY_POWER);
	}

	/**
	 * Plain sum of both bonuses with no config multipliers, unlike the damage paths.
	 */
	public static float progressionBonus(ServerPlayer player) {
		return massBonus(PowerService.data(player).masteryLevel()) + abilityPower(player);
	}

	private static float fullMultiplier(ServerPlayer player) {
		int level = PowerService.data(player).masteryLevel();

		return multiplier(level) * (1f + abilityPower(player)) * ((Double) Config.ABILITY_DAMAGE_MULTIPLIER.get()).floatValue();
	}

	private static float damagePowerMultiplier(ServerPlayer player, float[] extraBonusFractions) {
		return damagePowerMultiplier(PowerService.data(player).masteryLevel(), abilityPower(player), extraBonusFractions);
	}

	/**
	 * With additive stacking on, all bonuses are summed before adding 1; otherwise each becomes
	 * its own factor. Example with mastery 0.3, ability power 0.2 and one extra 0.5: additive
	 * gives 2.0, multiplicative gives 1.3 × 1.2 × 1.5 = 2.34.
	 */
	private static float damagePowerMultiplier(int level, float apBonus, float[] extraBonusFractions) {
		float massBonus = massBonus(level);

		if ((Boolean) Config.ADDITIVE_DAMAGE_STACKING.get()) {
			float total = massBonus + apBonus;
			for (float extra : extraBonusFractions) total += extra;

			return 1f + total;
		}

		float multiplier = (1f + massBonus) * (1f + apBonus);
		for (float extra : extraBonusFractions) multiplier *= 1f + extra;

		return multiplier;
	}

}
