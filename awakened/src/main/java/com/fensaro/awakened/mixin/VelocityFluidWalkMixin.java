/*
 * Injects at the start of LivingEntity.canStandOnFluid so that a player whom
 * OverdriveControl.canSurfaceRun permits for the given fluid is reported as able to stand on it,
 * while every other entity or case falls through to the vanilla check.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.velocity.OverdriveControl;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a player stand on a fluid while {@link OverdriveControl#canSurfaceRun} allows it.
 */
@Mixin(LivingEntity.class)
public abstract class VelocityFluidWalkMixin {

    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void awakened$velocitySurfaceRun(FluidState fluid, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a Player subtype at
        // compile time.
        if ((Object) this instanceof Player player && OverdriveControl.canSurfaceRun(player, fluid)) {
            // Setting the return value cancels the rest of the original method.
            cir.setReturnValue(true);
        }
    }
}
