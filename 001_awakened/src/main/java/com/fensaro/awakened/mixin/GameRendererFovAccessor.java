/*
 * Mixin generates the body of awakened$getFov to call GameRenderer's getFov; cast a GameRenderer
 * to this interface to use it.
 */
package com.fensaro.awakened.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the renderer's own fov computation.
 */
@Mixin(GameRenderer.class)
public interface GameRendererFovAccessor {
    @Invoker("getFov")
    double awakened$getFov(Camera camera, float partialTick, boolean fovEffectScale);
}
