package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Dmg;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>burns</b> (unlock 2): the target ignites.
 *
 * <p>Wraps {@link LivingEntity#igniteForSeconds}, setting the target alight for
 * {@link #BURN_SECONDS} each application. Never affects a fire-immune target.
 * Releasing the effect puts the fire out.</p>
 */
public final class BurnsEffect implements Effect {
    private static final float BURN_SECONDS = 2f;

    @Override
    public String id() {
        return "burns";
    }

    @Override
    public int unlockLevel() {
        return 2;
    }

    @Override
    public double defaultWeight() {
        return 10;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // A fire-immune body gets nothing, and the application reports false.
        if (target.fireImmune()) {
            return false;   // nothing to give
        }
        // The level is ignored; every application ignites for BURN_SECONDS.
        target.igniteForSeconds(BURN_SECONDS);
        // A fire you lit is yours: credit the caster for what it does to another body.
        if (target != caster) {
            Dmg.creditTo(target, caster);
        }
        // True on every application to a body that can burn.
        return true;
    }

    @Override
    public void release(final LivingEntity target) {
        // This puts out all fire on the body, including fire from other sources.
        target.clearFire();
    }
}
