/*
 * Keeps each player's character level, XP and stat allocations in SkillData and turns them into
 * effects. XP arrives through award, which loops over level thresholds from SkillFormula and then
 * syncs the skill data. Allocation, respec and the admin setters all finish in onStatsChanged,
 * which reapplies the max-health modifier, clamps stored stamina to the new cap from StaminaSystem
 * and syncs both power and skill data.
 */
package com.fensaro.awakened.core.skill;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.SkillData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Server-side character progression: XP, levelling, stat points and their effect. */
public final class SkillSystem {

	// ── XP sources ──

	public static final double XP_PER_MASTERY_POINT = 1.0;
	public static final double XP_MASTERY_LEVEL = 25.0;
	public static final double XP_AWAKEN = 50.0;
	public static final double XP_BOSS = 200.0;

	private static final Identifier HEALTH_MODIFIER_ID = AwId.of("skill_max_health");

	private SkillSystem() {}

	// ── Access ─────────────────────────────────────────────────────────────

	public static SkillData data(ServerPlayer player) {
		return AwakenedAttachments.skill(player);
	}

	/**
	 * Points earned by the current level minus points already spent, never negative: level 5 with
	 * 3 spent leaves 4 - 3 = 1; if a lowered level leaves spending above earnings, this reports 0.
	 */
	public static int availablePoints(SkillData data) {
		return Math.max(0, SkillFormula.pointsForLevel(data.level()) - data.totalSpent());
	}

	// ── XP / levelling ─────────────────────────────────────────────────────

	/** Adds XP, handling any number of level-ups (each grants stat points) and
	 * carrying overflow, then re-syncs. No cap. */
	public static void award(ServerPlayer player, double amount) {
		if (amount <= 0) {
			return;
		}
		SkillData data = data(player);
		int before = data.level();
		data.addXp(amount);
		// Consume thresholds one at a time, carrying the overflow forward, so a
		// lump award can skip several levels.
		while (data.xp() >= SkillFormula.xpForNext(data.level())) {
			// Example from level 1 with 0 XP and an award of 260: 100 is consumed, leaving 160
			// handed to levelUp; level 2 needs 150, leaving 10; level 3 needs 200, so the loop
			// stops at level 3 with 10 XP.
			double carry = data.xp() - SkillFormula.xpForNext(data.level());
			data.levelUp(carry);
		}
		if (data.level() > before) {
			onLevelUp(player, before, data.level());
		}
		PowerService.syncSkill(player);
	}

	private static void onLevelUp(ServerPlayer player, int fromLevel, int toLevel) {
		player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
				SoundSource.PLAYERS, 0.7F, 0.8F);
		// Reports the points for the whole jump, so going from level 1 to 3 reports 2.
		int gained = SkillFormula.pointsForLevel(toLevel) - SkillFormula.pointsForLevel(fromLevel);
		player.displayClientMessage(Component.translatable("awakened.skill.levelup",
						toLevel, gained)
				.withStyle(ChatFormatting.GREEN), false);
		Awakened.LOGGER.debug("Player {} reached character level {}", player.getName().getString(), toLevel);
	}

	// ── Allocation ─────────────────────────────────────────────────────────

	/** A negative {@code statId} means "reset all stat points". */
	public static void handleAllocate(ServerPlayer player, int statId, int delta) {
		if (player == null) {
			return;
		}
		if (statId < 0) {
			respec(player);
			return;
		}
		Stat stat = Stat.byId(statId);
		if (stat != null) {
			allocate(player, stat, delta);
		}
	}

	public static boolean allocate(ServerPlayer player, Stat stat, int delta) {
		SkillData data = data(player);
		// A negative delta removes points, which are returned to the pool through availablePoints;
		// the result must stay within 0 and the stat's maxPoints.
		int next = data.points(stat) + delta;
		if (next < 0 || next > stat.maxPoints()) {
			return false;
		}
		// Only additions are checked against unspent points, so removing points never fails for
		// lack of them.
		if (delta > 0 && availablePoints(data) < delta) {
			return false;
		}
		data.setPoints(stat, next);
		onStatsChanged(player);
		return true;
	}

	public static void respec(ServerPlayer player) {
		data(player).clearAllocations();
		onStatsChanged(player);
	}

	// ── Admin ──────────────────────────────────────────────────────────────

	public static void setLevel(ServerPlayer player, int level, double xp) {
		data(player).set(level, xp);
		onStatsChanged(player);
	}

	/** Full character reset. */
	public static void resetCharacter(ServerPlayer player) {
		data(player).reset();
		onStatsChanged(player);
	}

	private static void onStatsChanged(ServerPlayer player) {
		applyAttributes(player);
		float max = StaminaSystem.max(player);
		// Lowering the cap, for example by a respec that removes Max Stamina points, would
		// otherwise leave stored stamina above the maximum.
		if (PowerService.data(player).stamina() > max) {
			PowerService.data(player).setStamina(max);
		}
		PowerService.sync(player);
		PowerService.syncSkill(player);
	}

	// ── Effects ────────────────────────────────────────────────────────────

	/** Applies the Max Health allocation as a transient attribute modifier. */
	public static void applyAttributes(ServerPlayer player) {
		AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
		if (health == null) {
			return;
		}
		// The old modifier is removed by its fixed id before a new one is added, so repeated calls
		// replace the bonus instead of stacking it; a zero bonus leaves no modifier at all.
		health.removeModifier(HEALTH_MODIFIER_ID);
		float bonus = data(player).bonus(Stat.MAX_HEALTH);
		if (bonus > 0) {
			health.addTransientModifier(new AttributeModifier(
					HEALTH_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
		}
		// A smaller maximum does not lower current health by itself, so health is clamped here.
		if (player.getHealth() > player.getMaxHealth()) {
			player.setHealth(player.getMaxHealth());
		}
	}
}
