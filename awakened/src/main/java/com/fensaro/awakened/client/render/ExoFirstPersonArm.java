package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.ExoSuitAnim;
import com.fensaro.awakened.client.ExoSuitVisibility;
import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;

/** Draws the Exosavant suit's right arm and gauntlet in first person: while the hand cannon is stowed, an idle
 *  overlay over a dark under-sleeve in place of the empty main hand; while it deploys, a raised firing pose blended
 *  by {@link ExoSuitAnim}'s hand-cannon phase, with a recoil kick on each deploy. */
public final class ExoFirstPersonArm {
    private static ModelPart root;
    private static ModelPart rightArm;
    private static ModelPart rightGauntlet;
    /** Undersuit arm parts drawn as a dark under-sleeve beneath the idle arm. */
    private static ModelPart undersuitRightArm;
    private static ModelPart undersuitLeftArm;

    private static KeyframeAnimation handCannonOpen;
    private static KeyframeAnimation handCannonClose;

    /** Model-units (16 = 1 block) shoulder pivot of the arm; x is mirrored for the left arm. */
    private static final float[] ARM_PIVOT = {-5f, 2f, 0f};
    /** Seat offsets of the two groups in model units; x is mirrored for the left arm. */
    private static final float[] SEAT_RIGHT_ARM = {5f, 10f, 0f};
    private static final float[] SEAT_RIGHT_GAUNTLET = {5f, -2f, 0f};

    /** Fitting offset in model units; currently neutral. */
    private static final float FIT_OFFSET_X = 0f;
    private static final float FIT_OFFSET_Y = 0f;
    private static final float FIT_OFFSET_Z = 0f;
    /** Uniform scale applied to the assembled arm. */
    private static final float FIT_SCALE = 1f;
    /** Fitting rotation in degrees; currently neutral. */
    private static final float FIT_PITCH_DEG = 0f;
    private static final float FIT_YAW_DEG = 0f;
    private static final float FIT_ROLL_DEG = 0f;

    /** Aimed firing pose: camera-space offset (x mirrored for the left hand) and rotation in degrees. */
    private static final float AIM_X = 0.36f;
    private static final float AIM_Y = -0.38f;
    private static final float AIM_Z = -0.10f;
    private static final float AIM_PITCH_DEG = -87f;
    private static final float AIM_YAW_DEG = -5f;
    private static final float AIM_ROLL_DEG = 0f;
    /** Extra pitch while the cannon is not yet fully raised, eased out by the raise. */
    private static final float AIM_LOWERED_DEG = 38f;
    /** Extra downward offset while the cannon is not yet fully raised. */
    private static final float AIM_DROP = 0.16f;
    /** Recoil kick: backward offset, pitch and duration. */
    private static final float RECOIL_BACK = 0.13f;
    private static final float RECOIL_PITCH_DEG = 11f;
    private static final double RECOIL_SECONDS = 0.20;
    /** Cannon phase above which the firing arm replaces the idle overlay. */
    private static final float FIRING_EPS = 0.001f;

    private static long lastFiredNanos = Long.MIN_VALUE;
    private static boolean prevDeploy;

