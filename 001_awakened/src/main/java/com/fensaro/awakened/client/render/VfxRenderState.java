/*
 * Mutable holder of the per-frame values used to draw one VFX entity, with defaults that apply
 * until they are filled in.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;

import net.minecraft.world.phys.Vec3;

/** Render state of a VFX entity. */
public class VfxRenderState {
    public float ageInTicks;
    /**
     * 0xF000F0 is Minecraft's packed full-bright light value, so unlit effects draw at maximum
     * brightness.
     */
    public int lightCoords = 0xF000F0;
    public VfxEntity.Kind kind = VfxEntity.Kind.SPHERE;
    public float scale = 1.0f;
    public Vec3 secondary = Vec3.ZERO;
    public int lifetime = 20;
    public float intensity = 1.0f;
    public int color = 0xFFC53A;
    /**
     * Unlike color, this default sets the top byte to 0xFF.
     */
    public int color2 = 0xFFFFFFFF;
    /** Orientation for local-space shapes. */
    public float yaw;
    public float pitch;
    public int seed;
    /** World position of the effect. */
    public Vec3 worldPos = Vec3.ZERO;
    public int ownerId = -1;
    public float ownerDim = 1.0f;
    public boolean noDepth = false;
    /** Delay in ticks. */
    public int delay = 0;
}
