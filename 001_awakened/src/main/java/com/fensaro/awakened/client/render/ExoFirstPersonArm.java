/*
 * Replaces the first-person main arm with the suit's gauntlet while the player has the exosavant
 * power, is suited and has gauntlets visible. Two event listeners share one decision
 * (activeVisual) and one phase source (advancePhase). The arm event handles the idle pose when the
 * phase is near zero. The hand event takes over while the hand-cannon phase is above FIRING_EPS.
 * Both paths pose the same lazily baked model parts, which are reset and re-animated from the clip
 * each frame, then drawn in steel and emissive passes. Static fields hold the baked parts and the
 * deploy edge state, so they are shared across all frames.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.ExoSuitAnim;
import com.fensaro.awakened.client.ExoSuitVisibility;
import com.fensaro.awakened.content.exosavant.ExoPiece;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;

/**
 * The suited gauntlet arm in first person, driven by the same hand-cannon clips as the third-person
 * model.
 *
 * <p>While idle with an empty main hand, the vanilla arm draw ({@code RenderArmEvent}) is cancelled
 * and replaced by the undersuit arm plus the suit's {@code RightArm}/{@code RightGauntlet} parts.
 * While the hand cannon is deployed, the arm is drawn from {@code RenderHandEvent} in an aiming pose
 * with a short recoil kick.
 */
public final class ExoFirstPersonArm {

  /**
   * Baked once by ensureBaked and reused every frame. Each draw resets and re-poses them, so they
   * carry no state between frames.
   */
  private static ModelPart root;
  private static ModelPart rightArm;
  private static ModelPart rightGauntlet;
  private static ModelPart undersuitRightArm;
  private static ModelPart undersuitLeftArm;

  // Seat offsets in model pixels, plus neutral screen-fit overrides.
  private static final float[] ARM_PIVOT = {-5f, 2f, 0f};
  /**
   * Seat offsets are in model pixels and divided by 16 to get blocks. The X value is mirrored by
   * side for a left main arm.
   */
  private static final float[] SEAT_RIGHT_ARM = {5f, 10f, 0f};
  private static final float[] SEAT_RIGHT_GAUNTLET = {5f, -2f, 0f};
  /**
   * Neutral fit values: zero offset, unit scale and zero rotation leave the idle frame unchanged.
   */
  private static final float FIT_OFFSET_X = 0, FIT_OFFSET_Y = 0, FIT_OFFSET_Z = 0;
  private static final float FIT_SCALE = 1f;
  private static final float FIT_PITCH_DEG = 0, FIT_YAW_DEG = 0, FIT_ROLL_DEG = 0;

  // The aiming pose: screen offset and rotation of the arm while the hand cannon is raised.
  private static final float AIM_X = 0.360f, AIM_Y = -0.380f, AIM_Z = -0.10f;
  /**
   * At full raise the arm pitches -87 degrees. When lowered, AIM_LOWERED_DEG is added back in
   * proportion to how far it is from raised.
   */
  private static final float AIM_PITCH_DEG = -87f, AIM_YAW_DEG = -5f, AIM_ROLL_DEG = 0f;
  private static final float AIM_LOWERED_DEG = 38f;
  // Extra drop applied while the arm is only partly raised.
  private static final float AIM_DROP = 0.16f;

  // Recoil: each new deploy kicks the arm back and pitches it, decaying over RECOIL_SECONDS.
  private static final float RECOIL_BACK = 0.13f;
  private static final float RECOIL_PITCH_DEG = 11f;
  /**
   * Recoil decays over 0.2 seconds after each rising edge of the deploy flag.
   */
  private static final double RECOIL_SECONDS = 0.2;

  /** Phase threshold above which the arm counts as firing (drawn from the hand event). */
  private static final float FIRING_EPS = 0.001f;

  /**
   * Long.MIN_VALUE marks "no deploy seen yet", which recoilEnvelope treats as zero recoil.
   */
  private static long lastFiredNanos = Long.MIN_VALUE; // time of the latest deploy transition
  /**
   * The previous frame's deploy flag, used to detect only the false→true edge.
   */
  private static boolean prevDeploy;

