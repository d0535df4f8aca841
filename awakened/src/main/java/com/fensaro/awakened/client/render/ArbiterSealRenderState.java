package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Render state for the Arbiter's seal.
 */
public class ArbiterSealRenderState extends EntityRenderState {
	/** Packed light. */
	public int light;
	/** Number of hits the seal has taken. */
	public int hitsTaken;
}
