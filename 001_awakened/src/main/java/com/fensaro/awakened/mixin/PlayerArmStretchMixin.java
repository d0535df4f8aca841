/*
 * Hooks the end of the player model's animation setup and hands the model, the entity and its age
 * in ticks to ArmStretch.apply.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.render.ArmStretch;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stretches a player's arm — see {@link ArmStretch} for the shape and timing. Runs at
 * the end of the player model's {@code setupAnim(Entity,...)}.
 */
@Mixin(value = PlayerModel.class, priority = 2500)
public abstract class PlayerArmStretchMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("TAIL"))
    private void awakened$stretchArm(Entity entity, float limbSwing,
                                     float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                     float headPitch, CallbackInfo ci) {
        // Running at TAIL means vanilla has already posed the arms in this call, so setupAnim
        // itself does not overwrite ArmStretch's changes. Non-living entities are skipped.
        if (!(entity instanceof LivingEntity living)) return;
        ArmStretch.apply((PlayerModel<?>) (Object) this, living, ageInTicks);
    }
}
