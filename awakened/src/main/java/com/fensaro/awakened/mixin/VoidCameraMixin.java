/*
 * Adjusts the client camera for void spheres. When the camera position lies inside a sphere, the
 * third-person zoom limit comes from VoidView. An active intro shot from VoidIntroCamera replaces
 * the final rotation and position on each setup. Both hooks read the camera's position and forward
 * vector through shadowed fields.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.limitless.domain.VoidIntroCamera;
import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The camera inside the Void: when the eye is inside a void sphere, the
 * third-person zoom is limited by the sphere instead of the vanilla distance.
 * An active intro shot overrides the camera's rotation and position after setup.
 * {@code require = 0} keeps a missed target a skipped patch, never a launch failure.
 */
@Mixin(Camera.class)
public abstract class VoidCameraMixin {

    @Shadow
    private Vec3 position;

    @Shadow
    @Final
    private Vector3f forwards;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch, float tilt);

    @Inject(method = "getMaxZoom", at = @At("HEAD"), cancellable = true, require = 0)
    private void awakened$voidZoom(float maxZoom, CallbackInfoReturnable<Float> cir) {
        // A null sphere means the position is in no sphere, so vanilla's zoom computation runs.
        VoidView.Sphere s = VoidView.at(position);
        if (s != null) {
            cir.setReturnValue(VoidView.reachInside(s, position, forwards, maxZoom));
        }
    }

    /**
     * Injected at TAIL, so the shot overwrites wherever vanilla setup placed the camera, including
     * any third-person offset.
     */
    @Inject(method = "setup", at = @At("TAIL"), require = 0)
    private void awakened$voidShot(CallbackInfo ci) {
        var shot = VoidIntroCamera.shot();
        if (shot != null) {
            // Rotation is applied first and the position is then set as given, with tilt fixed at
            // zero.
            setRotation(shot.yaw(), shot.pitch(), 0);
            setPosition(shot.pos());
        }
    }
}
