package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** What the {@link HydroLanceRenderer} draws, copied from the lance at extract time. */
public class HydroLanceRenderState extends EntityRenderState {
    public int style;
    /** The entity id, seeding the water's wobble. */
    public int seed;
    public float yaw;
    public float pitch;
    public boolean stuck;
    public float drained;
    /** Offset from the held spear's tip while a fresh throw settles. */
    public Vec3 bridge = Vec3.ZERO;
    public float bridgeScale = 1f;
    public float speed;
    public float drainLength;
    public Direction wallFace;
}
