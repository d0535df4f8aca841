package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * ArbiterRenderer.extractRenderState fills these fields each frame, and ArbiterModel reads them
 * when posing.
 */
public class ArbiterRenderState extends LivingEntityRenderState {
	/** Attack swing progress (0 = idle). Drives the arm slam animation. */
	public float attackProgress;
	/** Boss phase - drives the pose reactions. */
	public byte phase;
	/** The kneeling pose. */
	public boolean kneeling;
	/** In the recess - dimmer glow, slower breath. */
	public boolean inRecess;
}