    private ExoFirstPersonArm() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ExoFirstPersonArm::onRenderArm);
        gameBus.addListener(ExoFirstPersonArm::onRenderHand);
    }

    /** Replaces the empty main arm with the suit arm while the cannon is stowed. */
    private static void onRenderArm(RenderArmEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Applies only to the main arm when the main hand is empty.
        if (mc.player == null || !mc.player.getMainHandItem().isEmpty()
                || event.getArm() != mc.player.getMainArm()) {
            return;
        }
        ExoVisual vis = activeVisual();
        if (vis == null) {
            return;
        }
        // Cancelled before the phase check, so the vanilla arm stays hidden while the firing arm
        // is drawn from onRenderHand.
        event.setCanceled(true);
        // Both handlers call advancePhase, so the deploy edge is seen whichever one runs.
        float phase = advancePhase();
        if (phase > FIRING_EPS) {
            return; // the firing arm is drawn from onRenderHand
        }
        float side = event.getArm() == HumanoidArm.LEFT ? -1f : 1f;
        PoseStack ps = event.getPoseStack();
        renderIdleOverlay(event.getSubmitNodeCollector(), ps, side, event.getPackedLight());
    }

    /** Replaces the main hand with the firing arm while the hand cannon is deployed. */
    private static void onRenderHand(RenderHandEvent event) {
        // The off hand is never touched.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ExoVisual vis = activeVisual();
        if (vis == null) {
            return;
        }
        float phase = advancePhase();
        // At or below FIRING_EPS the event is left alone, and onRenderArm draws the idle overlay
        // instead.
        if (phase <= FIRING_EPS) {
            return;
        }
        // Main-arm side: mirror the pose for left-handed players.
        float side = mc.player.getMainArm() == HumanoidArm.LEFT ? -1f : 1f;
        PoseStack ps = event.getPoseStack();
        renderFiringArm(event.getSubmitNodeCollector(), ps, phase, side, event.getPackedLight());
        event.setCanceled(true);
    }

    /** The suit visual when the local player has the Exosavant power, is suited with the gauntlets visible and is in
     *  first person; otherwise null. Bakes the models on first use. */
    private static ExoVisual activeVisual() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return null;
        }
        if (!"exosavant".equals(ClientPowerState.get().powerId())) {
            return null;
        }
        ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
        // The gauntlets must be both built and currently visible.
        int mask = ExoSuitVisibility.visibleMask(mc.player, vis.builtMask());
        if (!vis.suited() || (mask & ExoPiece.GAUNTLETS.bit()) == 0) {
            return null;
        }
        // Models are baked lazily, only once every check has passed.
        ensureBaked();
        return vis;
    }

    /** Advances the suit animation and returns this frame's hand-cannon phase; a new deploy starts the recoil. */
    private static float advancePhase() {
        Minecraft mc = Minecraft.getInstance();
        ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
        float phase = ExoSuitAnim.update(mc.player.getId(), vis.flying(), vis.barrageActive(),
                        vis.handCannonDeploy(), vis.visorOpen()).handCannon();
        boolean deploy = vis.handCannonDeploy();
        // Only a false-to-true change restarts the recoil. Holding deploy does not retrigger it.
        if (deploy && !prevDeploy) {
            lastFiredNanos = System.nanoTime(); // rising edge of deploy
        }
        prevDeploy = deploy;
        return phase;
    }

    /** Idle overlay: the dark under-sleeve first, then the arm and gauntlet groups at the stowed cannon pose. */
    private static void renderIdleOverlay(SubmitNodeCollector sink, PoseStack ps, float side, int light) {
        // The parts are shared statics, so every draw resamples the clip first. Phase 0 means the
        // stowed pose.
        sampleCannonClip(0f);
        ps.pushPose();
        poseUndersuit(ps, side);
        sink.submitModelPart(undersuitArm(side), ps,
                RenderTypes.entityCutoutNoCull(ExosavantSuitLayer.UNDERSUIT_TEXTURE),
                light, OverlayTexture.NO_OVERLAY, null);
        ps.popPose();
        drawGroup(sink, rightArm, SEAT_RIGHT_ARM, side, ps, light);
        drawGroup(sink, rightGauntlet, SEAT_RIGHT_GAUNTLET, side, ps, light);
    }

    private static void renderFiringArm(SubmitNodeCollector sink, PoseStack ps, float phase, float side, int light) {
        sampleCannonClip(phase);
        ps.pushPose();
        poseFiringSpace(ps, phase, side);
        drawFiringGroup(sink, rightArm, SEAT_RIGHT_ARM, side, ps, light);
        drawFiringGroup(sink, rightGauntlet, SEAT_RIGHT_GAUNTLET, side, ps, light);
        ps.popPose();
    }

    /** Resets every part's pose, then samples the hand-cannon open/close clips at {@code phase}. */
    private static void sampleCannonClip(float phase) {
        // Resetting first keeps the previous draw's pose from leaking into this one.
        root.getAllParts().forEach(ModelPart::resetPose);
        ExosavantSuitLayer.applyOpenClose(handCannonOpen, handCannonClose, phase,
                ExosavantSuitLayer.HAND_CANNON_MS, ExosavantSuitLayer.HAND_CANNON_CLOSE_MS);
        ExosavantSuitLayer.unflipAnimationDelta(root);
    }

    /** One group at the idle pose. */
    private static void drawGroup(SubmitNodeCollector sink, ModelPart group, float[] seat, float side, PoseStack ps,
            int light) {
        ps.pushPose();
        poseArm(ps, seat, side);
        ExosavantSuitLayer.submitGroup(sink, group, ps, light);
        ps.popPose();
    }

    private static void drawFiringGroup(SubmitNodeCollector sink, ModelPart group, float[] seat, float side,
                                        PoseStack ps, int light) {
        ps.pushPose();
        poseFiringSeat(ps, seat, side);
        ExosavantSuitLayer.submitGroup(sink, group, ps, light);
        ps.popPose();
    }

    /** Idle pose of one group: fit scale, side-mirrored shoulder pivot and seat, then a y-flip. */
    private static void poseArm(PoseStack ps, float[] seat, float side) {
        ps.translate(0f, 0f, 0f);
        ps.mulPose(new Quaternionf().rotationZYX(rad(0f), rad(0f), rad(0f)));
        ps.scale(FIT_SCALE, FIT_SCALE, FIT_SCALE);
        ps.translate(side * ARM_PIVOT[0] / 16f, ARM_PIVOT[1] / 16f, ARM_PIVOT[2] / 16f);
        ps.translate(side * seat[0] / 16f, seat[1] / 16f, seat[2] / 16f);
        // The flip is applied after the seat offset, so it mirrors the group's geometry, not its
        // position.
        ps.scale(1f, -1f, 1f);
    }

    /** Seat of one group inside the firing space, side-mirrored, then a y-flip. */
    private static void poseFiringSeat(PoseStack ps, float[] seat, float side) {
        ps.translate(side * seat[0] / 16f, seat[1] / 16f, seat[2] / 16f);
        ps.scale(1f, -1f, 1f);
    }

    /** Under-sleeve pose: the same shoulder pivot as {@link #poseArm}, without the seat or the y-flip. */
    private static void poseUndersuit(PoseStack ps, float side) {
        ps.translate(0f, 0f, 0f);
        ps.mulPose(new Quaternionf().rotationZYX(rad(0f), rad(0f), rad(0f)));
        ps.scale(FIT_SCALE, FIT_SCALE, FIT_SCALE);
        ps.translate(side * ARM_PIVOT[0] / 16f, ARM_PIVOT[1] / 16f, ARM_PIVOT[2] / 16f);
    }

    private static ModelPart undersuitArm(float side) {
        return side < 0f ? undersuitLeftArm : undersuitRightArm;
    }

    /** Camera-space pose of the firing arm: the aimed offset and rotation, lowered until fully raised, plus the
     *  decaying recoil kick (backward offset and pitch). */
    private static void poseFiringSpace(PoseStack ps, float phase, float side) {
        // Phase runs 0..2. Example: 1.4 gives deploy 0.6.
        float deploy = phase <= 1f ? phase : 2f - phase; // 0→1 presenting, held 1, 1→0 stowing
        float raise = Mth.clamp(deploy, 0f, 1f);
        float recoil = recoilEnvelope();
        // At raise 0.6 the arm sits 0.064 lower, and the pitch below adds 38 × 0.4 = 15.2°.
        ps.translate(side * AIM_X, AIM_Y - AIM_DROP * (1f - raise), AIM_Z + RECOIL_BACK * recoil);
        ps.mulPose(Axis.XP.rotationDegrees(RECOIL_PITCH_DEG * recoil));
        // Negating X and Y equals a 180° turn about Z, applied before the aim rotation.
        ps.scale(-1f, -1f, 1f);
        // JOML order is (Z, Y, X). Roll and yaw mirror with side, pitch does not.
        ps.mulPose(new Quaternionf().rotationZYX(
                side * rad(AIM_ROLL_DEG), side * rad(AIM_YAW_DEG),
                rad(AIM_PITCH_DEG + AIM_LOWERED_DEG * (1f - raise))));
    }

    /** Recoil strength: 1 at the last deploy, falling off quadratically to 0 over {@link #RECOIL_SECONDS}. */
    private static float recoilEnvelope() {
        // The sentinel means no deploy has happened yet, so there is no recoil.
        if (lastFiredNanos == Long.MIN_VALUE) {
            return 0f;
        }
        double age = (System.nanoTime() - lastFiredNanos) / 1_000_000_000.0;
        // A negative age (clock skew) counts as no recoil.
        if (age < 0 || age >= RECOIL_SECONDS) {
            return 0f;
        }
        float t = (float) (age / RECOIL_SECONDS);
        // Example: 0.1 s after deploy gives t 0.5 and strength 0.25.
        return (1f - t) * (1f - t);
    }

    private static void ensureBaked() {
        if (root != null) {
            return;
        }
        // Baked once into statics that every later frame reuses.
        root = ExosavantSuitModel.createBodyLayer().bakeRoot();
        SuitModelUtil.applyThrusterUnderside(root);
        rightArm = root.getChild("Waist").getChild("RightArm");
        rightGauntlet = root.getChild("Gauntlets").getChild("RightGauntlet");
        ModelPart underRoot = ExosavantUndersuitModel.createBodyLayer().bakeRoot();
        undersuitRightArm = underRoot.getChild("right_arm");
        // Both under-sleeves are baked, and undersuitArm picks one by side.
        undersuitLeftArm = underRoot.getChild("left_arm");
        handCannonOpen = TechArmorAnimation.HandCannonOpen.bake(root);
        handCannonClose = TechArmorAnimation.HandCannonClose.bake(root);
    }

    private static float rad(float deg) {
        return (float) Math.toRadians(deg);
    }
}
