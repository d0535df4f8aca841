/*
 * Per-frame stone mech data: action code, action progress and whether it is assembling.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class StoneMechRenderState extends LivingEntityRenderState {
    public byte action;
    public float actionProgress;
    public boolean assembling;
}
