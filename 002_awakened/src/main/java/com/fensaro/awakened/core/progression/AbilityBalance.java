/*
 * Gives per-ability damage and stamina multipliers from two config override lists keyed by an
 * ability's balance key, each value parsed as a float. 1f is passed as the fallback, so an ability
 * missing from a list keeps its base value.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.ConfigOverrides;

public final class AbilityBalance {

	private static final ConfigOverrides<Float> DAMAGE =
			new ConfigOverrides<>("abilities.damageOverrides", Config.ABILITY_DAMAGE_OVERRIDES::get, Float::parseFloat);

	private static final ConfigOverrides<Float> STAMINA =
			new ConfigOverrides<>("abilities.staminaOverrides", Config.ABILITY_STAMINA_OVERRIDES::get, Float::parseFloat);

	private AbilityBalance() {
	}

	public static float damageMultiplier(String abilityKey) {
		return DAMAGE.get(abilityKey, 1f);
	}

	public static float staminaMultiplier(String abilityKey) {
		return STAMINA.get(abilityKey, 1f);
	}

}
