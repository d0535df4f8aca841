/*
 * Builds one NeoForge config spec of server gameplay rules by defining every entry on a shared
 * builder in field-initialiser order, then freezing them into SPEC. Static accessors read the
 * entries through orDefault, which returns the hard-coded default until SPEC reports it is loaded,
 * so callers can query any rule at any time without checking load state themselves. List-valued
 * rules have no default list, so before load they report nothing disabled and no per-power limits.
 * A few accessors convert the stored value, turning seconds into ticks and a zero mastery cap into
 * no cap.
 */
package com.fensaro.awakened.core.rules;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tweakable gameplay rules for the server.
 *
 * <p>Until the spec is loaded, every accessor falls back to its default instead of reading the
 * config value.</p>
 */
public final class ServerRules {
    /**
     * Shared builder; every entry must be defined on it before SPEC calls build(), which static
     * initialisation guarantees here because all entry fields are declared above SPEC. An entry
     * declared below SPEC would not be part of the built spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Each default is a named constant because the same value feeds both the config definition and
     * the orDefault fallback, so behaviour before load matches a freshly generated config.
     */
    private static final boolean DEFAULT_NEAR_DEATH = true;
    private static final double DEFAULT_AWAKEN_CHANCE = 1.0;
    private static final double DEFAULT_RETRY_SECONDS = 30.0;
    private static final double DEFAULT_GRACE_MINUTES = 0.0;
    private static final boolean DEFAULT_FROM_PLAYER_DAMAGE = true;
    private static final boolean DEFAULT_START_AWAKENED = false;
    private static final boolean DEFAULT_LOSE_POWER = false;
    private static final double DEFAULT_MASTERY_LOSS = 0.0;
    private static final double DEFAULT_MASTERY_GAIN = 1.0;
    /**
     * Zero is the no-cap sentinel, which maxMastery turns into Integer.MAX_VALUE.
     */
    private static final int DEFAULT_MAX_MASTERY = 0;
    private static final double DEFAULT_PVP_DAMAGE = 1.0;
    private static final boolean DEFAULT_PVP_EFFECTS = true;
    private static final boolean DEFAULT_REALISTIC_MOVEMENT = false;
    private static final boolean DEFAULT_UNIQUE_POWERS = false;
    /**
     * Zero means players never lose their power for being offline.
     */
    private static final double DEFAULT_STALE_AFTER_DAYS = 0.0;
    /**
     * One player per power by default; a configured 0 means no limit.
     */
    private static final int DEFAULT_DEFAULT_LIMIT = 1;

