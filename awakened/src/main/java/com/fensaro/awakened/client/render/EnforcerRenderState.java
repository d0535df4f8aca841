package com.fensaro.awakened.client.render;

/** Per-frame state for {@link EnforcerRenderer}; adds nothing to {@link OverseerRenderState}. */
public class EnforcerRenderState extends OverseerRenderState {
}
