package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Vector3f;

/** What the {@link IceShardRenderer} needs from a {@link KineticProjectile}, carried out of extract time. */
public class IceShardRenderState extends EntityRenderState {
    /** The shard's line of flight, for pointing it. */
    public final Vector3f velocity = new Vector3f(0, 0, 1);
    /** The packed light at the shard. */
    public int light;
}
