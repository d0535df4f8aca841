package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Shared call-shape for the composite VFX drawers. Two sinks: a
 * {@link SubmitNodeCollector} (geometry is submitted as custom geometry) or a
 * {@link MultiBufferSource} (geometry is built immediately with the current pose).
 *
 * <p>Each pass names a {@link FxLayer}; {@link FxLayers} supplies the render type,
 * buffer and {@code VertexConsumer} wrapping for that layer. {@link #flame} draws a
 * {@link VoxelFlameDraw} body + glow pair.</p>
 */
final class VfxDraw {

    /** Submit order of the glow pass relative to its body. */
    private static final int GLOW_ORDER = 1;

    /** Custom-geometry callback. */
    @FunctionalInterface
    interface Geometry {
        void build(PoseStack.Pose pose, VertexConsumer vc);
    }

    private VfxDraw() {
    }

    /**
     * A composite's draw target, either a submit collector or a buffer source
     * (exactly one is non-null). The {@link #light} layer is used for
     * light-emitting draws; other passes name their layer directly.
     */
    static final class Sink {
        /** The active light layer ({@link FxLayer#LIGHT} by default). */
        FxLayer light = FxLayer.LIGHT;
        final SubmitNodeCollector collector;
        final MultiBufferSource buffers;

        Sink(SubmitNodeCollector collector) {
            this.collector = collector;
            this.buffers = null;
        }

        Sink(MultiBufferSource buffers) {
            this.collector = null;
            this.buffers = buffers;
        }
    }

    /** An additive pass on the active {@link Sink#light} layer. */
    static void additive(PoseStack poseStack, Sink sink, Geometry g) {
        custom(poseStack, sink, sink.light, g);
    }

    /** A pass on {@link FxLayer#PAINT}. */
    static void translucent(PoseStack poseStack, Sink sink, Geometry g) {
        custom(poseStack, sink, FxLayer.PAINT, g);
    }

    /** A voxel-flame pass: BODY on {@link FxLayer#PAINT} + GLOW on the light layer. */
    static void flame(PoseStack poseStack, Sink sink, Geometry g) {
        bodyThenGlow(poseStack, sink,
                (pose, vc) -> VoxelFlameDraw.pass(VoxelFlameDraw.Pass.BODY, pose, vc, g),
                (pose, vc) -> VoxelFlameDraw.pass(VoxelFlameDraw.Pass.GLOW, pose, vc, g));
    }

    /** A {@code body} on {@link FxLayer#PAINT} with its {@code glow} drawn after it
     *  on the active light layer. */
    static void bodyThenGlow(PoseStack poseStack, Sink sink, Geometry body, Geometry glow) {
        bodyThenGlow(poseStack, sink, FxLayer.PAINT, body, glow);
    }

    /** The body + glow pair with the body on an explicit {@code bodyLayer}. */
    static void bodyThenGlow(PoseStack poseStack, Sink sink, FxLayer bodyLayer, Geometry body, Geometry glow) {
        // Exactly one of collector or buffers is set by the constructors. A collector takes this
        // branch, so the buffer path below assumes buffers is non-null.
        if (sink.collector != null) {
            sink.collector.submitCustomGeometry(poseStack, FxLayers.type(bodyLayer),
                    (pose, vc) -> body.build(pose, FxLayers.wrap(bodyLayer, vc)));
            // The glow goes through order(GLOW_ORDER) so the collector places it after the body.
            // The body is submitted without an explicit order.
            sink.collector.order(GLOW_ORDER).submitCustomGeometry(poseStack, FxLayers.type(sink.light),
                    (pose, vc) -> glow.build(pose, FxLayers.wrap(sink.light, vc)));
            return;
        }
        // The buffer path has no order slot, so the glow follows the body only because it is built
        // second. The light layer is read from the sink at this call, so changing sink.light moves
        // later glows and additive passes.
        body.build(poseStack.last(), FxLayers.begin(sink.buffers, bodyLayer));
        glow.build(poseStack.last(), FxLayers.begin(sink.buffers, sink.light));
    }

    /** A pass on the given {@link FxLayer}. ({@link #additive}/{@link #translucent}
     *  are the convenience forms.) */
    static void custom(PoseStack poseStack, Sink sink, FxLayer layer, Geometry g) {
        if (sink.collector != null) {
            sink.collector.submitCustomGeometry(poseStack, FxLayers.type(layer),
                    (pose, vc) -> g.build(pose, FxLayers.wrap(layer, vc)));
            return;
        }
        g.build(poseStack.last(), FxLayers.begin(sink.buffers, layer));
    }

    /** A pass on a concrete vanilla render type: submitted as-is to the collector,
     *  or built into the buffer source's buffer for that type. */
    static void vanillaLayer(PoseStack poseStack, Sink sink, RenderType type, Geometry g) {
        if (sink.collector != null) {
            // The vanilla type goes to the builder as-is, with no FxLayers wrapping of the
            // consumer.
            sink.collector.submitCustomGeometry(poseStack, type, g::build);
            return;
        }
        g.build(poseStack.last(), sink.buffers.getBuffer(type));
    }

    /** Alpha scaled by an intensity fade: {@code base * intensity}. */
    static int ia(float baseAlpha, float intensity) {
        // The cast truncates toward zero: base 255 at intensity 0.5 gives 127. Nothing clamps the
        // result, so an intensity above 1 gives more than the base.
        return (int) (baseAlpha * intensity);
    }

}
