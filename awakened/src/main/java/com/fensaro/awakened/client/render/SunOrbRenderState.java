/*
 * Per-frame sun orb radius and lifetime, defaulting to 4 and 600.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class SunOrbRenderState extends EntityRenderState {
    public float radius = 4f;
    public int lifetime = 600;
}
