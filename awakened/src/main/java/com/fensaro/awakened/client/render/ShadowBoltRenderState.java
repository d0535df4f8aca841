/*
 * Per-frame snapshot of a shadow bolt: its crescent flag, its size, and its yaw and pitch in
 * degrees.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class ShadowBoltRenderState extends EntityRenderState {
    public boolean crescent;
    public float size = 0.4F;
    public float yaw;
    public float pitch;
}
