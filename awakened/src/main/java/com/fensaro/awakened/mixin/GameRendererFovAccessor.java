package com.fensaro.awakened.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes GameRenderer's {@code getFov(Camera, partialTick, useFOVSetting)} so the current FOV can be recomputed from
 * outside.
 */
@Mixin(GameRenderer.class)
public interface GameRendererFovAccessor {

    /**
     * Calls the private method directly, so the result is whatever getFov computes for these
     * arguments.
     */
    @Invoker("getFov")
    float awakened$getFov(Camera camera, float partialTick, boolean useFOVSetting);
}
