/*
 * Sends the localized failure messages used when a hydrokinetic ability refuses to activate,
 * through the shared ability feedback channel.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.power.AbilityFeedback;

import net.minecraft.server.level.ServerPlayer;

/** Localized refusals for hydrokinetic activation. */
final class HydroFeedback {

	private HydroFeedback() {}

	static void tired(ServerPlayer player) {
		AbilityFeedback.fail(player, "awakened.hydrokinetic.tired");
	}

	static void aim(ServerPlayer player) {
		AbilityFeedback.fail(player, "awakened.hydrokinetic.geyser_aim");
	}
}
