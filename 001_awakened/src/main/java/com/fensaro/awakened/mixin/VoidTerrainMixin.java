/*
 * Cancels client world rendering work while VoidView hides the world: section layers, weather
 * drawing and the rain tick. For each skipped layer it still dispatches the NeoForge render stage,
 * built from shadowed renderer state.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.ClientHooks;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the Void hides the world, terrain section layers, rain and snow rendering
 * and the rain tick are all skipped.
 */
@Mixin(LevelRenderer.class)
public abstract class VoidTerrainMixin {

    /**
     * Tick counter passed to the render stage dispatch.
     */
    @Shadow
    private int ticks;

    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * Supplies the current frustum to the render stage dispatch.
     */
    @Shadow
    public abstract Frustum getFrustum();

    @Inject(method = "renderSectionLayer", at = @At("HEAD"), cancellable = true, require = 0)
    private void awakened$voidTerrain(RenderType type, double camX, double camY, double camZ,
                                      Matrix4f modelView, Matrix4f projection, CallbackInfo ci) {
        if (VoidView.hidesWorld()) {
            // Terrain is skipped, but the render stage event still fires for this layer.
            Camera camera = minecraft.gameRenderer.getMainCamera();
            // The arguments mirror the layer call, plus the main camera and this renderer's ticks
            // and frustum, so listeners of that stage still run with the same matrices.
            ClientHooks.dispatchRenderStage(type, (LevelRenderer) (Object) this, modelView, projection, this.ticks, camera, this.getFrustum());
            // Cancelling at HEAD skips all of vanilla's layer drawing; the dispatch has already
            // run.
            ci.cancel();
        }
    }

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true, require = 0)
    private void awakened$voidWeather(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        if (VoidView.hidesWorld()) {
            ci.cancel();
        }
    }

    /**
     * The check runs on every call, so the rain tick resumes as soon as the world is shown again.
     */
    @Inject(method = "tickRain", at = @At("HEAD"), cancellable = true, require = 0)
    private void awakened$voidRainTick(Camera camera, CallbackInfo ci) {
        if (VoidView.hidesWorld()) {
            ci.cancel();
        }
    }
}
