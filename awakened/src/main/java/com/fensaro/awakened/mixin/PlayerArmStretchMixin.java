/*
 * Hooks the end of the player model's animation setup and hands the model and its render state to
 * ArmStretch.apply.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.render.ArmStretch;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stretches a player's arm — see {@link ArmStretch} for the shape and timing. Runs at
 * the end of the player model's {@code setupAnim(AvatarRenderState)}.
 */
@Mixin(value = PlayerModel.class, priority = 2500)
public abstract class PlayerArmStretchMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void awakened$stretchArm(AvatarRenderState state, CallbackInfo ci) {
        // Running at TAIL means vanilla has already posed the arms in this call, so setupAnim
        // itself does not overwrite ArmStretch's changes.
        ArmStretch.apply((PlayerModel) (Object) this, state);
    }
}
