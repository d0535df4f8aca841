/*
 * Hooks one render-stage listener that draws every chrono effect each frame. When the negative
 * layers are available, the Time Stop negative shells and the parity quad are drawn and flushed
 * first. Then each glass layer is drawn in turn with Time Stop domes or endings, held impacts and
 * flicker. The rewind looks come last, followed by a flush of all batches. The negatives must be
 * flushed before the glass so the glass draws over them.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.chrono.ending.FilmBurnEnding;
import com.fensaro.awakened.client.chrono.ending.HeldImpactLook;
import com.fensaro.awakened.client.chrono.ending.StopDraw;
import com.fensaro.awakened.client.compat.ShaderPacks;
import com.fensaro.awakened.client.render.ChronoGlass;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.client.render.NegativeLayers;
import com.fensaro.awakened.core.net.ChronoFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class ChronoRenderPass {

    private ChronoRenderPass() {
    }

    /**
     * Call once on the game bus. The preload calls create the lab knobs before any effect arrives.
     */
    public static void register(IEventBus gameBus) {
        // Materialise the lab knobs this pass reads, so they appear for
        // tuning before the first effect.
        ChronoNegative.preloadLabKeys();
        ChronoTimeStop.preloadLabKeys();
        ChronoGlass.preloadLabKeys();
        ChronoFlicker.preloadLabKeys();
        ChronoRewindLook.preloadLabKeys();
        // Under a shader pack draw after translucent blocks, otherwise
        // after the level.
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, event -> {
            if (ShaderPacks.active()) draw(event);
        });
        gameBus.addListener(RenderLevelStageEvent.AfterLevel.class, event -> {
            if (!ShaderPacks.active()) draw(event);
        });
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Returns before touching any buffer when there is no level or no effect.
        if (mc.level == null || ChronoFxClient.effects().isEmpty()) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float partialTick = ChronoFxClient.partialTick();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        boolean negatives = NegativeLayers.available();
        PoseStack world;
        // The same world stack is used later by the glass and rewind draws on both paths.
        if (negatives) {
            // A fresh stack carrying the model-view matrix, shared by the
            // negative shells and the glass below.
            world = new PoseStack();
            world.mulPose(event.getModelViewMatrix());
            negatives(world, buffers, cam, partialTick);
        } else {
            world = event.getPoseStack();
        }
        // One pass per glass layer.
        for (ChronoGlass.Layer layer : ChronoGlass.Layer.values()) {
            VertexConsumer vc = FxLayers.begin(buffers, layer.fx());
            PoseStack.Pose pose = world.last();
            StopDraw d = new StopDraw(pose, vc, layer, cam, partialTick);
            for (ChronoFxClient.Effect e : ChronoFxClient.effects()) {
                // Stasis locks and rewinds have no glass drawn in this loop.
                if (e.kind == ChronoFxPayload.Kind.TIME_STOP) glass(d, e);
                else if (e.kind == ChronoFxPayload.Kind.HELD_IMPACT) {
                    HeldImpactLook.draw(d, e);
                } else if (e.kind == ChronoFxPayload.Kind.FLICKER) {
                    ChronoFlicker.draw(pose, vc, layer, e,
                            mc.level, cam, partialTick);
                }
            }
            FxLayers.end(buffers, layer.fx());
        }

        // The rewind looks draw last, then everything is flushed.
        ChronoRewindLook.draw(world, buffers, cam, partialTick);
        // Flushes whatever the rewind looks and the other layers left in the shared buffer source.
        buffers.endBatch();
    }

    /**
     * Draws the Time Stop negative shells, then a screen quad when the shell
     * parity and the inverted frame disagree.
     */
    private static void negatives(PoseStack world, MultiBufferSource.BufferSource buffers,
                                  Vec3 cam, float partialTick) {
        // An identity stack, so the screen quad's coordinates are taken relative to the camera.
        PoseStack view = new PoseStack();
        boolean shellParity = false;
        for (ChronoFxClient.Effect e : ChronoFxClient.effects()) {
            if (e.kind == ChronoFxPayload.Kind.TIME_STOP
                    && ChronoNegative.draw(world, buffers, e, cam, partialTick)) {
                // Each shell with the camera between its spheres flips the parity. Two such
                // overlapping shells cancel each other out.
                shellParity = !shellParity;
            }
        }

        ChronoFxClient.Effect governing = ChronoView.governing();
        boolean flip = governing != null && !ChronoView.noNegative()
                && ChronoTimeStop.flipInverted(governing.age(partialTick));
        // The frame counts as inverted during the governing Time Stop's flip or a rewind's
        // negative frame.
        boolean negativeFrame = flip || ChronoRewindScreen.negativeFrame(partialTick);
        // The quad is drawn when the two disagree. Example: the camera is inside one shell while
        // the frame is not inverted, so the quad inverts the view once.
        if (shellParity != negativeFrame) {
            ChronoNegative.screenQuad(view, buffers);
        }

        // Flush both negative layers before the glass draws.
        buffers.endBatch(NegativeLayers.triangles());
        buffers.endBatch(NegativeLayers.trianglesNoDepth());
    }

    /** The Time Stop's dome while running, its film-burn ending once it
     *  resolves or ends. */
    private static void glass(StopDraw d, ChronoFxClient.Effect e) {
        // While running and not yet resolved, the effect shows its dome, and the ending is
        // prepared every frame in advance.
        if (!e.ended() && e.resolveAge(d.partialTick()) < 0f) {
            FilmBurnEnding.prepare(e);
            ChronoGlass.dome(d.pose(), d.vc(), d.layer(), d.rel(e.pos), e.radius,
                    ChronoTimeStop.dome(e.age(d.partialTick())));
            return;
        }
        // Once resolved or ended, the film-burn ending draws instead of the dome.
        FilmBurnEnding.world(d, e);
    }
}
