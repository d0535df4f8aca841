package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * What a built rule costs, and the caps mastery puts on a rule's duration, level and radius.
 *
 * <p>The price of a rule is its effect word's weight times its target's weight, scaled by its <b>level</b> (or radius),
 * by its <b>duration</b>, and discounted by <b>mastery</b>:
 *
 * <pre>  price = base x target x level x radius x duration x mastery</pre>
 *
 * <p>The weights live in {@link CommandConfig}.
 */
public final class CommandCost {
	// Mastery levels and the caps they unlock. Keep these arrays parallel.
	private static final int[] DURATION_LADDER_LEVEL = {0, 2, 4, 6, 8};
	/**
	 * Mastery 0 allows 10 s, 2 allows 15, 4 allows 20, 6 allows 30 and 8 allows 60. Floors must
	 * rise and caps must rise for ladder() and lowestFor() to work.
	 */
	private static final int[] DURATION_LADDER_CAP = {10, 15, 20, 30, 60};
	private static final int[] LEVEL_LADDER_LEVEL = {0, 3, 5, 7, 10};
	/**
	 * Mastery 0 allows level 2, 3 allows 3, 5 allows 5, 7 allows 7 and 10 allows 10.
	 */
	private static final int[] LEVEL_LADDER_CAP = {2, 3, 5, 7, 10};
	/** The mastery level from which an unlimited duration is allowed. */
	public static final int INFINITE_MASTERY = 11;

	private CommandCost() {}

	/** The whole price of a rule, or 0 for an empty one. */
	public static int points(final Rule rule, final int masteryLevel) {
		final Breakdown breakdown = breakdown(rule, masteryLevel);
		return breakdown == null ? 0 : breakdown.points();
	}

	public static boolean paysOnSwitchOn(@Nullable final TargetKind kind) {
		// A kind that lands pays on its landing instead; an unknown kind pays on switch-on.
		return kind == null || !kind.lands();
	}

	/**
	 * Every factor of the price formula, for screens that show the rule rather than only price it, so the number shown
	 * and the number charged are the same sum. {@code null} for an incomplete or empty rule.
	 */
	@Nullable
	public static Breakdown breakdown(final Rule rule, final int masteryLevel) {
		final Target target = rule.target();
		final Effect effect = rule.effect();
		final Trigger trigger = rule.trigger();
		// A rule is priced only when target, effect and trigger are all set and the rule is not
		// empty.
		if (target == null || effect == null || trigger == null || rule.isEmpty()) {
			return null;
		}
		// The effect's configured weight is further scaled by a factor that depends on the
		// target's kind.
		final double effectBase = CommandConfig.weight(effect) * effect.costFactor(target.kind());
		final double targetWeight = CommandConfig.weight(target);
		final double size = sizeFactor(effect, rule.level());
		// A "mobs near me" rule scales with its aura radius.
		final boolean radial = target.usesRadius();
		final double radius = radial ? radiusFactor(rule.radius()) : 1.0D;
		final double duration = durationFactor(rule);
		final double mastery = masteryFactor(masteryLevel);
		final double cost = effectBase * targetWeight * size * radius * duration * mastery;
		// A built rule is never free: floor at 1.
		final long rounded = Math.round(cost);
		// Clamped to Integer.MAX_VALUE before the cast so an oversized price cannot wrap negative.
		// For example, 4 x 1.5 x 3 x 2.5 x 0.9 = 40.5 rounds to 41.
		final int points = (int) Math.min(Integer.MAX_VALUE, Math.max(1L, rounded));
		return new Breakdown(effectBase, targetWeight, size, radial, radius, duration, mastery, points);
	}

	/**
	 * The price of one rule with every factor to hand, so a screen can print the sum as well as the answer.
	 *
	 * <p>{@link #formula()} is that sum, each factor rounded to two places, followed by the points charged.
	 */
	public record Breakdown(
			double effectBase,
			double targetWeight,
			double sizeFactor,
			boolean radial,
			double radiusFactor,
			double durationFactor,
			double masteryFactor,
			int points) {
		/** {@code base x target x level x radius x duration x mastery = points}; the radius term only for a radial rule. */
		public String formula() {
			// With base 4, target 1.5, level 3 and mastery 0.9, this prints as "4 x 1.5 x 3.0 x
			// ... x 0.9 = 41".
			return whole(effectBase) + " x " + factor(targetWeight) + " x " + factor(sizeFactor)
					+ (radial ? " x " + factor(radiusFactor) : "") + " x " + factor(durationFactor)
					+ " x " + factor(masteryFactor) + " = " + points;
		}

		// A whole-valued base shows without decimals.
		private static String whole(final double value) {
			// Whole numbers print as integers, so 4.0 prints as 4 while 2.5 goes through factor().
			return value == Math.rint(value) ? String.valueOf((long) value) : factor(value);
		}

		// Two places with one trailing zero dropped: 0.90 prints as 0.9.
		private static String factor(final double value) {
			final String text = String.format(Locale.ROOT, "%.2f", value);
			// Only one zero is dropped, so 3.00 prints as 3.0 and 1.50 prints as 1.5.
			return text.endsWith("0") ? text.substring(0, text.length() - 1) : text;
		}
	}

