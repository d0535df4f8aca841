/*
 * Routes effect geometry to render layers. Every helper gets a VertexConsumer from the sink's
 * buffer source, either through FxLayers.begin for an FxLayer or getBuffer for a vanilla
 * RenderType. It then passes that consumer, with the current top pose, to a Geometry callback. The
 * additive, translucent and flame shortcuts all go through custom or bodyThenGlow. Because Sink's
 * light layer is mutable, changing it sends every later additive or glow pass drawn through that
 * sink to the new layer.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Shared drawing primitives for the effect painters. A {@link Geometry} receives a
 * {@link PoseStack.Pose} plus the {@code VertexConsumer} of the chosen {@link FxLayer}
 * and emits its shape into it; the helpers here pick the layer.
 *
 * <pre>
 * {@code
 * VfxDraw.additive(poseStack, sink, (pose, vc) -> ...);
 * }
 * </pre>
 */
final class VfxDraw {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private VfxDraw() {}

    // ---- shared sink --------------------------------------------------------

    /**
     * Geometry callback: build the shape into the bound vertex consumer. The
     * {@link PoseStack.Pose} is passed explicitly ({@code poseStack.last()}) so
     * the same geometry can be emitted into a second layer (see
     * {@link #bodyThenGlow}).
     */
    @FunctionalInterface
    interface Geometry {
        void build(PoseStack.Pose pose, VertexConsumer vertexConsumer);
    }

    /**
     * Draw sink handed to the painters: the {@link MultiBufferSource} and the layer
     * used for additive glow.
     */
    static final class Sink {
        /**
         * Every helper draws its consumers from this buffer source, so all passes of one draw land
         * in the same bundle.
         */
        final MultiBufferSource buffers;
        /** Layer used for additive light; defaults to {@link FxLayer#LIGHT}. */
        FxLayer light = FxLayer.LIGHT;

        Sink(MultiBufferSource buffers) {
            this.buffers = buffers;
        }
    }

    // ---- canned "build the bundle in one line" ------------------------------

    /** Additive light, drawn on the sink's light layer. */
    static void additive(PoseStack poseStack, Sink sink, Geometry g) {
        // The sink's light layer is read at call time, so a layer swapped on the sink applies from
        // the next call on.
        VfxDraw.custom(poseStack, sink, sink.light, g);
    }

    /** Alpha paint on the {@link FxLayer#PAINT} layer. */
    static void translucent(PoseStack poseStack, Sink sink, Geometry g) {
        VfxDraw.custom(poseStack, sink, FxLayer.PAINT, g);
    }

    /**
     * The split voxel-flame bundle: body pass on the paint layer, glow pass on the
     * light layer, both built from the SAME {@code g}.
     */
    static void flame(PoseStack poseStack, Sink sink, Geometry g) {
        // Both wrappers hand the same g to VoxelFlameDraw.pass and differ only in the Pass value,
        // so body and glow come from one shape description.
        VfxDraw.bodyThenGlow(poseStack, sink,
                (pose, vc) -> VoxelFlameDraw.pass(VoxelFlameDraw.Pass.BODY, pose, vc, g),
                (pose, vc) -> VoxelFlameDraw.pass(VoxelFlameDraw.Pass.GLOW, pose, vc, g));
    }

    // ---- combinators for layer-spanning visuals -----------------------------

    /**
     * Body on {@link FxLayer#PAINT}, then glow on the sink's light layer, each with
     * its own {@link Geometry}.
     */
    static void bodyThenGlow(PoseStack poseStack, Sink sink, Geometry body, Geometry glow) {
        // Delegates with PAINT as the body layer.
        VfxDraw.bodyThenGlow(poseStack, sink, FxLayer.PAINT, body, glow);
    }

    /**
     * Body on an explicit {@code bodyLayer}, then glow on the sink's light layer.
     */
    static void bodyThenGlow(PoseStack poseStack, Sink sink, FxLayer bodyLayer, Geometry body, Geometry glow) {
        // The body layer is begun and filled before the glow layer is begun, so the body is always
        // emitted first. Each pass reads poseStack.last() separately.
        body.build(poseStack.last(), FxLayers.begin(sink.buffers, bodyLayer));
        glow.build(poseStack.last(), FxLayers.begin(sink.buffers, sink.light));
    }

    /** Emit on an arbitrary {@link FxLayer} — pick the layer yourself for odd cases. */
    static void custom(PoseStack poseStack, Sink sink, FxLayer layer, Geometry g) {
        g.build(poseStack.last(), FxLayers.begin(sink.buffers, layer));
    }

    // ---- vanilla-layer access -----------------------------------------------

    /**
     * Emit into a vanilla {@code RenderType} taken from the sink's {@code MultiBufferSource}.
     */
    static void vanillaLayer(PoseStack poseStack, Sink sink, RenderType type, Geometry g) {
        // Skips FxLayers and takes the consumer straight from the buffer source for the given
        // RenderType.
        g.build(poseStack.last(), sink.buffers.getBuffer(type));
    }

    // ---- tiny shared helpers ------------------------------------------------

    /** Scales a base alpha by an intensity and truncates to an int. */
    static int ia(float baseAlpha, float intensity) {
        // The cast truncates toward zero and nothing clamps the result. For example, ia(200f,
        // 0.5f) is 100, ia(1f, 0.99f) is 0, and ia(200f, 2f) is 400.
        return (int) (baseAlpha * intensity);
    }
}