  private ExoFirstPersonArm() {}

  public static void register(IEventBus gameBus) {
    gameBus.addListener(ExoFirstPersonArm::onRenderArm);
    gameBus.addListener(ExoFirstPersonArm::onRenderHand);
  }

  private static void onRenderArm(RenderArmEvent event) {
    Minecraft mc = Minecraft.getInstance();
    // Applies only with an empty main hand, so held items keep the vanilla first-person render.
    if (mc.player == null || !mc.player.getMainHandItem().isEmpty()) return;
    if (event.getArm() != mc.player.getMainArm()) return;
    ExoVisual vis = activeVisual();
    if (vis == null) return;
    // Cancelled even when firing, so the vanilla arm never draws under the hand-event gauntlet.
    event.setCanceled(true);
    // Advances the animation and may record a new deploy time before deciding which path draws.
    float phase = advancePhase();
    // While firing, the arm is drawn from the hand event instead.
    if (phase > FIRING_EPS) return;
    // side is -1 for a left main arm, mirroring every X offset and the aim yaw and roll.
    float side = event.getArm() == HumanoidArm.LEFT ? -1f : 1f;
    renderIdleOverlay(event.getMultiBufferSource(), event.getPoseStack(), side, event.getPackedLight());
  }

  private static void onRenderHand(RenderHandEvent event) {
    if (event.getHand() != InteractionHand.MAIN_HAND) return;
    Minecraft mc = Minecraft.getInstance();
    ExoVisual vis = activeVisual();
    if (vis == null) return;
    float phase = advancePhase();
    // Near-zero phase means idle; onRenderArm draws that case.
    if (phase <= FIRING_EPS) return;
    float side = mc.player.getMainArm() == HumanoidArm.LEFT ? -1f : 1f;
    PoseStack ps = event.getPoseStack();
    renderFiringArm(event.getMultiBufferSource(), ps, phase, side, event.getPackedLight());
    // Cancelled after drawing, so the vanilla main-hand render is skipped while the cannon is out.
    event.setCanceled(true);
  }

  /** Null unless in first person with the exosavant power, suited, and the gauntlets visible. */
  private static ExoVisual activeVisual() {
    Minecraft mc = Minecraft.getInstance();
    // Any failed condition returns null. Both listeners then leave vanilla rendering untouched.
    if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return null;
    if (!"exosavant".equals(ClientPowerState.get().powerId())) return null;
    ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
    // The built piece mask is filtered through visibility before testing the gauntlets bit.
    int mask = ExoSuitVisibility.visibleMask(mc.player, vis.builtMask());
    if (!vis.suited() || (mask & ExoPiece.GAUNTLETS.bit()) == 0) return null;
    // Bakes the shared parts on first use; both render paths rely on this having run.
    ensureBaked();
    return vis;
  }

  /**
   * Advances the shared suit animation and returns the hand-cannon phase: 0..1 raising, 1..2
   * stowing. Also records the time of each new deploy for the recoil envelope.
   */
  private static float advancePhase() {
    Minecraft mc = Minecraft.getInstance();
    ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
    float phase = ExoSuitAnim.update(mc.player.getId(), vis.flying(), vis.barrageActive(),
        vis.handCannonDeploy(), vis.visorOpen()).handCannon();
    boolean deploy = vis.handCannonDeploy();
    // Rising-edge test: holding deploy across frames records the time only once.
    if (deploy && !prevDeploy) {
      lastFiredNanos = System.nanoTime();
    }
    prevDeploy = deploy;
    return phase;
  }

  /** Idle pose: undersuit arm plus the arm and gauntlet parts. */
  private static void renderIdleOverlay(MultiBufferSource sink, PoseStack ps, float side, int light) {
    // Phase 0 resets every part to its rest pose without playing a clip.
    sampleCannonClip(0f);
    ps.pushPose();
    poseUndersuit(ps, side);
    // The undersuit arm uses its own texture and the undersuit frame, which has no Y flip.
    undersuitArm(side).render(ps, sink.getBuffer(RenderType.entityCutoutNoCull(ExosavantSuitLayer.UNDERSUIT_TEXTURE)), light, OverlayTexture.NO_OVERLAY);
    ps.popPose();
    drawGroup(sink, rightArm, SEAT_RIGHT_ARM, side, ps, light);
    drawGroup(sink, rightGauntlet, SEAT_RIGHT_GAUNTLET, side, ps, light);
  }

