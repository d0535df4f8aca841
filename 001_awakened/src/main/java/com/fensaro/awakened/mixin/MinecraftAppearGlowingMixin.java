/*
 * Overrides Minecraft.shouldEntityAppearGlowing from VoidView and RevealClient, and falls through
 * to vanilla when neither applies.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.RevealClient;
import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Controls the outline glow: entities separated from the camera by a void view never
 * glow, and revealed entities always do.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftAppearGlowingMixin {
    /**
     * Both overrides return at HEAD, so vanilla's own glow logic runs only when the entity is
     * neither separated nor revealed. VoidView.any() short-circuits the camera lookup and the
     * separation test when no void view exists. The entity is probed at half its height.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void awakened$revealForcesGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Separation by a void view takes precedence over the reveal.
        if (VoidView.any() && VoidView.separated(
                VoidView.cameraPos(), entity.getX(), entity.getY(0.5), entity.getZ())) {
            cir.setReturnValue(false);
            return;
        }
        if (RevealClient.isRevealed(entity)) {
            cir.setReturnValue(true);
        }
    }
}
