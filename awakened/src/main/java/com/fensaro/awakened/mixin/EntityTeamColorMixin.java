package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.RevealClient;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tints a revealed entity's outline by overriding its team color, which vanilla's outline pipeline reads. The color is
 * pure red with no green component.
 */
@Mixin(Entity.class)
public abstract class EntityTeamColorMixin {

    /**
     * This is a plain RGB value with no alpha byte.
     */
    private static final int AWAKENED_REVEAL_RED = 0xFF0000;

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void awakened$revealColor(CallbackInfoReturnable<Integer> cir) {
        // The cast through Object is needed because the mixin class is not itself an Entity. An
        // entity that is not revealed keeps its real team color.
        if (RevealClient.isRevealed((Entity) (Object) this)) {
            cir.setReturnValue(AWAKENED_REVEAL_RED);
        }
    }
}
