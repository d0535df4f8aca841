/*
 * Per-frame snapshot of a shadow shape: its kind, radius, RGB colour with a separate alpha, its
 * height, and an age interpolated by partial tick.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.shadow.ShadowShapeEntity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class ShadowShapeRenderState extends EntityRenderState {
    public ShadowShapeEntity.Shape shape = ShadowShapeEntity.Shape.SPHERE;
    public float radius = 1F;
    public int color = 0x8A4FFF;
    public int alpha = 150;
    public float height = 0F;
    public float age = 0F; // tickCount + partialTick, drives the coil animation
}
