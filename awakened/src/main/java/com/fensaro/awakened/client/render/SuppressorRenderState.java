/*
 * Per-frame suppressor data the model animates from: head angles, attack progress and sideways
 * speed.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SuppressorRenderState extends LivingEntityRenderState {
    public float netHeadYaw;
    public float headPitch;
    public float attackProgress;
    public float sidewaysSpeed;
}
