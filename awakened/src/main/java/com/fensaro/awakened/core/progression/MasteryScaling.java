/*
 * Combines the player's mastery level, ability power, per-ability overrides and the global config
 * multiplier into final ability numbers. The mastery bonus is 3% per level, capped at 60%. scaled
 * and scaledTicks always multiply mastery and ability power together. scaledDamage follows the
 * additive-stacking switch and applies the per-ability override. configScaledDamage applies only
 * the two config factors. The overloads that take a player read mastery through PowerService, and
 * ability power from the skill attachment plus RelicSystem, on every call.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.relic.RelicSystem;
import com.fensaro.awakened.core.skill.Stat;

import net.minecraft.server.level.ServerPlayer;

/**
 * Mastery and ability-power scaling of ability damage. The per-level rates are fixed here, while the global damage
 * multiplier and per-ability overrides come from the server config.
 */
public final class MasteryScaling {
    /** Fractional damage bonus per mastery level. */
    private static final double PER_LEVEL = 0.03;
    /** Cap on the mastery damage bonus. */
    private static final double MAX_BONUS = 0.60;

    private MasteryScaling() {
    }

    /** Damage bonus at the given level: {@code PER_LEVEL} per level up to {@code MAX_BONUS}. */
    public static float massBonus(int level) {
        // Negative levels count as 0. The cap is reached at level 20 (20 x 0.03 = 0.60), so level
        // 30 also gives 0.60.
        return (float) Math.min(MAX_BONUS, Math.max(0, level) * PER_LEVEL);
    }

    /** The mastery multiplier alone, without the server global. */
    public static float multiplier(int level) {
        // Level 10 gives 1.3.
        return 1.0f + massBonus(level);
    }

    /** Scales a value by mastery, ability power and the global damage multiplier. */
    public static float scaled(float base, ServerPlayer player) {
        // Ignores per-ability overrides and the additive-stacking switch; mastery and ability
        // power always multiply here.
        return base * fullMultiplier(player);
    }

    public static double scaled(double base, ServerPlayer player) {
        return base * fullMultiplier(player);
    }

    /** An effect duration scaled by mastery and {@code ability_power}, capped at {@code cap}. */
    public static int scaledTicks(int baseTicks, int cap, ServerPlayer player) {
        // Example: 100 base ticks at level 10 (1.3) with ability power 0.2 gives 1.56, so 156
        // ticks before the cap. The global damage multiplier is not applied to durations.
        float multiplier = multiplier(PowerService.data(player).masteryLevel())
                * (1.0f + abilityPower(player));
        return Math.min(cap, Math.round(baseTicks * multiplier));
    }

    /**
     * Damage of a power ability: mastery and {@code ability_power}, scaled by this ability's own {@link AbilityBalance}
     * damage override (1.0 when unlisted) and the global damage multiplier. Bonuses add up by default, or multiply
     * when additive stacking is turned off.
     */
    public static float scaledDamage(float base, ServerPlayer player, String abilityKey, float... extraBonusFractions) {
        // Additive example: level 10 (0.3), ability power 0.2 and one extra 0.1 give 1.6. An
        // override of 1.5 and a global of 1.0 then make 2.4 x base.
        return base * damagePowerMultiplier(player, extraBonusFractions)
                * AbilityBalance.damageMultiplier(abilityKey) * BalanceConfig.damageMultiplier();
    }

    /**
     * The same formula from already-read mastery level and ability power, for callers that do not have the player at hand.
     */
    public static float scaledDamage(float base, int masteryLevel, float abilityPower, String abilityKey,
                                     float... extraBonusFractions) {
        // Gives the same result as the player overload when the same mastery level and ability
        // power are passed. Negative levels still count as 0, through massBonus.
        return base * damagePowerMultiplier(masteryLevel, abilityPower, extraBonusFractions)
                * AbilityBalance.damageMultiplier(abilityKey) * BalanceConfig.damageMultiplier();
    }

    public static double scaledDamage(double base, ServerPlayer player, String abilityKey, double... extraBonusFractions) {
        // Extras are narrowed to float so this overload reuses the float formula. The float result
        // is then widened when multiplied by the double base.
        float[] f = new float[extraBonusFractions.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (float) extraBonusFractions[i];
        }
        return base * damagePowerMultiplier(player, f) * AbilityBalance.damageMultiplier(abilityKey)
                * BalanceConfig.damageMultiplier();
    }

    /**
     * Flat damage: base x the {@link AbilityBalance} override for the key x the global damage multiplier. Not scaled by
     * mastery or ability power.
     */
    public static float configScaledDamage(float base, String abilityKey) {
        // Suited to damage that should not grow with player progression but should still follow
        // server tuning.
        return base * AbilityBalance.damageMultiplier(abilityKey) * BalanceConfig.damageMultiplier();
    }

    /** Resolved ability power (skill tree + relics). */
    public static float abilityPower(ServerPlayer player) {
        // The two sources add: a skill bonus of 0.1 and a relic bonus of 0.05 give 0.15.
        return AwakenedAttachments.skill(player).bonus(Stat.ABILITY_POWER)
                + RelicSystem.bonus(player, Stat.ABILITY_POWER);
    }

    /** Combined progression damage bonus (mastery + ability power), as a plain fraction. */
    public static float progressionBonus(ServerPlayer player) {
        // Always a plain sum, whatever the additive-stacking switch is set to.
        return massBonus(PowerService.data(player).masteryLevel()) + abilityPower(player);
    }

    /** Mastery x ability-power x the global damage multiplier, for one-number damage paths. */
    private static float fullMultiplier(ServerPlayer player) {
        int level = PowerService.data(player).masteryLevel();
        // Unlike damagePowerMultiplier, this always multiplies the factors and applies no
        // per-ability override.
        return multiplier(level)
                * (1.0f + abilityPower(player)) * BalanceConfig.damageMultiplier();
    }

    /**
     * The damage-power factors (mastery + ability power + extra) without the global multiplier. Additive stacking sums
     * the bonus fractions over a shared 1.0 rather than multiplying the factors.
     */
    private static float damagePowerMultiplier(ServerPlayer player, float[] extraBonusFractions) {
        return damagePowerMultiplier(PowerService.data(player).masteryLevel(), abilityPower(player), extraBonusFractions);
    }

    private static float damagePowerMultiplier(int level, float apBonus, float[] extraBonusFractions) {
        float massBonus = massBonus(level);
        // Additive: with a mastery bonus of 0.3, ability power of 0.2 and no extras, the result is
        // 1.5.
        if (BalanceConfig.additiveDamageStacking()) {
            float total = massBonus + apBonus;
            for (float extra : extraBonusFractions) {
                total += extra;
            }
            return 1.0f + total;
        }
        // Multiplicative: the same inputs give 1.3 x 1.2 = 1.56, and each extra bonus becomes its
        // own factor.
        float multiplier = (1.0f + massBonus) * (1.0f + apBonus);
        for (float extra : extraBonusFractions) {
            multiplier *= 1.0f + extra;
        }
        return multiplier;
    }
}
