/*
 * Turns the two override lists read by BalanceConfig into per-ability damage and stamina
 * multipliers. Each ConfigOverrides instance receives four things: the config path, a supplier of
 * the raw entries, the parser below, and the catalog of known keys from AbilityBalanceKeys. The
 * public getters fall back to 1.0 for any key without a valid entry.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.core.ConfigOverrides;

import java.util.stream.Stream;

/**
 * Per-ability balance multipliers, read from the server config's override lists.
 */
public final class AbilityBalance {
    private static final ConfigOverrides<Float> DAMAGE = new ConfigOverrides<>(
            "abilities.damageOverrides", BalanceConfig::damageOverrides,
            AbilityBalance::multiplier, AbilityBalance::keys);
    private static final ConfigOverrides<Float> STAMINA = new ConfigOverrides<>(
            "abilities.staminaOverrides", BalanceConfig::staminaOverrides,
            AbilityBalance::multiplier, AbilityBalance::keys);

    private AbilityBalance() {
    }

    private static Float multiplier(String text) {
        // Text such as "1.5" parses to 1.5. Text that is not a number throws NumberFormatException
        // from this call.
        float v = Float.parseFloat(text);
        // A negative, NaN or infinite value returns null rather than a multiplier.
        return v >= 0f && Float.isFinite(v) ? v : null;
    }

    /** Every known balance key. */
    private static Stream<String> keys() {
        return AbilityBalanceKeys.keys().keySet().stream();
    }

    /** Damage multiplier for one ability, by its balance key. 1.0 when unlisted. */
    public static float damageMultiplier(String abilityKey) {
        return DAMAGE.get(abilityKey, 1f);
    }

    public static float staminaMultiplier(String abilityKey) {
        // The 1f default leaves the stamina cost of an unlisted ability unchanged.
        return STAMINA.get(abilityKey, 1f);
    }
}
