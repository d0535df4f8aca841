/*
 * Routes two steps of living-entity movement through WeightlessDrift: every 0.91f constant in
 * travel, and the returned friction-influenced speed. WeightlessDrift receives the entity and the
 * vanilla value and returns the value to use.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.command.vocab.effect.WeightlessDrift;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weightless drift in travel: the {@code 0.91f} air friction constant and the
 * friction-influenced speed are both handed to {@link WeightlessDrift}, so a
 * weightless entity can coast instead of losing momentum at vanilla speed.
 */
@Mixin(LivingEntity.class)
public abstract class WeightlessDriftMixin {

    /**
     * Matches every 0.91f literal in travel, not just one occurrence.
     */
    @ModifyConstant(method = "travel", constant = @Constant(floatValue = 0.91f))
    private float awakened$weightlessFriction(float vanilla) {
        // Returning vanilla unchanged keeps the normal air friction.
        return WeightlessDrift.airFriction((LivingEntity) (Object) this, vanilla);
    }

    /** Replaces the movement input speed only when {@link WeightlessDrift} changes it. */
    @Inject(method = "getFrictionInfluencedSpeed", at = @At("RETURN"), cancellable = true)
    private void awakened$weightlessPush(float friction, CallbackInfoReturnable<Float> cir) {
        // Unboxed return value that vanilla computed.
        float vanilla = cir.getReturnValueF();
        float push = WeightlessDrift.airInput((LivingEntity) (Object) this, vanilla);
        // Exact float comparison; an unchanged value leaves the vanilla return in place.
        if (push != vanilla) {
            cir.setReturnValue(push);
        }
    }
}