  /** Firing pose: the sampled hand-cannon clip in the aiming frame, with recoil. */
  private static void renderFiringArm(MultiBufferSource sink, PoseStack ps, float phase, float side, int light) {
    sampleCannonClip(phase);
    ps.pushPose();
    poseFiringSpace(ps, phase, side);
    drawFiringGroup(sink, rightArm, SEAT_RIGHT_ARM, side, ps, light);
    drawFiringGroup(sink, rightGauntlet, SEAT_RIGHT_GAUNTLET, side, ps, light);
    ps.popPose();
  }

  private static void drawGroup(MultiBufferSource sink, ModelPart group, float[] seat, float side, PoseStack ps,
      int light) {
    ps.pushPose();
    poseArm(ps, seat, side);
    renderGroup(sink, group, ps, light);
    ps.popPose();
  }

  private static void drawFiringGroup(MultiBufferSource sink, ModelPart group, float[] seat, float side, PoseStack ps,
      int light) {
    ps.pushPose();
    poseFiringSeat(ps, seat, side);
    renderGroup(sink, group, ps, light);
    ps.popPose();
  }

  private static void renderGroup(MultiBufferSource sink, ModelPart group, PoseStack ps, int light) {
    // Steel pass with the base suit texture.
    VertexConsumer steel = sink.getBuffer(RenderType.entityCutoutNoCull(ExosavantSuitLayer.TEXTURE));
    group.render(ps, steel, light, OverlayTexture.NO_OVERLAY);
    // Emissive second pass, as the suit layer does.
    VertexConsumer glow = sink.getBuffer(RenderType.entityTranslucentEmissive(ExosavantSuitLayer.EMISSIVE));
    group.render(ps, glow, light, OverlayTexture.NO_OVERLAY);
  }

  /**
   * Resets the shared model parts and samples the hand-cannon clip: phase 0..1 plays the open clip,
   * 1..2 the close clip.
   */
  private static void sampleCannonClip(float phase) {
    // Resetting first stops the previous frame's clip offsets from stacking with this frame's.
    root.getAllParts().forEach(ModelPart::resetPose);
    float t = Mth.clamp(phase, 0f, 2f);
    if (t > 0f) {
      if (t <= 1f) {
        // Phase maps linearly onto clip time in milliseconds. For example, phase 0.5 on a 1.2 s
        // clip samples 600 ms; phase 1.5 samples the close clip at the same fraction.
        TechArmorAnimation.apply(root, TechArmorAnimation.HandCannonOpen, (long) (t * TechArmorAnimation.HandCannonOpen.lengthInSeconds() * 1000f));
      } else {
        TechArmorAnimation.apply(root, TechArmorAnimation.HandCannonClose, (long) ((t - 1f) * TechArmorAnimation.HandCannonClose.lengthInSeconds() * 1000f));
      }
    }
    ExosavantSuitLayer.unflipAnimationDelta(root);
  }

  /** Fit transform, shoulder pivot and seat offset for one part group, then the entity-model Y flip. */
  private static void poseArm(PoseStack ps, float[] seat, float side) {
    ps.translate(FIT_OFFSET_X, FIT_OFFSET_Y, FIT_OFFSET_Z);
    ps.mulPose(new Quaternionf().rotationZYX(rad(FIT_ROLL_DEG), rad(FIT_YAW_DEG), rad(FIT_PITCH_DEG)));
    ps.scale(FIT_SCALE, FIT_SCALE, FIT_SCALE);
    ps.translate(side * ARM_PIVOT[0] / 16f, ARM_PIVOT[1] / 16f, ARM_PIVOT[2] / 16f);
    ps.translate(side * seat[0] / 16f, seat[1] / 16f, seat[2] / 16f);
    // Flipping Y after the seat translate turns the model's downward-Y pixel space upright.
    ps.scale(1, -1, 1); // the standard entity-model Y flip
  }