    // --- Awakening ---------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue NEAR_DEATH = BUILDER
            .comment("Players awaken a power when they drop to low health.")
            .define("awakening.nearDeath", DEFAULT_NEAR_DEATH);
    /**
     * Restricted to 0.0 through 1.0 because it is used as a probability.
     */
    public static final ModConfigSpec.DoubleValue AWAKEN_CHANCE = BUILDER
            .comment("Chance that low health awakens a power.")
            .defineInRange("awakening.chance", DEFAULT_AWAKEN_CHANCE, 0.0, 1.0);
    /**
     * The upper bound of 86,400 seconds is one day; retryTicks converts the value to ticks.
     */
    public static final ModConfigSpec.DoubleValue RETRY_SECONDS = BUILDER
            .comment("Seconds after a missed chance before the player can awaken again.")
            .defineInRange("awakening.retrySeconds", DEFAULT_RETRY_SECONDS, 0.0, 86_400.0);
    public static final ModConfigSpec.DoubleValue GRACE_MINUTES = BUILDER
            .comment("Minutes a player must play before they can awaken.")
            .defineInRange("awakening.graceMinutes", DEFAULT_GRACE_MINUTES, 0.0, 100_000.0);
    public static final ModConfigSpec.BooleanValue FROM_PLAYER_DAMAGE = BUILDER
            .comment("Hits from other players can awaken a player.")
            .define("awakening.fromPlayerDamage", DEFAULT_FROM_PLAYER_DAMAGE);
    public static final ModConfigSpec.BooleanValue START_AWAKENED = BUILDER
            .comment("Players without a power get a random one.")
            .define("awakening.startAwakened", DEFAULT_START_AWAKENED);
    /**
     * The validator accepts any string and the list may be empty, which is the default;
     * powerDisabled matches entries by exact string equality.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_POWERS = BUILDER
            .comment("Powers nobody can get or use, e.g. \"pyrokinetic\".")
            .defineListAllowEmpty("powers.disabled", List.of(), () -> "power_id", o -> o instanceof String);
    /**
     * Entries are compared as exact strings with the id passed to dimensionDisabled, so they must
     * be written in the same namespaced form the caller passes.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DISABLED_DIMENSIONS = BUILDER
            .comment("Dimensions where powers don't work, e.g. \"minecraft:the_end\".")
            .defineListAllowEmpty("powers.disabledDimensions", List.of(), () -> "minecraft:the_end", o -> o instanceof String);

    // --- Unique powers -----------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue UNIQUE_POWERS = BUILDER
            .comment("Awakenings and Catalysts prefer powers fewer players have.")
            .define("uniquePowers.enabled", DEFAULT_UNIQUE_POWERS);
    public static final ModConfigSpec.DoubleValue STALE_AFTER_DAYS = BUILDER
            .comment("Days offline before a player loses their power so others can get it. 0 = never.")
            .defineInRange("uniquePowers.staleAfterDays", DEFAULT_STALE_AFTER_DAYS, 0.0, 3650.0);
    public static final ModConfigSpec.IntValue DEFAULT_LIMIT = BUILDER
            .comment("How many players can have the same power. 0 = no limit.")
            .defineInRange("uniquePowers.defaultLimit", DEFAULT_DEFAULT_LIMIT, 0, 1000);
    /**
     * The validator only requires a string containing "=", so neither side is checked here;
     * limits() hands the raw strings on and parsing happens in the caller.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> LIMITS = BUILDER
            .comment("Limits for single powers, e.g. \"pyrokinetic=3\". 0 = no limit.")
            .defineListAllowEmpty("uniquePowers.limits", List.of(),
                    () -> "powerId=1", o -> o instanceof String s && s.contains("="));

    // --- Gameplay ----------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue REALISTIC_MOVEMENT = BUILDER
            .comment("Leaps need solid ground, and Web Swing needs something to hang from.")
            .define("gameplay.realisticMovement", DEFAULT_REALISTIC_MOVEMENT);

    // --- Death -------------------------------------------------------------------------------
    public static final ModConfigSpec.BooleanValue LOSE_POWER_ON_DEATH = BUILDER
            .comment("Players lose their power when they die.")
            .define("death.losePower", DEFAULT_LOSE_POWER);
    public static final ModConfigSpec.DoubleValue MASTERY_LOSS_PERCENT = BUILDER
            .comment("Percent of mastery lost on death.")
            .defineInRange("death.masteryLossPercent", DEFAULT_MASTERY_LOSS, 0.0, 100.0);

    // --- Mastery -----------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue MASTERY_GAIN = BUILDER
            .comment("Multiplier on mastery gained.")
            .defineInRange("mastery.gainMultiplier", DEFAULT_MASTERY_GAIN, 0.0, 100.0);
    public static final ModConfigSpec.IntValue MAX_MASTERY = BUILDER
            .comment("Highest mastery level. 0 = no cap.")
            .defineInRange("mastery.maxLevel", DEFAULT_MAX_MASTERY, 0, 10_000);

    // --- PvP ---------------------------------------------------------------------------------
    public static final ModConfigSpec.DoubleValue PVP_DAMAGE = BUILDER
            .comment("Multiplier on ability damage against players.")
            .defineInRange("pvp.abilityDamageMultiplier", DEFAULT_PVP_DAMAGE, 0.0, 100.0);
    public static final ModConfigSpec.BooleanValue PVP_HOSTILE_EFFECTS = BUILDER
            .comment("Powers can hold, slow or give harmful effects to other players.")
            .define("pvp.hostileEffects", DEFAULT_PVP_EFFECTS);

    /**
     * Every accessor checks isLoaded() on this spec, so it must be registered with the mod loader
     * for configured values to take effect.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Holds only static state, so it is never instantiated.
     */
    private ServerRules() {
    }

