/*
 * Holds a stone construct's block appearance, size, lifetime, yaw and light for one frame. The
 * defaults are a 1×1 plain stone block with a lifetime of 20.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-frame render state of a stone construct.
 */
public class StoneConstructRenderState extends EntityRenderState {
    public BlockState blockState = Blocks.STONE.defaultBlockState();
    public float width = 1.0F;
    public float height = 1.0F;
    public int lifetime = 20;
    public float yawDeg;
    public int light;             // packed light
}
