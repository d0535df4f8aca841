/*
 * Holds the values one block FX instance needs for a single frame: the block to draw, its scale on
 * each axis, timing, yaw, light, alpha and tint, glow, anchoring and position. By default it draws
 * ice at scale 1 for 20 ticks, fully opaque with a white tint, and unanchored.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Per-instance render values for block FX. */
public class BlockFxRenderState extends EntityRenderState {
    public BlockState blockState = Blocks.ICE.defaultBlockState();
    public float sx = 1f, sy = 1f, sz = 1f;
    public int lifetime = 20;
    public float yawDeg;
    public int light;
    public float alpha = 1.0F;
    public int tint = 0xFFFFFF;
    public int growTicks;
    public boolean anchorBottom;
    /** -1 when not anchored. */
    public int anchorId = -1;
    public int delay;
    public float heaveRise;
    public float heaveTilt;
    public int glowRgb;
    public float glowStrength;
    /** Render-state snapshot of the entity position. */
    public double ex, ey, ez;
    public float spinDeg;
}
