/*
 * Builds one config spec that holds the cost formula settings and an entry for every effect and
 * target word in the vocabulary. The static block defines every entry on the shared builder and
 * only then builds SPEC, so all entries belong to it. Lookups fall back to code defaults while the
 * spec is not loaded, so costs can be computed before the config is read.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Vocabulary;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The command cost formula's settings, plus one price per effect word
 *  and one multiplier per target word. Values are read live, so a
 *  changed config applies to the next cost computed. */
public final class CommandConfig {

    /**
     * Shared builder; every define must happen before SPEC is built at the end of the static
     * block.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // --- the formula's knobs --------------------------------------------

    public static final ModConfigSpec.DoubleValue LEVEL_STEP;
    public static final ModConfigSpec.DoubleValue DURATION_SECONDS_PER_STEP;
    public static final ModConfigSpec.DoubleValue RADIUS_BLOCKS_PER_STEP;
    public static final ModConfigSpec.DoubleValue INFINITE_FACTOR;
    public static final ModConfigSpec.DoubleValue MASTERY_DISCOUNT_PER_LEVEL;
    public static final ModConfigSpec.DoubleValue MASTERY_DISCOUNT_MAX;

    private static final Map<String, ModConfigSpec.DoubleValue> EFFECT_BASE;
    private static final Map<String, ModConfigSpec.DoubleValue> TARGET_WEIGHT;

    public static final ModConfigSpec SPEC;

    private CommandConfig() {}

    static {
        // By its comment text, a step of 1.0 makes a level 3 rule pay 1 + 1 x 2 = 3 times the
        // price, and a step of 0 removes any extra cost for level.
        LEVEL_STEP = BUILDER
                .comment("Level cost: price x (1 + this x (level - 1)).")
                .defineInRange("command.formula.levelStep", 1.0, 0.0, 10.0);

        // Example: with 30, a 60 second rule pays 1 + 60/30 = 3 times the price. The minimum of 1
        // keeps the divisor from being zero.
        DURATION_SECONDS_PER_STEP = BUILDER
                .comment("Duration cost: price x (1 + seconds / this).")
                .defineInRange("command.formula.durationSecondsPerStep", 30.0, 1.0, 3600.0);

        // Example: with the default of 10, a 5 block radius pays 1 + 5/10 = 1.5 times the price.
        RADIUS_BLOCKS_PER_STEP = BUILDER
                .comment("Radius cost: price x (1 + blocks / this).")
                .defineInRange("command.formula.radiusBlocksPerStep", 10.0, 1.0, 256.0);

        INFINITE_FACTOR = BUILDER
                .comment("Price multiplier for a rule with no time limit.")
                .defineInRange("command.formula.infiniteFactor", 10.0, 1.0, 100.0);

        // With the defaults, the 0.2 cap below is reached at level 10 (10 x 0.02).
        MASTERY_DISCOUNT_PER_LEVEL = BUILDER
                .comment("Price discount per mastery level. 0.02 = 2%.")
                .defineInRange("command.formula.masteryDiscountPerLevel", 0.02, 0.0, 0.09);

        MASTERY_DISCOUNT_MAX = BUILDER
                .comment("Largest mastery discount. 0.2 = 20%.")
                .defineInRange("command.formula.masteryDiscountMax", 0.2, 0.0, 0.95);

        // The word tables are defined after the formula entries and before the build, so they
        // become part of SPEC.
        EFFECT_BASE = defineEffects();
        TARGET_WEIGHT = defineTargets();
        // Built last; anything defined on BUILDER after this would not belong to this spec.
        SPEC = BUILDER.build();
    }

    private static Map<String, ModConfigSpec.DoubleValue> defineEffects() {
        Map<String, ModConfigSpec.DoubleValue> table = new LinkedHashMap<>();
        // Creates one entry per vocabulary word during class initialisation. A word that is absent
        // when this runs has no entry and falls back to its default weight.
        for (Effect word : Vocabulary.effects()) {
            table.put(word.id(), BUILDER
                    .comment("Stamina price of \"" + word.id() + "\" at level 1.")
                    .defineInRange("command.effect." + word.id(), word.defaultWeight(), 0.0, 10000.0));
        }
        return table;
    }

    private static Map<String, ModConfigSpec.DoubleValue> defineTargets() {
        Map<String, ModConfigSpec.DoubleValue> table = new LinkedHashMap<>();
        for (Target word : Vocabulary.targets()) {
            table.put(word.id(), BUILDER
                    .comment("Price multiplier for \"" + word.id() + "\".")
                    .defineInRange("command.target." + word.id(), word.defaultWeight(), 0.0, 100.0));
        }
        return table;
    }

    /** A word's configured weight, or its code default when the word has
     *  no entry or the spec has not loaded yet. */
    public static double weight(Effect word) {
        return live(EFFECT_BASE, word.id(), word.defaultWeight());
    }

    public static double weight(Target word) {
        return live(TARGET_WEIGHT, word.id(), word.defaultWeight());
    }

    private static double live(Map<String, ModConfigSpec.DoubleValue> table, String id, double shipped) {
        ModConfigSpec.DoubleValue value = table.get(id);
        // Either fallback gives the shipped default: an unknown id has a null entry, and an
        // unloaded spec is not read.
        return value == null || !SPEC.isLoaded() ? shipped : value.get();
    }

    /** A setting's live value, or its default before the spec has loaded. */
    static double value(ModConfigSpec.DoubleValue config) {
        // Before the spec loads, the default declared in defineInRange is used.
        return SPEC.isLoaded() ? config.get() : config.getDefault();
    }

    /**
     * The IntValue variant takes its fallback from the caller instead of from the spec.
     */
    static int value(ModConfigSpec.IntValue config, int fallback) {
        return SPEC.isLoaded() ? config.get() : fallback;
    }
}
