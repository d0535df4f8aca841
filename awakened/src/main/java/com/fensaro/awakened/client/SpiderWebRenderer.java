package com.fensaro.awakened.client;

import com.fensaro.awakened.client.graviton.GravitonDraw;
import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.SpiderVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The web strands: for every player on a swing or zip line, or hanging, a thin camera-facing ribbon from the
 * casting hand to the anchor. The local player's own line uses the client's predicted anchor, and in first
 * person starts at the view-model hand.
 */
public final class SpiderWebRenderer {

    private static final int COLOR = 0xDCE8ECF5;
    private static final float HALF_WIDTH = 0.018f;
    /** Third-person shoulder (down and out from the eyes) and arm length toward the anchor. */
    private static final double SHOULDER_DROP = 0.25, SHOULDER_OUT = 0.31, ARM = 0.7;
    /** First-person hand offsets: out, down, ahead of the camera. */
    private static final double FP_OUT = 0.37, FP_DROP = 0.37, FP_AHEAD = 0.5;

    private SpiderWebRenderer() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, SpiderWebRenderer::draw);
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = null;
        for (Player p : mc.level.players()) {
            SpiderVisual v = p.getData(AwakenedAttachments.SPIDER_VISUAL);
            boolean local = p == mc.player;
            boolean lined = local ? SpiderClientState.swinging() || SpiderClientState.zipping() || SpiderClientState.hanging()
                    : v.tether() != SpiderVisual.TETHER_NONE || v.hanging();
            if (!lined || p.isInvisible()) continue;
            Vec3 anchor = local ? SpiderClientState.anchor() : new Vec3(v.ax(), v.ay(), v.az());
            boolean left = local ? SpiderClientState.leftArm() : v.leftArm();
            boolean firstPerson = local && mc.options.getCameraType() == CameraType.FIRST_PERSON;
            if (vc == null) vc = FxLayers.begin(buffers, FxLayer.PAINT);
            strand(ps.last(), vc, cam, hand(p, pt, anchor, left, firstPerson), anchor);
        }
        if (vc != null) FxLayers.end(buffers, FxLayer.PAINT);
    }

    /** Where the strand leaves the player. */
    private static Vec3 hand(Player p, float pt, Vec3 anchor, boolean left, boolean firstPerson) {
        Vec3 eye = p.getEyePosition(pt);
        double side = left ? -1 : 1;
        if (firstPerson) return AimUtil.shoulderHand(eye, p.getViewYRot(pt), p.getViewXRot(pt), side, FP_OUT, FP_DROP, FP_AHEAD);
        float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        Vec3 shoulder = eye.add(0, -SHOULDER_DROP, 0).add(AimUtil.horizontalRight(bodyYaw).scale(SHOULDER_OUT * side));
        Vec3 reach = anchor.subtract(shoulder);
        double len = reach.length();
        // The arm points at the anchor; an anchor inside arm's reach ends the strand at the anchor.
        return len <= ARM ? anchor : shoulder.add(reach.scale(ARM / len));
    }

    /** One quad from {@code a} to {@code b}, its width turned to face the camera. */
    private static void strand(PoseStack.Pose pose, VertexConsumer vc, Vec3 cam, Vec3 a, Vec3 b) {
        Vec3 along = b.subtract(a);
        Vec3 side = along.cross(a.add(b).scale(0.5).subtract(cam));
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize().scale(HALF_WIDTH);
        Vec3 ra = a.subtract(cam), rb = b.subtract(cam);
        GravitonDraw.quad(pose, vc, ra.add(side), ra.subtract(side), rb.subtract(side), rb.add(side), COLOR, COLOR, false);
    }
}
