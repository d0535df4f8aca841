package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.cryokinetic.GlacierEntity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** What the {@link GlacierRenderer} draws: the glacier's fixed shape, its lifetime and the light sampled at extract time. */
public class GlacierRenderState extends EntityRenderState {
    /** The glacier whose voxels and shards are drawn; they never change after spawn. */
    public GlacierEntity glacier;
    public int lifetime;
    /** World light per visible block and per shard, parallel to visible() and the shards. */
    public int[] lights = new int[0];
    public int[] shardLights = new int[0];
}
