package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Render state for the overseer: attack animation progress and current phase.
 */
public class OverseerRenderState extends LivingEntityRenderState {
    /**
     * These fields are public and mutable, with no range enforced here.
     */
    public float attackProgress;
    /**
     * Stored as a byte, so only phase values from −128 to 127 fit.
     */
    public byte phase;
}
