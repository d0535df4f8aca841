package com.fensaro.awakened.content.command;

/**
 * The ability ids and translation keys Command uses, in one place.
 *
 * <p>Renaming one breaks whatever stores or looks up that id or key, which the compiler cannot see.
 */
public final class CommandIds {
	/** Prefix of the per-slot rule ability ids. */
	private static final String RULE_ABILITY_PREFIX = "rule_";

	/** Id of the trigger that always fires. */
	public static final String TRIGGER_ALWAYS = "always";

	/** Not enough stamina. */
	public static final String FAIL_NO_STAMINA = "awakened.feedback.no_stamina";

	/** The caster is locked. */
	public static final String FAIL_LOCKED = "awakened.feedback.locked";

	// ---- failure reasons ----
	private static final String FAIL = "awakened.feedback.command_";

	/** The slot holds no rule. */
	public static final String FAIL_NO_RULE = FAIL + "no_rule";

	/** Switching the rule on would exceed {@link CommandData#MAX_ON}. */
	public static final String FAIL_TOO_MANY_ON = FAIL + "too_many_on";

	/** The request does not match the rule the slot holds. */
	public static final String FAIL_MISMATCH = FAIL + "mismatch";

	/** The rule's level is above what the caster's mastery allows. */
	public static final String FAIL_OVER_CAP = FAIL + "over_cap";

	/** The rule's level is above the caster's strength cap. */
	public static final String FAIL_OVER_STRENGTH = FAIL + "over_strength";

	/** The rule names something invalid. */
	public static final String FAIL_BAD_RULE = FAIL + "bad_rule";

	/** The rule's duration is above what the caster's mastery allows. */
	public static final String FAIL_NO_SECONDS = FAIL + "no_seconds";

	/** A number below one was given. */
	public static final String FAIL_NUMBER_BELOW_ONE = FAIL + "number_below_one";

	/** An unlimited duration, refused below {@link CommandCost#INFINITE_MASTERY}. */
	public static final String FAIL_NO_FOREVER = FAIL + "no_forever";

	/** A target is already bound. */
	public static final String FAIL_ALREADY_BOUND = FAIL + "already_bound";

	/**
	 * These keys sit under "awakened.command.", while failure keys sit under "awakened.feedback.".
	 * Moving a key between them changes its full key.
	 */
	private static final String SAY = "awakened.command.";

	/** A rule ran out. */
	public static final String SAY_RULE_RAN_OUT = SAY + "ran_out";

	/** A bound rule is waiting. */
	public static final String SAY_BOUND_WAITING = SAY + "bound_waiting";

	// ---- rule descriptions ----
	/** An empty rule. */
	public static final String SAY_RULE_EMPTY = SAY + "rule.empty";
	/** {@code within N}. */
	public static final String SAY_RULE_WITHIN = SAY + "rule.within";
	/** Units shown beside a rule's numbers. */
	public static final String UNIT_LEVEL = SAY + "unit.level";
	/**
	 * Each unit key resolves to "awakened.command.unit." plus its name, for example
	 * "awakened.command.unit.tier".
	 */
	public static final String UNIT_TIER = SAY + "unit.tier";
	public static final String UNIT_SPEED = SAY + "unit.speed";
	public static final String UNIT_BARE = SAY + "unit.bare";
	public static final String UNIT_HEALTH = SAY + "unit.health";
	public static final String UNIT_HEALTH_PER_SECOND = SAY + "unit.health_per_second";
	public static final String UNIT_BLOCKS = SAY + "unit.blocks";
	public static final String UNIT_MORE_DAMAGE = SAY + "unit.more_damage";
	/** An unlimited duration. */
	public static final String SAY_RULE_FOREVER = SAY + "rule.forever";
	public static final String SAY_RULE_FOREVER_ONE = SAY + "rule.forever_one";
	/** {@code for} a duration. */
	public static final String SAY_RULE_FOR = SAY + "rule.for";

	private CommandIds() {}

	/** The ability id for a zero-based slot: slot 0 is {@code rule_1}. */
	public static String ruleAbility(final int slotIndex) {
		// Ids are one-based: slot 0 gives rule_1 and slot 4 gives rule_5. There is no range check,
		// so -1 gives rule_0.
		return RULE_ABILITY_PREFIX + (slotIndex + 1);
	}
}
