/*
 * Refuses to let the local player start sprinting while SprintBlock.blocked reports it.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.SprintBlock;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class SprintBlockMixin {
    @Inject(method = "canStartSprinting", at = @At("HEAD"), cancellable = true)
    private void awakened$sprintBlocked(CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        if (SprintBlock.blocked(self)) {
            // Returning false only stops a new sprint from starting, so a sprint already under way
            // is ended here as well.
            if (self.isSprinting()) self.setSprinting(false);
            cir.setReturnValue(false);
        }
    }
}
