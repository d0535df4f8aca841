package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Extracted animation state for the {@link LeviathanModel}: attack swing, phase and its
 * progress, escalation and the state of each cannon, so the model never reads the live entity.
 */
public class LeviathanRenderState extends LivingEntityRenderState {

    public float attackProgress;
    /**
     * The model reads 1 salvo, 2 beam, 3 brace and 4 death. Any other value animates idle.
     */
    public byte phase;
    public byte escalation;
    public float phaseProgress;
    public byte cannonR;
    public byte cannonL;
}
