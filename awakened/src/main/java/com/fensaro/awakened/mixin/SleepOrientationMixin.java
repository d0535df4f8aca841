package com.fensaro.awakened.mixin;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the sleeping position is empty there is no bed to face, so
 * {@code getBedOrientation} returns {@code null} right away.
 */
@Mixin(LivingEntity.class)
public abstract class SleepOrientationMixin {

    @Inject(method = "getBedOrientation", at = @At("HEAD"), cancellable = true)
    private void awakened$noBedNoOrientation(CallbackInfoReturnable<Direction> cir) {
        // Callers must accept null here. A present sleeping position falls through to vanilla's
        // orientation lookup unchanged.
        if (((LivingEntity) (Object) this).getSleepingPos().isEmpty()) {
            cir.setReturnValue(null);
        }
    }
}
