/*
 * Draws a three-layer pulsing beam from the possessed guardian to the middle of its attack
 * target's height, once per frame after translucent blocks, and only while possession is active
 * and the camera is first person. It gets the piloted mob from PossessCamera and picks teal or
 * violet tints by whether that mob is an elder guardian. Both end points are world positions, so
 * the pose stack is shifted by minus the camera position before drawing. The buffer batch is
 * flushed before returning.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.BeamDraw;
import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Guardian beam FX in first person while possessing a guardian: draws a pulsing
 * beam from just ahead of the guardian's eye to its active attack target. In
 * third person nothing is drawn here.
 */
public final class PossessGuardianBeamFx {

    private PossessGuardianBeamFx() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, PossessGuardianBeamFx::draw);
    }

    private static void draw(RenderLevelStageEvent event) {
        if (!PossessCamera.isActive()) return;
        // requires a world, a player and a first-person camera
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;
        Mob piloted = PossessCamera.piloted();
        if (!(piloted instanceof Guardian guardian) || !guardian.hasActiveAttackTarget()) return;
        LivingEntity target = guardian.getActiveAttackTarget();
        // Kept as a guard even after hasActiveAttackTarget, since the getter's result is used
        // directly below.
        if (target == null) return;

        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // just ahead of the guardian's eye, along its view
        Vec3 origin = guardian.getEyePosition(pt).add(guardian.getViewVector(pt).scale(FP_FORWARD));
        // The end point is the target's interpolated feet position raised by half its bounding-box
        // height.
        Vec3 end = target.getPosition(pt).add(0D, target.getBbHeight() * 0.5D, 0D);

        boolean elder = guardian instanceof ElderGuardian;
        int glow = elder ? GLOW_ELDER : GLOW_TEAL;
        int body = elder ? BODY_ELDER : BODY_TEAL;
        int core = elder ? CORE_ELDER : CORE_TEAL;
        // The pulse swings between 0.82 and 1.18 with a period of about 7 ticks (2π / 0.9); at
        // tick 0 with partial tick 0 it is exactly 1.0.
        float pulse = 1.0F + 0.18F * (float) Math.sin((guardian.tickCount + pt) * 0.9F);

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = FxLayers.begin(buffers, FxLayer.LIGHT);
        poseStack.pushPose();
        // This makes world coordinates camera-relative, which is what the level render pose
        // expects.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        var pose = poseStack.last();
        Vector3f from = BeamDraw.vec(origin);
        Vector3f to = BeamDraw.vec(end);
        // The layers go from wide to narrow in one consumer: at pulse 1.0 the widths are 0.16,
        // 0.08 and 0.032 blocks.
        BeamDraw.beamSegment(pose, vc, from, to, WIDTH * pulse, glow);   // soft outer glow
        BeamDraw.beamSegment(pose, vc, from, to, WIDTH * 0.5F * pulse, body);
        BeamDraw.beamSegment(pose, vc, from, to, WIDTH * 0.2F * pulse, core);
        poseStack.popPose();
        // Flushes the shared buffer so the beam is drawn within this render stage.
        buffers.endBatch();
    }

    /**
     * The distance, in blocks along the guardian's view vector, from its eye to the beam start.
     */
    private static final double FP_FORWARD = 0.5D;
    private static final float WIDTH = 0.16F;

    // beam tints (ARGB): teal for Guardian, violet for Elder Guardian.
    private static final int GLOW_TEAL = 0x504AE1D8;
    private static final int BODY_TEAL = 0x904AE1D8;
    private static final int CORE_TEAL = 0xE8D6FFFB;
    private static final int GLOW_ELDER = 0x509B7FD4;
    private static final int BODY_ELDER = 0x909B7FD4;
    private static final int CORE_ELDER = 0xE8E6DBFF;
}
