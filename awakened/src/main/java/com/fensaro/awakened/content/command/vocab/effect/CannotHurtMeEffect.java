package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>cannot hurt me</b> (unlock 9): the target cannot hurt the caster.
 *
 * <p>The effect has no per-tick behaviour; it is a marker. The host reads
 * {@link #nullifiesDamageToCaster()} and cancels damage this target deals to the
 * caster.</p>
 */
public final class CannotHurtMeEffect implements Effect {
    @Override
    public String id() {
        return "cannot_hurt_me";
    }

    @Override
    public int unlockLevel() {
        return 9;
    }

    @Override
    public double defaultWeight() {
        // Weighted 60, the same as cannot move and four times bleeds.
        return 60;
    }

    @Override
    public boolean supports(final TargetKind kind) {
        return kind != TargetKind.SELF; // scoping a foe to you: the whole point
    }

    /** Damage from the target to the caster is nullified. */
    @Override
    public boolean nullifiesDamageToCaster() {
        return true;
    }

    /**
     * Always false: nothing happens to the target per tick, and the effect's work is reported only
     * through its flags.
     */
    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        return false;   // the host does the work; nothing happens per tick
    }

    @Override
    public boolean actsThroughBlows() {
        return true;
    }
}
