/*
 * Lets a player in overdrive start a sprint while moving slowly by answering the sprint-impulse
 * check early with true. Any other case runs the vanilla check unchanged.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.velocity.VelocityVisualState;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overdrive sprints crouching too. While out of water, moving slowly and in
 * overdrive, enough forward impulse relative to the sneaking speed lets a sprint
 * start; everything else falls through to the vanilla check.
 */
@Mixin(LocalPlayer.class)
public abstract class VelocitySprintCrouchMixin {

    @Inject(method = "hasEnoughImpulseToStartSprinting", at = @At("HEAD"), cancellable = true)
    private void awakened$crouchNeverBlocksOverdriveSprint(CallbackInfoReturnable<Boolean> cir) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        // Each failed condition returns without touching the callback, so the vanilla check
        // decides.
        if (self.isUnderWater() || !self.isMovingSlowly() || !VelocityVisualState.of(self).overdrive()) return;
        float sneak = (float) self.getAttributeValue(Attributes.SNEAKING_SPEED);
        // The threshold is 80% of the sneaking speed: a sneak speed of 0.3 needs a forward impulse
        // of at least 0.24. A non-positive sneak speed never forces a sprint.
        if (sneak > 0.0F && self.input.forwardImpulse >= 0.8F * sneak) {
            cir.setReturnValue(true);
        }
    }
}
