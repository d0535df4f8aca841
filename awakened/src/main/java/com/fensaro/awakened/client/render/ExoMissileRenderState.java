/*
 * Adds the missile's velocity, used for orientation, and its packed light to the base entity
 * state.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Vector3f;

public class ExoMissileRenderState extends EntityRenderState {

    public final Vector3f velocity = new Vector3f(0, 0, 1);
    public int light;
}
