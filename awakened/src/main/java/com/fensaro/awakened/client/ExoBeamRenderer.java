/*
 * Draws a pulsing light beam for every suited player whose chest_beam animation is playing, during
 * the after-translucent-blocks render stage. draw walks the level's players, opens one LIGHT layer
 * consumer only when the first beam is due, and ends the batch once after all beams; drawBeam
 * settles the aim (retargeted at a primary tagged foe when one is chosen), clips it against
 * blocks, picks a start point for the camera mode and emits layered segments in camera-relative
 * space.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.BeamDraw;
import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.content.exosavant.ExoTags;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * While the {@code chest_beam} animation plays for a suited player, draws a pulsing beam from the
 * chest along the aim (locked onto the primary tagged foe when there is one) up to the first block
 * hit, with a muzzle glow column and a star flare at the end.
 */
public final class ExoBeamRenderer {
    private static final Identifier CHEST_BEAM = AwId.of("chest_beam");
    /**
     * Reach in blocks: the clip runs from the eye to eye plus aim times this, so a beam that hits
     * nothing ends exactly 24 blocks out.
     */
    private static final double RANGE = 24.0;
    private static final float BEAM_WIDTH = 0.22f;
    /**
     * Third-person tilt is view pitch times this, clamped to the next value; looking straight down
     * at 90 degrees gives 58.5, clamped to 55.
     */
    private static final double TILT_FOLLOW = 0.65;
    private static final double TILT_MAX_DEG = 55.0;
    private static final double REACTOR_UP = 0.4;
    private static final double REACTOR_OUT = 0.2;
    private static final double HIP_BELOW_EYE = 0.87;
    private static final double FP_FORWARD = 0.45;
    private static final double FP_DROP = 0.32;
    private static final int GLOW = 0x509FD8FF;
    private static final int BODY = 0x90BFE6FF;
    private static final int CORE = 0xE8F0FAFF;
    /**
     * Width swings by this fraction each way, so beams range from 0.82 to 1.18 of their base
     * width.
     */
    private static final float PULSE = 0.18f;
    private static final float FLARE_HALF = 0.17f;

