/*
 * Declares the server config entries for stamina and ability tuning, and reads them with
 * fallbacks. Every entry is defined on one static builder in field order, and SPEC is built from
 * it last. A new entry must therefore be declared above SPEC to belong to it. register links each
 * entry to its legacy Config counterpart through AwakenedConfigs.moved. The getters return the
 * live value once SPEC is loaded, and the matching default constant before that.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.AwakenedConfigs;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance knobs for the ability layer: stamina and the global tuning multipliers. Legacy {@code Config} values map in
 * via {@code AwakenedConfigs.moved}.
 */
public final class BalanceConfig {

    /**
     * Static fields initialise top to bottom, so every define call below reaches this builder
     * before build runs.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Defaults are constants so the spec definitions and the unloaded fallbacks in the getters
     * always agree.
     */
    private static final double DEFAULT_STAMINA_MAX = 100;
    private static final double DEFAULT_REGEN_PER_SECOND = 11;
    private static final double DEFAULT_REGEN_DELAY_SECONDS = 1.5;
    private static final double DEFAULT_MULTIPLIER = 1.0;
    private static final boolean DEFAULT_ADDITIVE_STACKING = true;

    /**
     * The lower bound of 1 keeps a configured maximum stamina above zero.
     */
    public static final ModConfigSpec.DoubleValue STAMINA_MAX = BUILDER
            .comment("Base maximum stamina.")
            .defineInRange("stamina.max", DEFAULT_STAMINA_MAX, 1, 10000);

    /**
     * Zero is inside the range, which allows stamina regeneration to be turned off entirely.
     */
    public static final ModConfigSpec.DoubleValue STAMINA_REGEN_PER_SECOND = BUILDER
            .comment("Base stamina regained per second.")
            .defineInRange("stamina.regenPerSecond", DEFAULT_REGEN_PER_SECOND, 0, 10000);

    /**
     * The delay is allowed from 0 to 60 seconds.
     */
    public static final ModConfigSpec.DoubleValue STAMINA_REGEN_DELAY_SECONDS = BUILDER
            .comment("Seconds after using stamina before it starts to come back.")
            .defineInRange("stamina.regenDelaySeconds", DEFAULT_REGEN_DELAY_SECONDS, 0, 60);

    /**
     * The range starts at 0, so a server can reduce ability damage to nothing.
     */
    public static final ModConfigSpec.DoubleValue ABILITY_DAMAGE_MULTIPLIER = BUILDER
            .comment("Multiplier on ability damage, range, radius, speed and duration.")
            .defineInRange("abilities.damageMultiplier", DEFAULT_MULTIPLIER, 0, 100);

    public static final ModConfigSpec.DoubleValue ABILITY_STAMINA_MULTIPLIER = BUILDER
            .comment("Multiplier on ability stamina costs.")
            .defineInRange("abilities.staminaMultiplier", DEFAULT_MULTIPLIER, 0, 100);

    /**
     * MasteryScaling reads this switch. Bonuses of 0.3 and 0.2 give 1.5 when they add, and 1.3 x
     * 1.2 = 1.56 when they multiply.
     */
    public static final ModConfigSpec.BooleanValue ADDITIVE_DAMAGE_STACKING = BUILDER
            .comment("true = damage bonuses add up. false = they multiply.")
            .define("abilities.additiveDamageStacking", DEFAULT_ADDITIVE_STACKING);

    /**
     * The validator only checks for "=", so an entry like "key=abc" passes here and fails later
     * when AbilityBalance parses the number. The supplier gives the template used for new list
     * elements.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABILITY_DAMAGE_OVERRIDES = BUILDER
            .comment("Damage multipliers for single abilities, e.g. \"WebShotAbility=1.5\". The startup log lists every ability key.")
            .defineListAllowEmpty("abilities.damageOverrides", List.of(), () -> "abilityKey=1.0",
                    o -> o instanceof String s && s.contains("="));

    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABILITY_STAMINA_OVERRIDES = BUILDER
            .comment("Stamina cost multipliers for single abilities, in the same format.")
            .defineListAllowEmpty("abilities.staminaOverrides", List.of(), () -> "abilityKey=1.0",
                    o -> o instanceof String s && s.contains("="));

    /**
     * Built after every define call. An entry defined after this line would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private BalanceConfig() {
    }

    /**
     * Pairs each entry with the old Config entry of the same meaning. What happens to the old
     * value is decided inside AwakenedConfigs.moved.
     */
    public static void register() {
        AwakenedConfigs.moved(STAMINA_MAX, Config.OLD_STAMINA_MAX);
        AwakenedConfigs.moved(STAMINA_REGEN_PER_SECOND, Config.OLD_STAMINA_REGEN_PER_SECOND);
        AwakenedConfigs.moved(STAMINA_REGEN_DELAY_SECONDS, Config.OLD_STAMINA_REGEN_DELAY_SECONDS);
        AwakenedConfigs.moved(ABILITY_DAMAGE_MULTIPLIER, Config.OLD_ABILITY_DAMAGE_MULTIPLIER);
        AwakenedConfigs.moved(ABILITY_STAMINA_MULTIPLIER, Config.OLD_ABILITY_STAMINA_MULTIPLIER);
        AwakenedConfigs.moved(ADDITIVE_DAMAGE_STACKING, Config.OLD_ADDITIVE_DAMAGE_STACKING);
        AwakenedConfigs.moved(ABILITY_DAMAGE_OVERRIDES, Config.OLD_ABILITY_DAMAGE_OVERRIDES);
        AwakenedConfigs.moved(ABILITY_STAMINA_OVERRIDES, Config.OLD_ABILITY_STAMINA_OVERRIDES);
    }

    public static double staminaMax() {
        return orDefault(STAMINA_MAX, DEFAULT_STAMINA_MAX);
    }

    public static double regenPerSecond() {
        return orDefault(STAMINA_REGEN_PER_SECOND, DEFAULT_REGEN_PER_SECOND);
    }

    public static double regenDelaySeconds() {
        return orDefault(STAMINA_REGEN_DELAY_SECONDS, DEFAULT_REGEN_DELAY_SECONDS);
    }

    public static float damageMultiplier() {
        // orDefault returns a boxed Double here, so doubleValue unboxes it before the narrowing
        // cast to float.
        return (float) orDefault(ABILITY_DAMAGE_MULTIPLIER, DEFAULT_MULTIPLIER).doubleValue();
    }

    public static float staminaMultiplier() {
        return (float) orDefault(ABILITY_STAMINA_MULTIPLIER, DEFAULT_MULTIPLIER).doubleValue();
    }

    public static boolean additiveDamageStacking() {
        return orDefault(ADDITIVE_DAMAGE_STACKING, DEFAULT_ADDITIVE_STACKING);
    }

    /** Raw override entries (read off the live config each call). Empty before the config loads. */
    public static List<? extends String> damageOverrides() {
        // Before loading, the empty list means no overrides, so every per-ability multiplier stays
        // 1.0.
        return SPEC.isLoaded() ? ABILITY_DAMAGE_OVERRIDES.get() : List.of();
    }

    /** Raw override entries (read off the live config each call). Empty before the config loads. */
    public static List<? extends String> staminaOverrides() {
        return SPEC.isLoaded() ? ABILITY_STAMINA_OVERRIDES.get() : List.of();
    }

    /**
     * Checking isLoaded first lets startup code call the getters before the config file is read,
     * and get the default instead of the live value.
     */
    private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }
}
