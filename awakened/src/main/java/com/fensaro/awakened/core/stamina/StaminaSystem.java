/*
 * Static stamina rules over PowerData: configured base values, cost scaling, per-tick regeneration
 * after a delay since the last spend, and max and regen totals built from base, skill, relic and
 * power bonuses. Every drain stamps lastSpendTime, and regenStep compares it with the game time,
 * so each drain restarts the wait before regeneration resumes. regenTick is the per-tick entry
 * point, and it reports whether stamina changed.
 */
package com.fensaro.awakened.core.stamina;

import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.progression.AbilityBalance;
import com.fensaro.awakened.core.progression.BalanceConfig;
import com.fensaro.awakened.core.relic.RelicSystem;
import com.fensaro.awakened.core.skill.Stat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class StaminaSystem {

    private StaminaSystem() {}

    public static float baseMax() {
        return (float) BalanceConfig.staminaMax();
    }

    public static float baseRegenPerSecond() {
        return (float) BalanceConfig.regenPerSecond();
    }

    public static long regenDelayTicks() {
        // Seconds become ticks at 20 per second, truncated, so 1.5 seconds gives 30 ticks.
        return (long) (BalanceConfig.regenDelaySeconds() * 20);
    }

    public static float effectiveCost(float rawCost, String abilityKey) {
        // The two multipliers stack: a raw cost of 10 with a global 0.5 and a per-ability 2.0
        // stays 10.
        return rawCost * BalanceConfig.staminaMultiplier()
                * AbilityBalance.staminaMultiplier(abilityKey);
    }

    /**
     * Returns stamina unchanged when it is full or the delay since the last spend has not passed.
     * Otherwise it adds one tick's share of the per-second rate, capped at max. At 10 per second
     * that share is 0.5, so 49.8 of 50 becomes 50.
     */
    public static float regenStep(float stamina, long lastSpendTime, long gameTime,
                                  float max, float regenPerSecond) {
        if (stamina >= max) return stamina;
        if (gameTime - lastSpendTime < regenDelayTicks()) return stamina;
        return Math.min(max, stamina + regenPerSecond / 20.0F);
    }
    public static float max(Player player) {
        return baseMax()
                + AwakenedAttachments.skill(player).bonus(Stat.MAX_STAMINA)
                + RelicSystem.bonus(player, Stat.MAX_STAMINA)
                + powerBonus(player, true);
    }

    public static float regenPerSecond(Player player) {
        return baseRegenPerSecond()
                + AwakenedAttachments.skill(player).bonus(Stat.STAMINA_REGEN)
                + RelicSystem.bonus(player, Stat.STAMINA_REGEN)
                + powerBonus(player, false);
    }
    /**
     * No registered power, or a suppressed one, gives no bonus to either max or regen. The flag
     * picks which of the power's two bonuses is read.
     */
    private static float powerBonus(Player player, boolean max) {
        Power power = PowerRegistry.get(AwakenedAttachments.get(player).powerId());
        if (power == null || PowerSuppression.isSuppressed(player)) return 0;
        return max ? power.bonusMaxStamina(player) : power.bonusStaminaRegen(player);
    }

    public static float powerMaxBonus(Player player) {
        return powerBonus(player, true);
    }

    public static float locked(ServerPlayer player, PowerData data, Power power) {
        // Nothing is locked without a power, with infinite stamina or while suppressed. A negative
        // value from the power is clamped to 0.
        if (power == null || data.infiniteStamina() || PowerSuppression.isSuppressed(player)) return 0;
        return Math.max(0.0F, power.lockedStamina(player, data));
    }

    public static boolean canAfford(PowerData data, float cost) {
        return data.infiniteStamina() || data.stamina() >= cost;
    }

    public static float drainSustained(PowerData data, long gameTime, float amount) {
        // Infinite stamina leaves both the value and the spend time untouched. Otherwise the drain
        // floors at zero and restarts the regen delay even when amount is 0.
        if (data.infiniteStamina()) return data.stamina();
        float after = Math.max(0.0F, data.stamina() - amount);
        data.setStamina(after);
        data.setLastSpendTime(gameTime);
        return after;
    }

    public static void suppressRegen(PowerData data, long gameTime) {
        // Stamping the spend time without spending holds regeneration off for another full delay.
        data.setLastSpendTime(gameTime);
    }

    public static boolean regenTick(PowerData data, long gameTime, float max, float regenPerSecond) {
        // Infinite stamina jumps straight to max instead of stepping. The boolean result reports
        // whether stamina actually changed.
        if (data.infiniteStamina()) {
            if (data.stamina() < max) {
                data.setStamina(max);
                return true;
            }
            return false;
        }
        float next = regenStep(data.stamina(), data.lastSpendTime(), gameTime, max, regenPerSecond);
        if (next == data.stamina()) return false;
        data.setStamina(next);
        return true;
    }
}
