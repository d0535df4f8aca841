/*
 * Suppresses the screen-effect overlays drawn over the view, such as the one seen from inside a
 * block, for as long as the client records the local player as phasing.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.PhaseState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the screen effects, such as the in-block overlay, while the local player is phasing.
 */
@Mixin(ScreenEffectRenderer.class)
public abstract class PhaseScreenMixin {

    @Inject(method = "renderScreenEffect", at = @At("HEAD"), cancellable = true)
    private void awakened$phaseSight(boolean detached, float partialTick, SubmitNodeCollector collector, CallbackInfo ci) {
        awakened$cancelIfPhasing(ci);
    }

    /** Shared cancellation check. */
    private static void awakened$cancelIfPhasing(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // The null check covers the time with no local player, such as before a world is joined;
        // phasing is looked up by entity id because this runs client-side.
        if (mc.player != null && PhaseState.clientPhasing(mc.player.getId())) {
            ci.cancel();
        }
    }
}
