/*
 * Logs every ability balance key the override lists can use, sorted alphabetically by the TreeMap,
 * each followed by the id of a power that owns it. When several abilities share a key, putIfAbsent
 * keeps the first power met in registry order.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.TreeMap;

public final class AbilityBalanceKeys {

	private AbilityBalanceKeys() {
	}

	public static void logAll() {
		TreeMap<String, String> keyToPower = new TreeMap<>();

		for (Power power : PowerRegistry.all()) for (Ability ability : power.abilities()) keyToPower.putIfAbsent(ability.balanceKey(), power.id());

		StringBuilder sb = new StringBuilder();
		sb.append("Ability balance-override keys (abilities.damageOverrides, abilities.staminaOverrides):\n");

		keyToPower.forEach((key, powerId) -> sb.append("  ").append(key).append("  (").append(powerId).append(")\n"));

		Awakened.LOGGER.info(sb.toString());
	}

}
