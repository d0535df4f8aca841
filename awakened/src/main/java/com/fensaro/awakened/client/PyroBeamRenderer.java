/*
 * Registers a listener that runs after translucent blocks each frame, turns every simulated beam
 * buffer into a Prepared record (caster, palm nozzles, heat palette, near-fade flag), and hands
 * one Frame per buffer to that buffer source's style inside VoxelFlameDraw.twoPass. The pose stack
 * carries a camera-offset translation while drawing, and is popped before the shared buffer source
 * is flushed.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.beam.PyroBeamSim;
import com.fensaro.awakened.client.beam.PyroBeamStyle;
import com.fensaro.awakened.client.render.VoxelFlameDraw;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/// Renders every active pyrokinetic beam through its {@link PyroBeamStyle}.
/// Mechanics only assemble a per-beam [Frame] and delegate to the style,
/// drawn in two passes after translucent blocks. For the local player in
/// first person the beam may fade near the camera, if its source asks for it.
public final class PyroBeamRenderer {

     /**
      * The nozzles value is null whenever channeling is false. The nearFade value is true only for
      * the local player's own first-person view of a source that fades near the camera.
      */
     private record Prepared(PyroBeamSim.Buffer buffer, boolean channeling, PyroSourceAnchors.Nozzles nozzles,
             VoxelFlameDraw.Palette palette, boolean nearFade) {}

    private PyroBeamRenderer() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, PyroBeamRenderer::draw);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The time value below reads the player's tick count, and beam owners are looked up in the
        // level, so both must exist.
        if (mc.level == null || mc.player == null) return;
        Collection<PyroBeamSim.Buffer> buffers = PyroBeamSim.buffers();
        if (buffers.isEmpty()) return;

        // Adding the partial tick to tickCount gives styles a smooth clock, e.g. tick 200 at 0.25
        // gives time 200.25.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        Vector3f[] cam16 = VoxelFlameDraw.cameraAxes();
        float time = mc.player.tickCount + pt;
        boolean firstPersonCam = mc.options.getCameraType().isFirstPerson();

        pose.pushPose();
        // Translating by the negated camera position lets styles emit world coordinates; camPose
        // captures this translated matrix for every Frame.
        pose.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose camPose = pose.last();
        // Resolve per-beam state once, outside the two draw passes
        List<Prepared> prepared = new ArrayList<>(buffers.size());
        for (PyroBeamSim.Buffer b : buffers) {
            var entity = mc.level.getEntity(b.entityId());
            var p = entity instanceof LivingEntity pl ? pl : null;
            // If the entity is missing or not living, the beam is never treated as channeling, so
            // it gets null nozzles.
            boolean channeling = b.channeling() && p != null;
            boolean ownView = p == mc.player && firstPersonCam;
            PyroSourceAnchors.Nozzles nozzles = null;
            if (channeling) {
                Vec3 eye = p.getEyePosition(pt);
                nozzles = b.source().palms(p, pt, eye, ownView);
            }
            // Uses live heat when the caster resolves, otherwise the blue fraction stored in the
            // buffer.
            float blueFraction = p != null ? PyroClientHeat.blueFraction(p) : b.blueFraction();
            prepared.add(new Prepared(b, channeling, nozzles, VoxelFlameDraw.blend(blueFraction), ownView && b.source().fadesNearCamera()));
        }
        VoxelFlameDraw.twoPass(bufferSource, vc -> {
            for (Prepared f : prepared) {
                PyroBeamSim.Buffer buffer = f.buffer();
                buffer.source().style().draw(new PyroBeamStyle.Frame(camPose, vc, pt,
                        f.channeling(), f.nozzles(), f.palette(), time, buffer.entityId(), cam16, cam,
                        f.nearFade()), buffer);
            }
        });
        // Popping before endBatch keeps the camera translation from leaking to later renderers.
        pose.popPose();
        bufferSource.endBatch();
    }
}
