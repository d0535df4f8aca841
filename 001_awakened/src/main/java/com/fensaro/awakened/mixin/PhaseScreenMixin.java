/*
 * Cancels ScreenEffectRenderer.renderScreenEffect at its head while the local player is phasing,
 * so none of its overlays are drawn.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.PhaseState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the screen effect overlays while the local player is phasing.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class PhaseScreenMixin {

    @Inject(method = "renderScreenEffect", at = @At("HEAD"), cancellable = true)
    private static void awakened$phaseSight(Minecraft minecraft, PoseStack poseStack, CallbackInfo ci) {
        awakened$cancelIfPhasing(ci);
    }

    private static void awakened$cancelIfPhasing(CallbackInfo ci) {
        // The player comes from Minecraft.getInstance() rather than the minecraft argument. A null
        // player never cancels, and only the normal phasing flag is checked, not full phasing.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && PhaseState.clientPhasing(mc.player.getId())) ci.cancel();
    }
}
