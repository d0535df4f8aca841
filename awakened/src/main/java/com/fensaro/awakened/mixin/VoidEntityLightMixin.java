/*
 * Overrides an entity's packed light with the maximum value whenever the entity's mid-height point
 * is inside a void sphere.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities inside a void sphere render full-bright. {@code require = 0}: a renamed
 * target skips the patch instead of crashing the load.
 */
@Mixin(EntityRenderer.class)
public abstract class VoidEntityLightMixin {

    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true, require = 0)
    private void awakened$voidLight(Entity entity, float partialTicks, CallbackInfoReturnable<Integer> cir) {
        // The probe sits at half the entity's height, so the middle of the body decides rather
        // than the feet. contains is only asked when any() is true.
        if (VoidView.any() && VoidView.contains(entity.getX(), entity.getY(0.5), entity.getZ())) {
            // Packs sky and block light both at level 15, replacing the value vanilla computed
            // before the return.
            cir.setReturnValue(0xF000F0);
        }
    }
}
