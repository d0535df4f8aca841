/*
 * Immutable data for a power's progress display: an optional bar with a fraction and left and
 * right texts, plus a list of labelled stats. A negative fraction means no bar, as in NONE, which
 * has neither bar nor stats.
 */
package com.fensaro.awakened.core.power;

import java.util.List;

import net.minecraft.network.chat.Component;

public record PowerProgress(
		float barFraction,
		Component barLeft,
		Component barRight,
		List<PowerProgress.Stat> stats
) {

	public record Stat(Component label, Component value) {
	}

	public static final PowerProgress NONE =
			new PowerProgress(-1, Component.empty(), Component.empty(), List.of());

	public boolean hasBar() {
		return barFraction >= 0;
	}

	public boolean isEmpty() {
		return !hasBar() && stats.isEmpty();
	}

}
