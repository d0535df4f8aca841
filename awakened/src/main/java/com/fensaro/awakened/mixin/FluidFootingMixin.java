package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.FluidFooting;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a living entity stand on a fluid whenever FluidFooting says it can; otherwise the vanilla answer stands.
 */
@Mixin(LivingEntity.class)
public abstract class FluidFootingMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void awakened$fluidFooting(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        // This can only turn the answer to true. A false from canStand never overrides an entity
        // that vanilla already lets stand.
        if (FluidFooting.canStand((LivingEntity)(Object)this, fluid)) {
            cir.setReturnValue(true);
        }
    }
}