  /** The same shoulder frame for the undersuit arm, without a seat offset or Y flip. */
  private static void poseUndersuit(PoseStack ps, float side) {
    ps.translate(FIT_OFFSET_X, FIT_OFFSET_Y, FIT_OFFSET_Z);
    ps.mulPose(new Quaternionf().rotationZYX(rad(FIT_ROLL_DEG), rad(FIT_YAW_DEG), rad(FIT_PITCH_DEG)));
    ps.scale(FIT_SCALE, FIT_SCALE, FIT_SCALE);
    ps.translate(side * ARM_PIVOT[0] / 16f, ARM_PIVOT[1] / 16f, ARM_PIVOT[2] / 16f);
  }

  private static ModelPart undersuitArm(float side) {
    return side < 0f ? undersuitLeftArm : undersuitRightArm;
  }

  /** The aiming frame: offset, drop while partly raised, recoil kick, then the aim rotation. */
  private static void poseFiringSpace(PoseStack ps, float phase, float side) {
    // 0..1 raising, 1..2 stowing: fold into a single raise amount.
    float deploy = phase <= 1f ? phase : 2f - phase;
    float raise = Mth.clamp(deploy, 0f, 1f);
    float recoil = recoilEnvelope();
    // At raise 0.75, the drop is 0.16 × 0.25 = 0.04. Recoil at its peak pushes 0.13 along +Z.
    ps.translate(side * AIM_X, AIM_Y - AIM_DROP * (1f - raise), AIM_Z + RECOIL_BACK * recoil);
    ps.mulPose(Axis.XP.rotationDegrees(RECOIL_PITCH_DEG * recoil));
    // Flips X and Y before the aim rotation; poseFiringSeat adds its own Y flip per group.
    ps.scale(-1f, -1f, 1f);
    ps.mulPose(new Quaternionf().rotationZYX(
        side * rad(AIM_ROLL_DEG), side * rad(AIM_YAW_DEG),
        rad(AIM_PITCH_DEG + AIM_LOWERED_DEG * (1f - raise))));
  }

  private static void poseFiringSeat(PoseStack ps, float[] seat, float side) {
    ps.translate(side * seat[0] / 16f, seat[1] / 16f, seat[2] / 16f);
    ps.scale(1, -1, 1);
  }

  /** 1 right after the latest deploy, easing to 0 over RECOIL_SECONDS; 0 before any. */
  private static float recoilEnvelope() {
    if (lastFiredNanos == Long.MIN_VALUE) return 0f;
    double age = (System.nanoTime() - lastFiredNanos) / 1_000_000_000d;
    // Ages of zero or less, and ages of 0.2 s or more, contribute no recoil.
    if (age < 0 || age >= RECOIL_SECONDS) return 0f;
    float t = (float) (age / RECOIL_SECONDS);
    // Quadratic ease-out: at 0.1 s, t is 0.5, giving 0.25 of the full kick.
    return (1f - t) * (1f - t);
  }

  private static void ensureBaked() {
    if (root != null) return;
    // Bakes straight from the layer definition rather than the entity model set, so these parts
    // are private to this class.
    root = ExosavantSuitModel.createBodyLayer().bakeRoot();
    SuitModelUtil.applyThrusterUnderside(root);
    // The child names must match the suit and undersuit layer definitions, or the lookup fails.
    rightArm = root.getChild("Waist").getChild("RightArm");
    rightGauntlet = root.getChild("Gauntlets").getChild("RightGauntlet");
    ModelPart underRoot = ExosavantUndersuitModel.createBodyLayer().bakeRoot();
    undersuitRightArm = underRoot.getChild("right_arm");
    undersuitLeftArm = underRoot.getChild("left_arm");
  }

  private static float rad(float deg) {
    return (float) Math.toRadians(deg);
  }
}
