/*
 * Deepens world darkening inside the event horizon by taking the larger of the vanilla amount and
 * EventHorizonClient's value.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.EventHorizonClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises {@code GameRenderer.getDarkenWorldAmount} inside the event horizon. Only ever raises the stock value.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererDarkenMixin {

    @Inject(method = "getDarkenWorldAmount", at = @At("RETURN"), cancellable = true)
    private void awakened$holeDarken(float partialTick, CallbackInfoReturnable<Float> cir) {
        float ours = EventHorizonClient.darken(partialTick);
        // RETURN gives the vanilla result to compare against: vanilla 0.3 with ours 0.5 returns
        // 0.5, while ours 0.2 keeps 0.3.
        if (ours > cir.getReturnValueF()) cir.setReturnValue(ours);
    }
}
