package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Vocabulary;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * What a rule costs, as operator-tunable weights.
 *
 * <p>Each effect word carries a base price and each target word a multiplier; level, radius, duration and mastery then
 * scale it:
 *
 * <pre>  price = base x target x level x radius x duration x mastery
 * level    = 1 + levelStep x (level - 1)                  (always 1 for a word with no levels)
 * radius   = 1 + blocks / radiusBlocksPerStep             (only for a "mobs near me" rule)
 * duration = 1 + seconds / durationSecondsPerStep         (1 for an instant rule)
 *          = infiniteFactor                               (for an unlimited rule)
 * mastery  = 1 - min(masteryDiscountMax, masteryDiscountPerLevel x masteryLevel)</pre>
 */
public final class CommandConfig {
	/**
	 * Static fields run in textual order, so this builder must come first and every define must
	 * run before SPEC is built below.
	 */
	private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

	public static final ModConfigSpec.DoubleValue LEVEL_STEP = BUILDER
			.comment("Price added per rule level above the first, as a fraction of the base. 1.0 = level N costs N times the base.")
			.defineInRange("command.formula.levelStep", 1.0D, 0.0D, 10.0D);

	public static final ModConfigSpec.DoubleValue DURATION_SECONDS_PER_STEP = BUILDER
			.comment("Seconds of duration that add one base to the price.")
			.defineInRange("command.formula.durationSecondsPerStep", 30.0D, 1.0D, 3600.0D);

	public static final ModConfigSpec.DoubleValue RADIUS_BLOCKS_PER_STEP = BUILDER
			.comment("Blocks of radius that add one base to the price of a 'mobs near me' rule. Replaces the level term.")
			.defineInRange("command.formula.radiusBlocksPerStep", 10.0D, 1.0D, 256.0D);

	public static final ModConfigSpec.DoubleValue INFINITE_FACTOR = BUILDER
			.comment("Duration term used for an unlimited rule.")
			.defineInRange("command.formula.infiniteFactor", 10.0D, 1.0D, 100.0D);

	public static final ModConfigSpec.DoubleValue MASTERY_DISCOUNT_PER_LEVEL = BUILDER
			.comment("Price discount per mastery level, up to masteryDiscountMax.")
			.defineInRange("command.formula.masteryDiscountPerLevel", 0.02D, 0.0D, 0.09D);

	public static final ModConfigSpec.DoubleValue MASTERY_DISCOUNT_MAX = BUILDER
			.comment("Largest price discount mastery can give.")
			.defineInRange("command.formula.masteryDiscountMax", 0.20D, 0.0D, 0.95D);

	// Per-word weights, built from the vocabulary so every word gets its own setting.
	private static final Map<String, ModConfigSpec.DoubleValue> EFFECT_BASE = defineEffects();
	/**
	 * The per-word tables must stay above SPEC; moved below it, their entries would be defined
	 * after build() and left out of the file.
	 */
	private static final Map<String, ModConfigSpec.DoubleValue> TARGET_WEIGHT = defineTargets();

	public static final ModConfigSpec SPEC = BUILDER.build();

	private CommandConfig() {}

	private static Map<String, ModConfigSpec.DoubleValue> defineEffects() {
		final Map<String, ModConfigSpec.DoubleValue> table = new LinkedHashMap<>();
		// A builder comment attaches to the next value defined, so only the first effect word's
		// entry carries this text.
		BUILDER.comment("Base price in points for each effect word, before target, level, duration and mastery are applied.");
		for (final Effect word : Vocabulary.effects()) {
			// A base of 0 is allowed here; CommandCost still charges at least 1 point for any
			// built rule.
			table.put(word.id(), BUILDER.defineInRange("command.effect." + word.id(), word.defaultWeight(), 0.0D, 10000.0D));
		}
		return table;
	}

	private static Map<String, ModConfigSpec.DoubleValue> defineTargets() {
		final Map<String, ModConfigSpec.DoubleValue> table = new LinkedHashMap<>();
		BUILDER.comment("Price multiplier for each target word.");
		for (final Target word : Vocabulary.targets()) {
			table.put(word.id(), BUILDER.defineInRange("command.target." + word.id(), word.defaultWeight(), 0.0D, 100.0D));
		}
		return table;
	}

	/** The current base price of one effect word. */
	public static double weight(final Effect word) {
		return live(EFFECT_BASE, word.id(), word.defaultWeight());
	}

	/** The current price multiplier of one target word. */
	public static double weight(final Target word) {
		return live(TARGET_WEIGHT, word.id(), word.defaultWeight());
	}

	/**
	 * Falls back to the shipped weight both before the config file is read and for an id with no
	 * entry, so pricing works at any time.
	 */
	private static double live(final Map<String, ModConfigSpec.DoubleValue> table, final String id, final double shipped) {
		final ModConfigSpec.DoubleValue value = table.get(id);
		// An id absent from the table is one not returned by the vocabulary when this class
		// initialised.
		return value == null || !SPEC.isLoaded() ? shipped : value.get();
	}

	/**
	 * Before load this returns the spec default, the same value an untouched file entry would
	 * hold.
	 */
	static double value(final ModConfigSpec.DoubleValue config) {
		return SPEC.isLoaded() ? config.get() : config.getDefault();
	}

	/**
	 * The IntValue form takes its fallback from the caller rather than from the spec default.
	 */
	static int value(final ModConfigSpec.IntValue config, final int fallback) {
		return SPEC.isLoaded() ? config.get() : fallback;
	}
}
