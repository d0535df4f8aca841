package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Render state for the Pyro fireball projectile: the style byte, the seed, and the
 *  first-person hand bridge offset (zero when no bridge applies). */
public class PyroFireballRenderState extends EntityRenderState {
    /**
     * Bit 0x10 picks the left arm; the whole byte also sets the blue fraction.
     */
    public int styleByte;
    public int seed;
    public float bridgeX;
    public float bridgeY;
    public float bridgeZ;
}
