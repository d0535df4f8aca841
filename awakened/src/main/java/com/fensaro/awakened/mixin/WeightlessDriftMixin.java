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
 * Two hooks for {@link WeightlessDrift}: the {@code 0.91F} air friction in
 * {@code travelInAir}, and the result of {@code getFrictionInfluencedSpeed}. Each vanilla
 * value is handed to {@link WeightlessDrift}, whose answer is used in its place; the
 * speed result is only replaced when it differs.
 */
@Mixin(LivingEntity.class)
public abstract class WeightlessDriftMixin {

    /**
     * This runs for every living entity in air, so whatever airFriction returns replaces 0.91 for
     * all of them.
     */
    @ModifyConstant(method = "travelInAir", constant = @Constant(floatValue = 0.91F))
    private float awakened$weightlessFriction(float vanilla) {
        return WeightlessDrift.airFriction((LivingEntity) (Object) this, vanilla);
    }

    /**
     * At RETURN, getReturnValueF reads the primitive result without boxing.
     */
    @Inject(method = "getFrictionInfluencedSpeed", at = @At("RETURN"), cancellable = true)
    private void awakened$weightlessPush(float friction, CallbackInfoReturnable<Float> cir) {
        float vanilla = cir.getReturnValueF();
        float push = WeightlessDrift.airInput((LivingEntity) (Object) this, vanilla);
        // Exact float comparison. An equal value leaves the vanilla return untouched.
        if (push != vanilla) {
            cir.setReturnValue(push);
        }
    }
}
