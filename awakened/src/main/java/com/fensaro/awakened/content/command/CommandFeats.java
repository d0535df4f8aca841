package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The quest feats Command detects.
 *
 * <ul>
 *   <li><b>command bind</b> awards when a landed rule bound its target.</li>
 *   <li><b>command counter</b> awards when a "hits me" rule lands on a body that counts as a foe.</li>
 *   <li><b>command held kill</b> awards for a counting kill of a body one of the caster's rules holds.</li>
 *   <li><b>command crowd</b> awards once per arming of an aura rule that holds at least {@link #CROWD_SIZE} foes.</li>
 * </ul>
 */
public final class CommandFeats {
	public static final String HELD_KILL = "command_held_kill";
	public static final String COUNTER = "command_counter";
	public static final String CROWD = "command_crowd";
	public static final String BIND = "command_bind";

	/** Foes an aura must hold before {@code command crowd} pays. */
	public static final int CROWD_SIZE = 5;

	// Per caster, the arming time each slot last paid the crowd feat for, so it pays once per arming.
	private static final Map<UUID, long[]> CROWD_REPORTED = new ConcurrentHashMap<>();

	private CommandFeats() {}

	/** A rule landed on {@code body}; {@code bodied} is whether it bound it. */
	static void landed(final ServerPlayer caster, final Rule rule, final LivingEntity body, final boolean bodied) {
		if (bodied) {
			QuestSystem.feat(caster, BIND);
		}
		if (rule.target() != null
				&& rule.target().kind() == TargetKind.HITS_ME
				&& Foes.counts(caster, body)) {
			QuestSystem.feat(caster, COUNTER);
		}
	}

	/**
	 * The caster killed {@code victim}. Pays only when the kill counts and one of the caster's rules holds the victim.
	 */
	static void killed(final ServerPlayer caster, final LivingEntity victim) {
		// The kill must count before the held check is made.
		if (!Foes.countsAsKill(caster, victim)) {
			return;
		}
		if (RuleEngine.holds(caster, victim.getUUID())) {
			QuestSystem.feat(caster, HELD_KILL);
		}
	}

	/**
	 * One check of an aura rule with {@code foes} in its range. Pays once per arming of the slot, identified by
	 * {@code armedAt}.
	 */
	static void aura(final ServerPlayer caster, final int slot, final long armedAt, final int foes) {
		// Small auras return before a record is created, so only casters who reach the size get
		// one.
		if (foes < CROWD_SIZE) {
			return;
		}
		final long[] reported = CROWD_REPORTED.computeIfAbsent(caster.getUUID(), id -> {
			final long[] fresh = new long[CommandData.SLOTS];
			Arrays.fill(fresh, Long.MIN_VALUE); // marks a slot that has not paid yet
			return fresh;
		});
		// slot must be 0 to 4. Repeat checks within the same arming pay once. Re-arming with a new
		// armedAt pays again.
		if (reported[slot] != armedAt) {
			reported[slot] = armedAt;
			QuestSystem.feat(caster, CROWD);
		}
	}

	/** Drops one caster's crowd record. */
	static void forget(final UUID caster) {
		// Without this call a caster's record stays until forgetAll().
		CROWD_REPORTED.remove(caster);
	}

	static void forgetAll() {
		CROWD_REPORTED.clear();
	}
}
