package com.fensaro.awakened.core.stamina;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.progression.AbilityBalance;
import com.fensaro.awakened.core.relic.RelicSystem;
import com.fensaro.awakened.core.skill.Stat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Formulas for the stamina resource: cap, regen, and cost multiplier. */
public final class StaminaSystem {

	private StaminaSystem() {}

	public static float baseMax() {
		// The config value is cast to Double, so this entry must hold a double.
		return ((Double) Config.STAMINA_MAX.get()).floatValue();
	}

	public static float baseRegenPerSecond() {
		return ((Double) Config.STAMINA_REGEN_PER_SECOND.get()).floatValue();
	}

	public static long regenDelayTicks() {
		// Seconds are converted at 20 ticks per second and truncated. A 1.5 s delay becomes 30
		// ticks.
		return (long) (((Double) Config.STAMINA_REGEN_DELAY_SECONDS.get()) * 20);
	}

	/** Effective stamina cost once the global and per-power multipliers apply. */
	public static float effectiveCost(float rawCost, String balanceKey) {
		// A raw cost of 10 with a global multiplier of 0.5 and a per-power multiplier of 2 costs
		// 10.
		return rawCost
				* ((Double) Config.ABILITY_STAMINA_MULTIPLIER.get()).floatValue()
				* AbilityBalance.staminaMultiplier(balanceKey);
	}

	/**
	 * Stamina regen step: how much stamina the tank holds after one tick.
	 * Regen waits {@link #regenDelayTicks()} since the last spend before it
	 * starts recovering. A full tank needs nothing.
	 */
	public static float regenStep(float stamina, long lastSpendTime, long gameTime,
			float max, float regenPerSecond) {
		// The delay counts from the last spend. With a 40-tick delay and a spend at tick 100,
		// regen resumes at tick 140.
		if (stamina >= max || gameTime - lastSpendTime < regenDelayTicks()) {
			return stamina;
		}
		// The per-second rate is split across 20 ticks, so 10/s adds 0.5 per tick. The result is
		// clamped so it never overshoots the cap.
		return Math.min(max, stamina + regenPerSecond / 20.0f);
	}

	/** Current stamina cap for a player: base + Max Stamina stat bonus + relic bonus + power bonus. */
	public static float max(Player player) {
		// The cap is recomputed on every call, so stat, relic and power changes apply at once. It
		// can fall below stored stamina.
		return baseMax()
				+ AwakenedAttachments.skill(player).bonus(Stat.MAX_STAMINA)
				+ RelicSystem.bonus(player, Stat.MAX_STAMINA)
				+ powerBonus(player, true);
	}

	/** Current stamina regen rate for a player: base + regen stat bonus + relic bonus + power bonus. */
	public static float regenPerSecond(Player player) {
		return baseRegenPerSecond()
				+ AwakenedAttachments.skill(player).bonus(Stat.STAMINA_REGEN)
				+ RelicSystem.bonus(player, Stat.STAMINA_REGEN)
				+ powerBonus(player, false);
	}

	private static float powerBonus(Player player, boolean max) {
		Power power = PowerRegistry.get(AwakenedAttachments.get(player).powerId());
		// A suppressed player gets no bonus from their power.
		if (power == null || PowerSuppression.isSuppressed(player)) {
			return 0f;
		}
		return max ? power.bonusMaxStamina(player) : power.bonusStaminaRegen(player);
	}

	/** Active power's contribution to the stamina cap, isolated from the rest of
	 * {@link #max}. */
	public static float powerMaxBonus(Player player) {
		return powerBonus(player, true);
	}

	/**
	 * Stamina the active power holds out of reach. Zero without a power, with
	 * infinite stamina, or while the player is suppressed.
	 */
	public static float locked(ServerPlayer player, PowerData data, Power power) {
		if (power == null || data.infiniteStamina() || PowerSuppression.isSuppressed(player)) {
			return 0f;
		}
		// A negative lock from the power counts as zero.
		return Math.max(0f, power.lockedStamina(player, data));
	}

	/** True with infinite stamina or when at least {@code cost} stamina is stored. */
	public static boolean canAfford(PowerData data, float cost) {
		return data.infiniteStamina() || data.stamina() >= cost;
	}

	/**
	 * One tick of a sustained cost: drains {@code amount} (never below zero) and
	 * restarts the regen delay. Infinite stamina is left untouched.
	 *
	 * @return the stamina remaining
	 */
	public static float drainSustained(PowerData data, long gameTime, float amount) {
		if (data.infiniteStamina()) {
			return data.stamina();
		}
		// Unlike StaminaResource.spend, a sustained drain stops at zero.
		float remaining = Math.max(0, data.stamina() - amount);
		data.setStamina(remaining);
		// Each sustained tick restarts the delay, so regen stays paused while a cost is held.
		data.setLastSpendTime(gameTime);
		return remaining;
	}

	/**
	 * Restarts the regen delay without charging any stamina.
	 */
	public static void suppressRegen(PowerData data, long gameTime) {
		data.setLastSpendTime(gameTime);
	}

	/**
	 * Advances regen by one server tick; infinite stamina is kept topped up.
	 *
	 * @return true only when the stored stamina changed
	 */
	public static boolean regenTick(PowerData data, long gameTime, float max, float regenPerSecond) {
		if (data.infiniteStamina()) {
			// Infinite stamina is snapped straight to the cap.
			if (data.stamina() < max) {
				data.setStamina(max);
				return true;
			}
			return false;
		}
		float next = regenStep(data.stamina(), data.lastSpendTime(), gameTime, max, regenPerSecond);
		// The exact comparison is valid because regenStep returns its input unchanged when nothing
		// regenerates. Returning false lets callers skip a sync.
		if (next == data.stamina()) {
			return false;
		}
		data.setStamina(next);
		return true;
	}
}
