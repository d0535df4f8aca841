/*
 * Contract for the resource a power spends on abilities: checking and spending amounts,
 * sustaining, refunds, a refusal hook and per-tick regeneration driven by the player's data and a
 * base regen amount.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.server.level.ServerPlayer;

public interface PowerResource {

	float current(ServerPlayer player);

	float max(ServerPlayer player);

	boolean canAfford(ServerPlayer player, float amount);

	void spend(ServerPlayer player, float amount);

	void sustain(ServerPlayer player, float amount);

	void refund(ServerPlayer player, float amount);

	void refuse(ServerPlayer player);

	boolean showsStaminaBar();

	void regenTick(ServerPlayer player, PowerData data, float baseRegen);

	boolean affordable(Fill fill, float amount);

	/**
	 * Snapshot of stamina and resource state, so affordable can decide from values alone without a
	 * player.
	 */
	record Fill(float stamina, float staminaMax, float resourceFraction, boolean infinite) {
	}

}
