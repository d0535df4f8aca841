package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.compat.ShaderPacks;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * The inverting ("negative film") render types. A shader pack composes the frame itself, so the inverting blend
 * has no defined result there and the layers are unavailable.
 */
public final class NegativeLayers {

    private NegativeLayers() {
    }

    public static boolean available() {
        return !ShaderPacks.active();
    }

    /** Depth-tested inverting triangles. */
    public static RenderType triangles() {
        return ModRenderTypes.NEGATIVE_TRIANGLES;
    }

    /** Inverting triangles over everything (the full-screen toggle). */
    public static RenderType trianglesNoDepth() {
        return ModRenderTypes.NEGATIVE_TRIANGLES_NO_DEPTH;
    }

    /** Inverting entity models. */
    public static RenderType model() {
        return ModRenderTypes.NEGATIVE_MODEL;
    }
}