	/** Aura radius scales a "mobs near me" rule the way level scales the rest. */
	private static double radiusFactor(final int blocks) {
		final double per = CommandConfig.value(CommandConfig.RADIUS_BLOCKS_PER_STEP);
		// A negative radius counts as 0. At the default of 10 blocks per step, a radius of 15
		// gives 1 + 15/10 = 2.5.
		return 1.0D + Math.max(0, blocks) / per;
	}

	/** Level 1 costs the base; each level past it adds another step of the base. */
	private static double sizeFactor(final Effect effect, final int level) {
		if (!effect.hasLevel()) {
			return 1.0D;
		}
		final double step = CommandConfig.value(CommandConfig.LEVEL_STEP);
		// The sign of the level is ignored, and level 0 prices as level 1. With step 1, level 4
		// gives 4. With step 0.5, level 3 gives 2.
		return 1.0D + step * (Math.max(1, Math.abs(level)) - 1);
	}

	/**
	 * 1 for an instant rule, a flat factor for an unlimited one, otherwise one step for every configured span of seconds.
	 */
	private static double durationFactor(final Rule rule) {
		// Instant is checked before unlimited, so a rule that is both costs a factor of 1.
		if (rule.instant()) {
			return 1.0D; // an instant effect does not hold, so it does not stretch the price
		}
		if (rule.infinite()) {
			return CommandConfig.value(CommandConfig.INFINITE_FACTOR);
		}
		final double per = CommandConfig.value(CommandConfig.DURATION_SECONDS_PER_STEP);
		// Negative seconds count as 0. At the default of 30 s per step, 45 s gives 1 + 45/30 =
		// 2.5.
		return 1.0D + Math.max(0, rule.seconds()) / per;
	}

	/** Higher mastery shaves this much off the total price, up to the configured cap. */
	private static double masteryFactor(final int masteryLevel) {
		final double perLevel = CommandConfig.value(CommandConfig.MASTERY_DISCOUNT_PER_LEVEL);
		final double most = CommandConfig.value(CommandConfig.MASTERY_DISCOUNT_MAX);
		// With defaults of 0.02 per level and a 0.20 cap, mastery 7 gives 0.86 and mastery 15 is
		// capped at 0.8. Negative mastery gets no discount.
		return 1.0D - Math.min(most, perLevel * Math.max(0, masteryLevel));
	}

	// ---- Mastery caps ----------------------------------------------------------------------------------------------

	/** The longest duration, in seconds, a rule may have at this mastery. */
	public static int durationCap(final int masteryLevel) {
		return ladder(DURATION_LADDER_LEVEL, DURATION_LADDER_CAP, masteryLevel);
	}

	/** The highest rule level allowed at this mastery. */
	public static int levelCap(final int masteryLevel) {
		return ladder(LEVEL_LADDER_LEVEL, LEVEL_LADDER_CAP, masteryLevel);
	}

	/**
	 * The level cap for this mastery, raised by {@code abilityPower} as a fraction of it.
	 *
	 * <p>A small epsilon absorbs floating error before the floor. The result never drops below the plain level cap.
	 */
	public static int strengthCap(
			final int masteryLevel, final float abilityPower) {
		final int base = levelCap(masteryLevel);
		// The epsilon keeps cases like 5 x 1.4 from flooring to 6 on a value just under 7. A
		// negative abilityPower counts as 0.
		final double raised = Math.floor(base * (1.0D + Math.max(0.0F, abilityPower)) + 1.0e-4D);
		// Capped before the int cast so a very large power cannot overflow.
		return (int) Math.max(base, Math.min(Integer.MAX_VALUE, raised));
	}

	/** The radius cap follows the level cap. */
	public static int radiusCap(final int masteryLevel) {
		return levelCap(masteryLevel);
	}

	/** An unlimited duration is allowed only from {@link #INFINITE_MASTERY}. */
	public static boolean allowsInfinite(final int masteryLevel) {
		// 11 is above every ladder floor (top floors 8 and 10), so unlimited opens only after
		// every finite cap.
		return masteryLevel >= INFINITE_MASTERY;
	}

	/** The lowest mastery whose duration cap admits {@code seconds}; -1 means unlimited. */
	public static int masteryForDuration(final int seconds) {
		// Only -1 means unlimited. Other negative values go through the ladder and get mastery 0.
		if (seconds == -1) {
			return INFINITE_MASTERY;
		}
		return lowestFor(DURATION_LADDER_LEVEL, DURATION_LADDER_CAP, seconds);
	}

	/** The lowest mastery whose level cap admits {@code level}. */
	public static int masteryForLevel(final int level) {
		return lowestFor(LEVEL_LADDER_LEVEL, LEVEL_LADDER_CAP, level);
	}

	private static int lowestFor(final int[] levels, final int[] caps, final int wanted) {
		for (int i = 0; i < levels.length; i++) {
			if (caps[i] >= wanted) {
				return levels[i];
			}
		}
		// A value above every cap gets the top floor, even though that floor's cap does not reach
		// it.
		return levels[levels.length - 1];
	}

	/** The cap at the greatest mastery floor {@code masteryLevel} reaches; below every floor is the first cap. */
	private static int ladder(final int[] levels, final int[] caps, final int masteryLevel) {
		int cap = caps[0];
		for (int i = 0; i < levels.length; i++) {
			// Takes the last floor reached, so mastery 4 gets level cap 3 and duration cap 20.
			// Negative mastery gets the first cap.
			if (masteryLevel >= levels[i]) {
				cap = caps[i];
			}
		}
		return cap;
	}
}
