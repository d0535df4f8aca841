package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** What the {@link HoverRockRenderer} needs from a {@link HoverRockEntity}, carried out of extract time. */
public class HoverRockRenderState extends EntityRenderState {
    /** The carried block (defaulting to stone until extract fills in the real one). */
    public BlockState blockState = Blocks.STONE.defaultBlockState();
    /** The cube scale. */
    public float size = 1.0F;
    /** The tumble angle, in degrees. */
    public float spin;
    /** The packed light at the rock, so it dims in caves with the world rather than glowing in the dark. */
    public int light;
}
