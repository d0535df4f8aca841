/*
 * Lights the target through CarriedLights while the word holds. Each apply asks CarriedLights to
 * carry a light on the target and passes its answer back as whether the word did anything; release
 * and forget both drop it.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.CarriedLights;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Is Lit Up — the target carries a light ({@link CarriedLights}) while the word holds. */
public final class IsLitUpEffect implements Effect {
    @Override
    public String id() {
        return "is_lit_up";
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    public int unlockLevel() {
        return 1;
    }

    @Override
    public double defaultWeight() {
        return 5;
    }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        return CarriedLights.carry(target);
    }

    @Override
    public void release(LivingEntity target) {
        CarriedLights.drop(target);
    }

    /**
     * The same drop as release, but keyed by the body's UUID so it works with only the id at hand.
     */
    @Override
    public void forget(UUID bodyId) {
        CarriedLights.drop(bodyId);
    }
}
