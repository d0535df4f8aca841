package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.ThrownItemRenderState;

/** Adds a per-charge {@link #style} and {@link #seed} to the thrown-item state. */
public class KineticChargeRenderState extends ThrownItemRenderState {
    /**
     * Both are plain ints, zero unless set, with no range check here.
     */
    public int style;
    public int seed;
}
