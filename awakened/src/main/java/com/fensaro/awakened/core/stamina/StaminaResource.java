/*
 * Adapts the stamina bar to the PowerResource interface by reading and writing the player's
 * PowerData and delegating formulas to StaminaSystem. Spending stamps the last spend time that
 * StaminaSystem.regenStep compares against its regen delay, while regenTick feeds the player's
 * current regen rate into that step.
 */
package com.fensaro.awakened.core.stamina;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PowerResource;

import net.minecraft.server.level.ServerPlayer;

/**
 * {@link PowerResource} backed by the regenerating stamina bar.
 */
public final class StaminaResource implements PowerResource {

	public static final StaminaResource INSTANCE = new StaminaResource();

	private StaminaResource() {}

	@Override
	public float current(ServerPlayer player) {
		return PowerService.data(player).stamina();
	}

	@Override
	public float max(ServerPlayer player) {
		return StaminaSystem.max(player);
	}

	@Override
	public boolean canAfford(ServerPlayer player, float cost) {
		return StaminaSystem.canAfford(PowerService.data(player), cost);
	}

	@Override
	public void spend(ServerPlayer player, float cost) {
		PowerData data = PowerService.data(player);
		// Infinite stamina is never charged, though a positive cost still stamps lastSpendTime
		// below.
		if (!data.infiniteStamina()) {
			data.setStamina(data.stamina() - cost);
		}
		// Only a non-zero cost stamps lastSpendTime and so pauses regen.
		if (cost > 0) {
			data.setLastSpendTime(player.level().getGameTime());
		}
	}

	@Override
	public void sustain(ServerPlayer player, float cost) {
		StaminaSystem.drainSustained(PowerService.data(player), player.level().getGameTime(), cost);
	}

	@Override
	public void refund(ServerPlayer player, float amount) {
		// Zero or negative refunds do nothing, and a full bar is not synced again.
		if (amount <= 0) {
			return;
		}
		PowerData data = PowerService.data(player);
		float max = StaminaSystem.max(player);
		if (data.stamina() >= max) {
			return;
		}
		// Example: with 95 of 100 stored, a refund of 10 is clamped to 100.
		data.setStamina(Math.min(max, data.stamina() + amount));
		PowerService.sync(player);
	}

	@Override
	public void refuse(ServerPlayer player) {
		PowerService.feedback(player, 0);
	}

	@Override
	public boolean showsStaminaBar() {
		return true;
	}

	@Override
	public void regenTick(ServerPlayer player, PowerData data, float max) {
		StaminaSystem.regenTick(data, player.level().getGameTime(), max, StaminaSystem.regenPerSecond(player));
	}

	@Override
	public boolean affordable(Fill fill, float cost) {
		return fill.infinite() || fill.stamina() >= cost;
	}
}
