package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.RevealClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes a revealed entity glow. {@code Minecraft.shouldEntityAppearGlowing} gates vanilla's entity-outline pipeline;
 * overriding it to true for a revealed entity enables the outline, whose color then comes from
 * {@link EntityTeamColorMixin}.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftAppearGlowingMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void awakened$revealForcesGlow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // This can only force glowing on. Entities that are not revealed keep vanilla's answer.
        if (RevealClient.isRevealed(entity)) {
            cir.setReturnValue(true);
        }
    }
}
