/*
 * Reads and updates a player's SkillData attachment: award adds XP and repeats level-ups while
 * enough remains, and allocate, respec, setLevel and resetCharacter change levels or stat points.
 * Each of those changes ends in onStatsChanged, which reapplies the max-health modifier, clamps
 * stamina and syncs power and skill data to the client. Available points are never stored; they
 * are derived each time as the points earned for the current level minus the points already spent.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The character skill: awarding XP, levelling and spending points. */
public final class SkillSystem {

    /** XP per point of mastery gained. */
    public static final double XP_PER_MASTERY_POINT = 1.0;

    /** XP awarded each time a player reaches a mastery level. */
    public static final double XP_MASTERY_LEVEL = 25.0;

    /** XP awarded on awakening. */
    public static final double XP_AWAKEN = 50.0;

    /** XP awarded for a boss. */
    public static final double XP_BOSS = 200.0;

    /**
     * A fixed modifier id lets applyAttributes remove and re-add the health bonus instead of
     * stacking a new one on every call.
     */
    private static final ResourceLocation HEALTH_MODIFIER_ID = AwId.of("skill_max_health");

    private SkillSystem() {
    }

    public static SkillData data(ServerPlayer player) {
        return AwakenedAttachments.skill(player);
    }

    /** Unspent stat points. */
    public static int availablePoints(SkillData data) {
        // Clamped at zero so that a level lowered below what was already spent never reports a
        // negative pool; for example 12 earned and 15 spent gives 0.
        return Math.max(0, SkillFormula.pointsForLevel(data.level()) - data.totalSpent());
    }

    /** Add XP, levelling up — and carrying the surplus — as many times as it buys. */
    public static void award(ServerPlayer player, double amount) {
        // Zero or negative amounts return before any change or sync, so award can never reduce XP.
        if (amount <= 0) {
            return;
        }
        SkillData data = data(player);
        int before = data.level();
        data.addXp(amount);
        // Loops so a single large award can cross several levels, each pass subtracting the
        // current level's cost and passing the remainder to levelUp. For example, with costs of
        // 100 then 120, 250 XP carries 150 after the first pass and 30 after the second. The loop
        // relies on xpForNext returning a positive cost.
        while (data.xp() >= SkillFormula.xpForNext(data.level())) {
            double carry = data.xp() - SkillFormula.xpForNext(data.level());
            data.levelUp(carry);
        }
        // Feedback runs once for the whole jump rather than once per level crossed.
        if (data.level() > before) {
            onLevelUp(player, before, data.level());
        }
        // Sent even without a level-up so the client sees the new XP total.
        PowerService.syncSkill(player);
    }

    private static void onLevelUp(ServerPlayer player, int fromLevel, int toLevel) {
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7F, 0.8F);
        // Counts points over the full jump, so going from level 3 to level 5 gives
        // pointsForLevel(5) - pointsForLevel(3).
        int gained = SkillFormula.pointsForLevel(toLevel) - SkillFormula.pointsForLevel(fromLevel);
        player.displayClientMessage(
                Component.translatable("awakened.skill.levelup", toLevel, gained).withStyle(ChatFormatting.GREEN), false);
        Awakened.LOGGER.debug("Player {} reached character level {}", player.getName().getString(), toLevel);
    }

    /** Spend or refund points on a stat; a negative {@code statId} resets all allocations. */
    public static void handleAllocate(ServerPlayer player, int statId, int delta) {
        if (player == null) {
            return;
        }
        // A negative statId is the reset signal; an unknown non-negative id is ignored without
        // feedback.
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
        int next = data.points(stat) + delta;
        // Both a refund below zero and spending past the stat's cap fail here, leaving the data
        // unchanged.
        if (next < 0 || next > stat.maxPoints()) {
            return false;
        }
        // Only spending is checked against the unspent pool; a refund within range always
        // succeeds.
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

    public static void setLevel(ServerPlayer player, int level, double xp) {
        data(player).set(level, xp);
        onStatsChanged(player);
    }

    public static void resetCharacter(ServerPlayer player) {
        data(player).reset();
        onStatsChanged(player);
    }

    /**
     * Attributes are reapplied before stamina is clamped, and both syncs run last so the client
     * receives the values after clamping.
     */
    private static void onStatsChanged(ServerPlayer player) {
        applyAttributes(player);
        // Clamp stamina if the new maximum is lower than the current value.
        float max = StaminaSystem.max(player);
        if (PowerService.data(player).stamina() > max) {
            PowerService.data(player).setStamina(max);
        }
        PowerService.sync(player);
        PowerService.syncSkill(player);
    }

    /** Apply or remove the stat bonus to max health, clamping current health to the new maximum. */
    public static void applyAttributes(ServerPlayer player) {
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        // Removing first means repeated calls replace the bonus instead of duplicating it, and a
        // zero bonus leaves no modifier at all.
        health.removeModifier(HEALTH_MODIFIER_ID);
        float bonus = data(player).bonus(Stat.MAX_HEALTH);
        if (bonus > 0) {
            // Transient modifiers are not saved with the attribute, so the bonus exists only
            // through SkillData and must be restored by calling this method again.
            health.addTransientModifier(new AttributeModifier(HEALTH_MODIFIER_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
        // A lower maximum, for example after a respec, can leave current health above it, so
        // health is clamped down to the new maximum.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }
}
