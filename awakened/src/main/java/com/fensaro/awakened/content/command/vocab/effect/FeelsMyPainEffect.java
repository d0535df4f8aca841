package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>feels my pain</b> (unlock 8): the target shares the damage the caster takes.
 *
 * <p>The damage sharing is done by the host, which reads
 * {@link #sharesCasterDamage()}; this effect's own {@link #apply} does nothing.</p>
 */
public final class FeelsMyPainEffect implements Effect {
    @Override
    public String id() {
        return "feels_my_pain";
    }

    @Override
    public int unlockLevel() {
        return 8;
    }

    @Override
    public double defaultWeight() {
        return 30;
    }

    /**
     * The caster cannot be the target, since the caster already takes the damage.
     */
    @Override
    public boolean supports(final TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override
    public boolean sharesCasterDamage() {
        return true;
    }

    /**
     * No per-tick behaviour on the target; the host handles the damage sharing.
     */
    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // Always false: the effect never reports acting through apply.
        return false;
    }
}
