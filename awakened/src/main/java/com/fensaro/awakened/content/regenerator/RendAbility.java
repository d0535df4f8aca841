/*
 * Single-target claw tear. The target is the aimed, allowed living entity within 3.6 blocks.
 * Damage grows with the fraction of health the target is missing and is then scaled by mastery.
 * After the hit the user heals, more if the target died, and mastery is awarded as a kill or a
 * hit.
 */
package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Close-range claw tear. Damage grows with how much health the target is
 * missing; the user heals on every hit, and more on a killing blow.
 */
public final class RendAbility extends RegenAbility {
    private static final int UNLOCK = 6;

    /** Claw reach — close quarters only. */
    private static final double RANGE = 3.6;
    private static final float BASE_DAMAGE = 8.0f;
    /** Damage multiplier: full health → 1.0x, no health left → 2.6x. */
    private static final float EXECUTE_SCALE = 1.6f;
    private static final float HEAL_ON_HIT = 3.0f;
    /** Healing granted when the hit kills the target. */
    private static final float HEAL_ON_KILL = 6.0f;
    private static final double KNOCKBACK = 0.3;

    public RendAbility() {
        // Costs 12 stamina and unlocks at level 6.
        super("rend", 12.0f, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage()
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        final LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE, e -> Harm.allowed(player, e));
        if (target == null) {
            // With nothing in reach the call fails with a message and stops, so no damage, healing
            // or effects happen.
            return fail(player, "awakened.regenerator.rend_no_target");
        }
        final ServerLevel level = player.level();
        // The max of 1 keeps the division finite even if max health is zero. Worked example: 5 of
        // 20 health gives missing 0.75, so the base becomes 8 × (1 + 1.6 × 0.75) = 17.6 before
        // mastery scaling.
        final float missing = 1.0f - target.getHealth() / Math.max(1.0f, target.getMaxHealth());
        final float damage = MasteryScaling.scaledDamage(BASE_DAMAGE * (1.0f + EXECUTE_SCALE * missing), player, balanceKey());
        clawHit(player, target, damage);
        Harm.knockback(player, target, KNOCKBACK, player.getX() - target.getX(), player.getZ() - target.getZ());

        // Read after the hit lands, so either the dead flag or zero health counts as the kill and
        // swaps the heal from 3 to 6.
        final boolean killed = !target.isAlive() || target.getHealth() <= 0.0f;
        player.heal(killed ? HEAL_ON_KILL : HEAL_ON_HIT);

        final Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Fx.burst(level, ParticleTypes.CRIT, c, 16, 0.4, 0.15);
        Fx.burst(level, ParticleTypes.SWEEP_ATTACK, c, 1, 0, 0);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "rend");
        // The kill flag also picks the mastery reason, so a finishing tear earns kill credit
        // instead of hit credit.
        MasterySystem.award(player, killed ? MasteryReason.KILL : MasteryReason.HIT, target);
        return true;
    }
}
