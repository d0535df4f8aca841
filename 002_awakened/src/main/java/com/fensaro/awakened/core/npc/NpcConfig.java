/*
 * Builds the NeoForge config spec for powered-NPC spawning and kill rewards, and exposes typed
 * accessors for it. The static block defines every value and then builds SPEC. Each accessor reads
 * the config only once SPEC is loaded; before that it returns a hardcoded fallback equal to the
 * spec's default. Per-kit spawn weights come from a list of "id=weight" strings, handed to
 * ConfigOverrides with Double::parseDouble as the parser.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.ConfigOverrides;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Powered-NPC spawner and reward config.
 */
public final class NpcConfig {

    /**
     * Static initializers run in textual order, so this builder exists before the static block
     * below calls define on it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.IntValue INTERVAL_TICKS;
    public static final ModConfigSpec.DoubleValue CHANCE;
    public static final ModConfigSpec.IntValue RADIUS;
    public static final ModConfigSpec.IntValue MIN_DISTANCE;
    public static final ModConfigSpec.IntValue MAX_DISTANCE;
    public static final ModConfigSpec.IntValue MAX_MASTERY;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KIT_WEIGHTS;

    private static final double DEFAULT_CATALYST_CHANCE = 0.02;
    private static final double DEFAULT_CATALYST_PER_MASTERY = 0.01;
    private static final double DEFAULT_CATALYST_MAX = 0.12;
    private static final double DEFAULT_REWARD_MULTIPLIER = 1.0;
    public static final ModConfigSpec.DoubleValue CATALYST_CHANCE;
    public static final ModConfigSpec.DoubleValue CATALYST_PER_MASTERY;
    public static final ModConfigSpec.DoubleValue CATALYST_MAX;
    public static final ModConfigSpec.DoubleValue MASTERY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue XP_MULTIPLIER;

    /**
     * Assigned only at the end of the static block, after every value has been defined on the
     * builder.
     */
    public static final ModConfigSpec SPEC;

    /**
     * The supplier reads KIT_WEIGHTS lazily, so it is not dereferenced here, before the static
     * block has assigned that field.
     */
    private static final ConfigOverrides<Double> WEIGHTS =
            new ConfigOverrides<>("npcs.kitWeights", () -> NpcConfig.KIT_WEIGHTS.get(), Double::parseDouble);

    private NpcConfig() {}

    public static boolean enabled() {
        // The fallbacks in these accessors repeat the defaults given in the static block, so
        // callers see the same values before and after the config loads.
        return orDefault(ENABLED, true);
    }

    public static int intervalTicks() {
        // 1200 matches the spec default of 20 * 60 ticks, one minute.
        return orDefault(INTERVAL_TICKS, 1200);
    }

    public static double chance() {
        return orDefault(CHANCE, 0.12);
    }

    public static int radius() {
        return orDefault(RADIUS, 96);
    }

    public static int minDistance() {
        return orDefault(MIN_DISTANCE, 48);
    }

    public static int maxDistance() {
        // Enforces max >= min at read time, since both ranges are 16 to 128 and a config may set
        // max below min: min 60, max 50 returns 60.
        return Math.max(minDistance(), orDefault(MAX_DISTANCE, 80));
    }

    public static int maxMastery() {
        return orDefault(MAX_MASTERY, 15);
    }

    /**
     * Mastery 3 drops at the base chance; each level above adds on top, capped.
     */
    public static double catalystChance(int mastery) {
        double base = orDefault(CATALYST_CHANCE, DEFAULT_CATALYST_CHANCE);
        double step = orDefault(CATALYST_PER_MASTERY, DEFAULT_CATALYST_PER_MASTERY);
        double max = orDefault(CATALYST_MAX, DEFAULT_CATALYST_MAX);
        // Levels at or below 3 add nothing, because the max(0, ...) keeps the step count at zero.
        // With the defaults, mastery 8 gives 0.02 + 0.01 * 5 = 0.07, and mastery 15 gives 0.02 +
        // 0.01 * 12 = 0.14, capped to 0.12.
        return Math.min(max, base + step * Math.max(0, mastery - 3));
    }

    /**
     * Multiplies the mastery a kill grants (20 + mastery * 8).
     */
    public static double masteryMultiplier() {
        return orDefault(MASTERY_MULTIPLIER, DEFAULT_REWARD_MULTIPLIER);
    }