    public static boolean nearDeath() {
        return orDefault(NEAR_DEATH, DEFAULT_NEAR_DEATH);
    }

    public static double awakenChance() {
        return orDefault(AWAKEN_CHANCE, DEFAULT_AWAKEN_CHANCE);
    }

    /**
     * Minecraft runs 20 ticks per second, so the default 30.0 seconds gives Math.round(600.0) =
     * 600 ticks, and 0.33 seconds gives round(6.6) = 7.
     */
    public static long retryTicks() {
        return Math.round(orDefault(RETRY_SECONDS, DEFAULT_RETRY_SECONDS) * 20.0);
    }

    public static double graceMinutes() {
        return orDefault(GRACE_MINUTES, DEFAULT_GRACE_MINUTES);
    }

    public static boolean fromPlayerDamage() {
        return orDefault(FROM_PLAYER_DAMAGE, DEFAULT_FROM_PLAYER_DAMAGE);
    }

    public static boolean startAwakened() {
        return orDefault(START_AWAKENED, DEFAULT_START_AWAKENED);
    }

    /**
     * Short-circuits before calling get() while the spec is unloaded, so no power counts as
     * disabled before load.
     */
    public static boolean powerDisabled(String powerId) {
        return SPEC.isLoaded() && DISABLED_POWERS.get().contains(powerId);
    }

    public static boolean dimensionDisabled(String dimensionId) {
        return SPEC.isLoaded() && DISABLED_DIMENSIONS.get().contains(dimensionId);
    }

    /**
     * Lets callers skip per-dimension lookups when nothing is listed; false before load.
     */
    public static boolean anyDimensionDisabled() {
        return SPEC.isLoaded() && !DISABLED_DIMENSIONS.get().isEmpty();
    }

    public static boolean uniquePowers() {
        return orDefault(UNIQUE_POWERS, DEFAULT_UNIQUE_POWERS);
    }

    public static double staleAfterDays() {
        return orDefault(STALE_AFTER_DAYS, DEFAULT_STALE_AFTER_DAYS);
    }

    public static int defaultLimit() {
        return orDefault(DEFAULT_LIMIT, DEFAULT_DEFAULT_LIMIT);
    }

    /** Raw limit overrides, each "powerId=count". Empty before config load. */
    public static List<? extends String> limits() {
        return SPEC.isLoaded() ? LIMITS.get() : List.of();
    }

    public static boolean realisticMovement() {
        return orDefault(REALISTIC_MOVEMENT, DEFAULT_REALISTIC_MOVEMENT);
    }

    public static boolean losePowerOnDeath() {
        return orDefault(LOSE_POWER_ON_DEATH, DEFAULT_LOSE_POWER);
    }

    public static double masteryLossPercent() {
        return orDefault(MASTERY_LOSS_PERCENT, DEFAULT_MASTERY_LOSS);
    }

    public static double masteryGain() {
        return orDefault(MASTERY_GAIN, DEFAULT_MASTERY_GAIN);
    }

    public static int maxMastery() {
        // A configured 0 (the default) becomes Integer.MAX_VALUE, so callers can clamp with a
        // plain comparison; for example a configured 50 stays 50. The spec's range already rules
        // out negatives.
        int cap = orDefault(MAX_MASTERY, DEFAULT_MAX_MASTERY);
        return cap <= 0 ? Integer.MAX_VALUE : cap;
    }

    public static double pvpDamage() {
        return orDefault(PVP_DAMAGE, DEFAULT_PVP_DAMAGE);
    }

    public static boolean pvpHostileEffects() {
        return orDefault(PVP_HOSTILE_EFFECTS, DEFAULT_PVP_EFFECTS);
    }

    /**
     * Generic over the entry's value type so boolean, double and int rules share one path; callers
     * returning primitives unbox the result.
     */
    private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }
}
