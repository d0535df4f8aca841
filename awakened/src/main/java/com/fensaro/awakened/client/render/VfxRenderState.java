package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Per-frame render state for a VFX entity, extending vanilla
 * {@link EntityRenderState}.
 */
public class VfxRenderState extends EntityRenderState {
    public VfxEntity.Kind kind = VfxEntity.Kind.SPHERE;
    public float scale = 1.0F;
    public Vec3 secondary = Vec3.ZERO;
    public int lifetime = 20;
    public float intensity = 1.0F;
    /** Tint color (RGB). */
    public int color = 0xFFC53A;
    /** Secondary color. */
    public int color2 = 0xFFFFFFFF;
    public float yaw;
    public float pitch;
    /** Per-record seed. */
    public int seed;
    /** The entity's world position. */
    public Vec3 worldPos = Vec3.ZERO;
    /** The owner's vanilla entity id (the {@link VfxOwnerHide} key), or -1 = no
     *  owner. */
    public int ownerId = -1;
    /** Owner dim factor (1 = no effect). */
    public float ownerDim = 1.0F;
    /** Whether the effect is drawn without depth testing. */
    public boolean noDepth = false;
    /** Delay in ticks; 0 = no delay. */
    public int delay = 0;
}