    /**
     * Multiplies the XP a kill grants (10 + mastery * 4).
     */
    public static double xpMultiplier() {
        return orDefault(XP_MULTIPLIER, DEFAULT_REWARD_MULTIPLIER);
    }

    /**
     * The kit's spawn weight, overridden by config when loaded; never below 0.
     */
    public static double weight(NpcKit kit) {
        double def = kit.spawnWeight();
        // Before load the kit's own spawnWeight is used unchanged; in both cases a negative weight
        // is clamped to 0, so it can never skew weighted picks below zero.
        return Math.max(0D, SPEC.isLoaded() ? WEIGHTS.get(kit.id(), def) : def);
    }

    private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
        // Guards value.get(), which must not be relied on before the spec is loaded; the fallback
        // covers early calls such as those made during setup.
        return SPEC.isLoaded() ? value.get() : fallback;
    }

    static {
        ENABLED = BUILDER
                .comment("If false, powered NPCs never spawn on their own. They can still be summoned.")
                .define("npcs.enabled", true);

        INTERVAL_TICKS = BUILDER
                .comment("How often each player gets a spawn roll, in ticks (20 ticks = 1 second).")
                .defineInRange("npcs.intervalTicks", 20 * 60, 20, 72_000);

        CHANCE = BUILDER
                .comment("The chance a roll spawns an NPC, 0 to 1.")
                .defineInRange("npcs.chance", 0.12D, 0D, 1D);

        RADIUS = BUILDER
                .comment("No roll happens while a powered NPC is already within this many blocks of the player.")
                .defineInRange("npcs.radius", 96, 0, 512);

        MIN_DISTANCE = BUILDER
                .comment("The closest an NPC spawns to the player, in blocks.")
                .defineInRange("npcs.minDistance", 48, 16, 128);

        // The range allows a max below minDistance; maxDistance() raises it to the minimum when
        // read.
        MAX_DISTANCE = BUILDER
                .comment("The farthest an NPC spawns from the player, in blocks. Raised to minDistance if lower.")
                .defineInRange("npcs.maxDistance", 80, 16, 128);

        MAX_MASTERY = BUILDER
                .comment("The highest mastery a spawned or summoned NPC rolls.")
                .defineInRange("npcs.maxMastery", 15, 3, 100);

        // Entries are only checked for containing '=', so a malformed number passes this validator
        // and reaches the parser in ConfigOverrides. The empty default means every kit keeps its
        // built-in weight.
        KIT_WEIGHTS = BUILDER
                .comment("Per-NPC spawn weights as \"<npc id>=<weight>\", the id without the awakened: prefix. "
                        + "0 = never spawns on its own. Default weight is 1.")
                .defineListAllowEmpty("npcs.kitWeights", List.of(),
                        () -> "npc_id=1", v -> v instanceof String s && s.contains("="));

        CATALYST_CHANCE = BUILDER
                .comment("Chance a mastery 3 NPC drops a Catalyst when a player kills it, 0 to 1.")
                .defineInRange("npcs.rewards.catalystChance", DEFAULT_CATALYST_CHANCE, 0D, 1D);

        CATALYST_PER_MASTERY = BUILDER
                .comment("How much the Catalyst chance goes up for each mastery level above 3.")
                .defineInRange("npcs.rewards.catalystChancePerMastery", DEFAULT_CATALYST_PER_MASTERY, 0D, 1D);

        CATALYST_MAX = BUILDER
                .comment("The highest the Catalyst chance can go.")
                .defineInRange("npcs.rewards.catalystChanceMax", DEFAULT_CATALYST_MAX, 0D, 1D);

        MASTERY_MULTIPLIER = BUILDER
                .comment("Multiplies the mastery a kill gives (20 + 8 per NPC mastery level). 0 gives none.")
                .defineInRange("npcs.rewards.masteryMultiplier", DEFAULT_REWARD_MULTIPLIER, 0D, 100D);

        XP_MULTIPLIER = BUILDER
                .comment("Multiplies the XP a kill gives (10 + 4 per NPC mastery level). 0 gives none.")
                .defineInRange("npcs.rewards.xpMultiplier", DEFAULT_REWARD_MULTIPLIER, 0D, 100D);

        // Must come after every define call; anything defined on the builder later would be left
        // out of SPEC.
        SPEC = BUILDER.build();
    }
}
