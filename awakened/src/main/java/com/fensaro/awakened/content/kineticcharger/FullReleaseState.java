/*
 * Holds the rules of the release level, a value from 0 to MAX_LEVEL that is stored through
 * KineticBank. set clamps the target and charges STEP_COST per level raised, limited to what the
 * bank can pay, then refreshes the attribute modifiers, effects and sync. tick drains the bank
 * each tick in proportion to the level and drops the level to 0 when the drain cannot be paid.
 * resisted scales incoming damage down by level. apply rewrites four attribute modifiers under
 * fixed IDs, so calling it with level 0 sets every amount to zero.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class FullReleaseState {

    public static final int MAX_LEVEL = 10;

    public static final int STEP_PERCENT = 10;

    /**
     * The cost per level raised is read on each set call. A value of 0 or below makes raising
     * free, up to MAX_LEVEL.
     */
    public static final Lab.Value STEP_COST =
            Lab.SERVER.def("kinetic.release.step_cost", 4.0, 0.0, 30.0, 0.5);

    /**
     * Drain is per level per second. Example: at level 5 with 1.0, tick requests 5 × 1.0 / 20 =
     * 0.25 per tick.
     */
    private static final Lab.Value DRAIN =
            Lab.SERVER.def("kinetic.release.drain", 1.0, 0.0, 8.0, 0.05);

    private static final int TICKS_PER_SECOND = 20;

    private static final double SPEED_PER_LEVEL = 0.04;

    private static final double JUMP_PER_LEVEL = 0.06;

    private static final double DAMAGE_PER_LEVEL = 0.08;

    private static final double KNOCKBACK_PER_LEVEL = 0.10;

    private static final float RESIST_PER_LEVEL = 0.02f;
    private static final int ABILITY_BONUS_PERCENT = 5;
    private static final Identifier SPEED_ID = AwId.of("kinetic_release_speed");
    private static final Identifier JUMP_ID = AwId.of("kinetic_release_jump");
    private static final Identifier DAMAGE_ID = AwId.of("kinetic_release_damage");
    private static final Identifier KNOCKBACK_ID = AwId.of("kinetic_release_knockback");

    private FullReleaseState() {}
    public static int level(PowerData d) {
        return KineticBank.releaseLevel(d);
    }

    public static float resisted(PowerData d, DamageSource source, float amount) {
        int level = level(d);
        if (level <= 0 || amount <= 0f || source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        // Example: at level 10 the multiplier is 1 − 10 × 0.02 = 0.8, a 20% reduction. Sources
        // tagged as bypassing resistance are returned unchanged.
        return amount * (1f - level * RESIST_PER_LEVEL);
    }

    public static boolean step(ServerPlayer player, PowerData d, int delta) {
        return set(player, d, level(d) + delta);
    }

    public static boolean set(ServerPlayer player, PowerData d, int target) {
        int from = level(d);
        // Targets outside 0–10 are clamped first, so a raise request at the maximum returns false
        // here without charging.
        int to = Math.max(0, Math.min(MAX_LEVEL, target));
        if (to == from) return false;
        if (to > from) {
            float buy = (float) STEP_COST.get();
            // Example: a bank of 10 at cost 4 affords 2 levels. Raising from 3 toward 10 therefore
            // stops at 5 and spends 8.
            int affordable = buy <= 0 ? MAX_LEVEL : (int) (KineticBank.value(d) / buy);
            to = Math.min(to, from + affordable);
            if (to == from) return false;
            KineticBank.spend(player, (to - from) * buy);
        }

        // Only raises are charged; lowering frees no bank value.
        KineticBank.setReleaseLevel(d, to);
        apply(player, to);
        KineticFx.releaseStep(player, to, to > from);
        PowerService.sync(player);
        return true;
    }

    public static void tick(ServerPlayer player, PowerData d) {
        int level = level(d);
        if (level > 0) {
            float want = (float) (level * DRAIN.get() / TICKS_PER_SECOND);
            // If the returned amount falls short of the request by more than a small float
            // tolerance, the level collapses to 0 for this same tick.
            if (KineticBank.spend(player, want) < want - 0.0001f) {
                level = 0;
                KineticBank.setReleaseLevel(d, 0);
                KineticFx.releaseEmpty(player);
                PowerService.sync(player);
            } else {
                KineticFx.releaseTick(player, level);
            }
        }
        // apply runs on every tick, even at level 0. This keeps the modifiers matched to the
        // stored level and picks up changes to the progression bonus.
        apply(player, level);
    }

    public static void clear(ServerPlayer player) {
        apply(player, 0);
    }

    private static void apply(ServerPlayer player, int level) {
        // The progression bonus scales speed and jump only. Damage and knockback use the flat
        // per-level rates.
        double progressionBonus = 1.0 + MasteryScaling.progressionBonus(player);
        Attrs.set(player, Attributes.MOVEMENT_SPEED, SPEED_ID,
                level * SPEED_PER_LEVEL * progressionBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.JUMP_STRENGTH, JUMP_ID,
                level * JUMP_PER_LEVEL * progressionBonus,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Example: at level 10, damage gets +80% through ADD_MULTIPLIED_TOTAL, while knockback
        // gets a flat +1.0.
        Attrs.set(player, Attributes.ATTACK_DAMAGE, DAMAGE_ID,
                level * DAMAGE_PER_LEVEL, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        Attrs.set(player, Attributes.ATTACK_KNOCKBACK, KNOCKBACK_ID,
                level * KNOCKBACK_PER_LEVEL,
                AttributeModifier.Operation.ADD_VALUE);
    }

}