    private ExoBeamRenderer() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, ExoBeamRenderer::draw);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Stays null until a qualifying player is found, so no layer is begun and no batch is
        // ended on frames without beams.
        VertexConsumer vc = null;
        for (Player p : mc.level.players()) {
            if (!AwakenedAnimations.isPlaying(p.getId(), CHEST_BEAM)) continue;
            ExoVisual vis = p.getData(AwakenedAttachments.EXO_VISUAL);
            if (!vis.suited()) continue;
            if (vc == null) {
                vc = FxLayers.begin(buffers, FxLayer.LIGHT);
            }
            drawBeam(mc, poseStack, vc, cam, p, vis, partialTick);
        }
        if (vc != null) {
            buffers.endBatch();
        }
    }

    private static void drawBeam(Minecraft mc, PoseStack poseStack, VertexConsumer vc, Vec3 cam, Player p, ExoVisual vis, float partialTick) {
        Vec3 eye = p.getEyePosition(partialTick);
        Vec3 aimDir = p.getViewVector(partialTick);
        if (!vis.taggedIds().isEmpty()) {
            List<LivingEntity> foes = new ArrayList<>();
            for (int id : vis.taggedIds()) {
                // The instanceof test also drops ids with no loaded entity; dead foes and the
                // shooter are skipped.
                if (mc.level.getEntity(id) instanceof LivingEntity foe && foe.isAlive() && foe != p) {
                    foes.add(foe);
                }
            }
            LivingEntity locked = ExoTags.selectPrimary(eye, aimDir, foes);
            if (locked != null) {
                Vec3 centre = locked.getPosition(partialTick).add(0, locked.getBbHeight() * 0.5, 0);
                Vec3 to = centre.subtract(eye);
                // Avoids normalising a near-zero vector when the eye sits on the target's centre;
                // the aim then stays the view vector.
                if (to.lengthSqr() > 1e-6) {
                    aimDir = to.normalize();
                }
            }
        }
        Vec3 reach = eye.add(aimDir.scale(RANGE));
        // Fluids are ignored, so the beam passes through water and stops only at block collision
        // shapes.
        BlockHitResult blocked = mc.level.clip(
                new ClipContext(eye, reach, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 end = blocked.getType() == HitResult.Type.BLOCK ? blocked.getLocation() : reach;

        // Third person: start at hip height, raised along an axis tilted with the view pitch and
        // nudged forward along the aim. First person: start in view space, forward of and below
        // the crosshair.
        Vec3 chest;
        // First-person placement applies only to the local player's own view; other players, and
        // yourself in third person, use the hip-based start.
        if (p == mc.player && mc.options.getCameraType().isFirstPerson()) {
            double yaw = Math.toRadians(p.getViewYRot(partialTick));
            // Horizontal forward from yaw; yaw 0 gives (0, 0, 1), the +Z direction.
            Vec3 fwdH = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            Vec3 camRight = fwdH.cross(new Vec3(0, 1, 0));
            // Perpendicular to both the camera's right and the aim, so the drop moves the start
            // down the screen even while pitched.
            Vec3 camUp = camRight.cross(aimDir).normalize();
            chest = eye.add(aimDir.scale(FP_FORWARD)).subtract(camUp.scale(FP_DROP));
        } else {
            // Worked: pitch 30 gives tilt 19.5 degrees, raising the start by 0.4·sin ≈ 0.13
            // forward and 0.4·cos ≈ 0.38 up before the 0.2 push along the aim.
            double tilt = Math.toRadians(Mth.clamp(p.getViewXRot(partialTick) * TILT_FOLLOW, -TILT_MAX_DEG, TILT_MAX_DEG));
            double yaw = Math.toRadians(p.getViewYRot(partialTick));
            Vec3 fwdH = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            chest = eye.add(0, -HIP_BELOW_EYE, 0)
                    .add(fwdH.scale(REACTOR_UP * Math.sin(tilt)))
                    .add(0, REACTOR_UP * Math.cos(tilt), 0)
                    .add(aimDir.scale(REACTOR_OUT));
        }

        // Sine argument grows 0.9 per tick, so one pulse lasts about 7 ticks.
        float pulse = 1f + PULSE * (float) Math.sin((p.tickCount + partialTick) * 0.9f);
        poseStack.pushPose();
        // BeamDraw receives world coordinates; this shift makes them camera-relative, and the
        // matching pop keeps it off the shared pose stack.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        var pose = poseStack.last();

        Vector3f chestVec = BeamDraw.vec(chest);
        Vector3f endVec = BeamDraw.vec(end);
        // Three concentric passes from widest to narrowest, 0.22, 0.121 and about 0.048 times the
        // pulse.
        BeamDraw.beamSegment(pose, vc, chestVec, endVec, BEAM_WIDTH * pulse, GLOW);
        BeamDraw.beamSegment(pose, vc, chestVec, endVec, BEAM_WIDTH * 0.55f * pulse, BODY);
        BeamDraw.beamSegment(pose, vc, chestVec, endVec, BEAM_WIDTH * 0.22f * pulse, CORE);
        // Wider muzzle column over the first half block of the beam.
        Vec3 mouth = chest.add(aimDir.scale(0.5));
        // The muzzle column is 0.33 times the pulse wide, half a block long along the aim.
        BeamDraw.beamSegment(pose, vc, chestVec, BeamDraw.vec(mouth), BEAM_WIDTH * 1.5f * pulse, BODY);
        // Star flare at the impact in three perpendicular axes, so it reads the same from any angle.
        float flare = FLARE_HALF * pulse;
        // Each flare arm spans 0.17 times the pulse either side of the impact point at a fixed
        // 0.05 width.
        BeamDraw.beamSegment(pose, vc, new Vector3f(endVec.x - flare, endVec.y, endVec.z), new Vector3f(endVec.x + flare, endVec.y, endVec.z), 0.05f, CORE);
        BeamDraw.beamSegment(pose, vc, new Vector3f(endVec.x, endVec.y - flare, endVec.z), new Vector3f(endVec.x, endVec.y + flare, endVec.z), 0.05f, CORE);
        BeamDraw.beamSegment(pose, vc, new Vector3f(endVec.x, endVec.y, endVec.z - flare), new Vector3f(endVec.x, endVec.y, endVec.z + flare), 0.05f, CORE);
        poseStack.popPose();
    }
}
