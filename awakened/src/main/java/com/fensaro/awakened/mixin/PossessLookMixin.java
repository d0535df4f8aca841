package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.PossessCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the local player's look input to the possession aim while possessing, leaving the player's own rotation
 * untouched. No-op for any other entity.
 */
@Mixin(Entity.class)
public abstract class PossessLookMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void awakened$possessAimInsteadOfBody(double yRot, double xRot, CallbackInfo ci) {
        // Only the local client player is affected, and the check is by reference. Cancelling
        // leaves the player's own yaw and pitch unchanged while the look goes to the possession
        // aim.
        if (PossessCamera.isActive() && ((Object)this) == Minecraft.getInstance().player) {
            PossessCamera.applyLook(yRot, xRot);
            ci.cancel();
        }
    }
}
