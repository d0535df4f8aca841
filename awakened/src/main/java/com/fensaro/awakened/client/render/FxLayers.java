package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.compat.ShaderPacks;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Render type, buffer and consumer wrapping for each {@link FxLayer}. Under a shader pack every layer draws with its
 * pack counterpart ({@link FxLayer#underPack}); the pack light types blend one-to-one and ignore alpha, so light
 * geometry is premultiplied by its alpha on the way in.
 */
public final class FxLayers {

    private FxLayers() {
    }

    /** The render type {@code layer} draws with right now. */
    public static RenderType type(FxLayer layer) {
        return ShaderPacks.active() ? layer.underPack() : layer.vanilla();
    }

    /** {@code vc} adapted to {@code layer}: premultiplied light under a shader pack, otherwise as is. */
    public static VertexConsumer wrap(FxLayer layer, VertexConsumer vc) {
        if (!layer.light || !ShaderPacks.active()) return vc;
        return new GhostVertexConsumer(vc, 1f, 1f, 1f, 1f) {
            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                inner.setColor(r * a / 255, g * a / 255, b * a / 255, 255);
                return this;
            }
        };
    }

    /** The wrapped buffer for {@code layer}. */
    public static VertexConsumer begin(MultiBufferSource buffers, FxLayer layer) {
        return wrap(layer, buffers.getBuffer(type(layer)));
    }

    /** Flushes {@code layer}'s batch when the source batches. */
    public static void end(MultiBufferSource buffers, FxLayer layer) {
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch(type(layer));
    }

    /**
     * The depth-only stamp type, which exists under a shader pack: its later passes read depth, so near-opaque
     * additive geometry stamps depth for them. Null without a pack.
     */
    @Nullable
    public static RenderType depthStamp() {
        return ShaderPacks.active() ? ModRenderTypes.DEPTH_STAMP : null;
    }

    /**
     * {@code vc} with every (camera-relative) vertex pushed along its view ray out to at least {@code distance}
     * blocks: it covers the same pixels but lands behind whatever is nearer.
     */
    public static VertexConsumer pushedBack(VertexConsumer vc, float distance) {
        return new GhostVertexConsumer(vc, 1f, 1f, 1f, 1f) {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                float len = (float) Math.sqrt(x * x + y * y + z * z);
                float k = len > 1.0e-4f && len < distance ? distance / len : 1f;
                inner.addVertex(x * k, y * k, z * k);
                return this;
            }
        };
    }
}
