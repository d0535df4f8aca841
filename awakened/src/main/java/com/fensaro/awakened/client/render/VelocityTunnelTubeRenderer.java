/*
 * Draws a first-person tunnel around the camera while the local player is in a tunnel or in lane
 * transit. The tube is made of ring bands scrolling toward the viewer, streaks racing along the
 * walls, and a dark throat with a breathing glow at the far end. A client tick listener eases a
 * camera roll from the yaw turn rate. The render-stage listener rotates the pose stack by the
 * camera orientation and then that roll, and either delegates to VelocityLaneSceneRenderer during
 * lane transit or draws the tube. The static roll state is zeroed whenever the player is not
 * inside.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VelocityTunnelTubeRenderer {
  /**
   * Every point is placed at z = FORWARD * depth, so the sign of this constant sets which side of
   * the camera the tube lies on.
   */
  private static final float FORWARD = -1f;

  // Tube colours: rings blend from the near blue at the mouth to the far blue at depth.
  private static final int RING_NEAR_BLUE = 0x1240C8;
  private static final int RING_FAR_BLUE = 0x060E38;
  private static final int WALL_BLUE = 0x6FB4FF;
  private static final int CORE_WHITE = 0xF4FAFF;
  private static final int THROAT_BLUE = 0x0B1F6E;

  private static final int RINGS = 12;
  /**
   * Depth runs from NEAR to FAR, and the radius narrows linearly from RADIUS_NEAR to RADIUS_FAR
   * across that span (see radiusAt).
   */
  private static final float NEAR = 1.5f;
  private static final float FAR = 14f;
  private static final float RADIUS_NEAR = 2.4f;
  private static final float RADIUS_FAR = 1.3f;
  private static final float RING_BAND = 0.10f;
  private static final float RING_ALPHA = 0.42f;
  private static final int RING_SEGS = 28;
  /**
   * Depth units the rings scroll per tick.
   */
  private static final float RING_SPEED = 5f;

  private static final int WALL_LINES = 16;
  private static final int LIGHTNING_LINES = 12;
  private static final float LINE_LEN_MIN = 2.0f;
  private static final float LINE_LEN_MAX = 5.0f;
  private static final float LINE_SPEED_MIN = 5.0f;
  private static final float LINE_SPEED_MAX = 8.0f;
  private static final float LINE_W = 0.025f;
  private static final float WALL_ALPHA = 120f;
  private static final float LIGHTNING_ALPHA = 200f;
  /**
   * Streaks sit just inside the wall: this factor is further scaled per line by 0.90 to 1.0.
   */
  private static final float LINE_INSET = 0.92f;

  private static final float VANISH_Z = 15f;
  private static final float VANISH_CORE_R = 0.90f;
  private static final float VANISH_HALO_R = 2.20f;
  private static final float VANISH_CORE_ALPHA = 0.75f;
  private static final float VANISH_HALO_ALPHA = 0.35f;
  private static final float VANISH_BREATH = 0.12f;
  private static final float VANISH_BREATH_TICKS = 30f;
  private static final float THROAT_ALPHA = 0.5f;
  private static final int VANISH_SEGS = 24;

  /**
   * Degrees of roll per degree of yaw change in one tick, clamped to ROLL_MAX_DEG; each tick
   * closes ROLL_EASE of the gap to that target.
   */
  private static final float ROLL_PER_DEG = 0.35f;
  private static final float ROLL_MAX_DEG = 12f;
  private static final float ROLL_EASE = 0.2f;

  // Client-side camera roll, eased toward the player's yaw turn rate.
  private static float roll;
  private static float lastYaw;
  private static boolean yawKnown;

  private VelocityTunnelTubeRenderer() {
  }

  public static void register(IEventBus gameBus) {
    gameBus.addListener(VelocityTunnelTubeRenderer::onClientTick);
    gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, VelocityTunnelTubeRenderer::draw);
  }

  private static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer local = mc.player;
    if (local == null || !inside(local)) {
      roll = 0;
      yawKnown = false;
      return;
    }
    // While paused, roll and lastYaw are left untouched, so the roll freezes in place.
    if (mc.isPaused()) {
      return;
    }

    float yaw = local.getYRot();
    // On the first tick inside there is no previous yaw, so delta is 0. wrapDegrees keeps a
    // crossing of ±180 from reading as a near-full turn: 179 to -179 gives 2. For a 20-degree turn
    // the target is 7, and roll moves from 0 to 1.4.
    float delta = yawKnown ? Mth.wrapDegrees(yaw - lastYaw) : 0;
    lastYaw = yaw;
    yawKnown = true;

    float target = Mth.clamp(delta * ROLL_PER_DEG, -ROLL_MAX_DEG, ROLL_MAX_DEG);
    roll += (target - roll) * ROLL_EASE;
  }

  private static boolean inside(LocalPlayer local) {
    return VelocityVisualState.of(local).tunnel() || VelocityLaneTransitClient.active();
  }

  private static void draw(RenderLevelStageEvent event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer local = mc.player;
    if (mc.level == null || local == null || !inside(local)) {
      return;
    }
    // The eased tunnel amount doubles as the alpha envelope for everything drawn below, and
    // near-zero values skip the draw.
    float eased = VelocityScreenFx.tunnel();
    if (eased <= 0.01f) {
      return;
    }

    PoseStack poseStack = event.getPoseStack();
    if (poseStack == null) {
      return;
    }
    float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    Quaternionf orientation = event.getLevelRenderState().cameraRenderState.orientation;
    // Game time plus the partial tick keeps the scrolling smooth between ticks.
    float time = mc.level.getGameTime() + partialTick;
    VelocityPalette palette = VelocityPalette.of(local);

    MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
    VfxDraw.Sink sink = new VfxDraw.Sink(buffers);

    poseStack.pushPose();
    poseStack.mulPose(orientation);
    // The roll is applied after the orientation, so it spins the tube about the view axis.
    poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
    if (VelocityLaneTransitClient.active()) {
      VelocityLaneSceneRenderer.draw(poseStack, sink, palette, partialTick, eased);
    } else {
      tube(poseStack, sink, palette, time, eased);
    }
    poseStack.popPose();
    // Flushes the batch so the geometry is submitted during this render stage.
    buffers.endBatch();
  }

  /**
   * Dark paint goes first (throat, vanishing glow, rings), then additive light. The two line sets
   * pass salts 0 and 100 so their noise-driven angles, lengths and speeds differ.
   */
  private static void tube(PoseStack poseStack, VfxDraw.Sink sink, VelocityPalette palette, float time, float env) {
    VfxDraw.custom(poseStack, sink, FxLayer.PAINT_THROUGH_WALLS, (pose, vc) -> {
      throat(pose, vc, time, env);
      vanishingPoint(pose, vc, time, env);
      rings(pose, vc, time, env);
    });
    VfxDraw.custom(poseStack, sink, FxLayer.LIGHT_THROUGH_WALLS, (pose, vc) -> {
      lines(pose, vc, time, env, WALL_LINES, 0, WALL_BLUE, WALL_BLUE, WALL_ALPHA);
      lines(pose, vc, time, env, LIGHTNING_LINES, 100, palette.hot(), palette.body(), LIGHTNING_ALPHA);
    });
  }

  /**
   * Maps depth to wall radius; for example, d = 7.75 gives u = 0.5 and a radius of 1.85. Depths
   * outside NEAR..FAR clamp to the end radii.
   */
  private static float radiusAt(float d) {
    float u = Mth.clamp((d - NEAR) / (FAR - NEAR), 0f, 1f);
    return Mth.lerp(u, RADIUS_NEAR, RADIUS_FAR);
  }

  /**
   * A sine wobble of ±12% with a 30-tick period.
   */
  private static float breath(float time) {
    return 1f + VANISH_BREATH * Mth.sin(time * Mth.TWO_PI / VANISH_BREATH_TICKS);
  }

  private static void throat(PoseStack.Pose pose, VertexConsumer vc, float time, float env) {
    // Depth 15.5 puts the throat behind both the vanishing glow at 15 and the ring span ending at
    // 14.
    float depth = NEAR + FAR;
    int col = VfxColor.argb(Math.round(THROAT_ALPHA * 255f * env), THROAT_BLUE);
    disc(pose, vc, depth, RADIUS_FAR * breath(time), col, col, false);
  }

  private static void rings(PoseStack.Pose pose, VertexConsumer vc, float time, float env) {
    float span = FAR - NEAR;
    float spacing = span / RINGS;
    float scroll = (time * RING_SPEED) % spacing;
    for (int i = 0; i < RINGS; i++) {
      // The double modulo keeps negative values in 0..span, so rings drift toward the camera and
      // wrap to the far end. With a scroll of 0.5, ring 0 lands at 12.0 + NEAR = 13.5.
      float d = NEAR + (((i * spacing - scroll) % span) + span) % span;
      float depth = (d - NEAR) / span;
      float r = radiusAt(d);
      // Fades in over the nearest 12% of depth and out over the farthest 25%; at a depth of 0.06
      // the fade is 0.5.
      float fade = Math.min(1f, Math.min(depth / 0.12f, (1f - depth) / 0.25f));
      float a = RING_ALPHA * 255f * env * fade;
      int col = VfxColor.argb(Math.round(a), VelocityPalette.mix(RING_NEAR_BLUE, RING_FAR_BLUE, depth));
      band(pose, vc, d, r, RING_BAND, col);
    }
  }

  private static void lines(PoseStack.Pose pose, VertexConsumer vc, float time, float env, int count, int salt, int headRgb, int tailRgb, float alpha) {
    float span = FAR - NEAR;
    for (int i = 0; i < count; i++) {
      float theta = VelocityStreaks.noise(i, salt, 1) * Mth.TWO_PI;
      float len = Mth.lerp(VelocityStreaks.noise(i, salt, 2), LINE_LEN_MIN, LINE_LEN_MAX);
      float speed = Mth.lerp(VelocityStreaks.noise(i, salt, 3), LINE_SPEED_MIN, LINE_SPEED_MAX);
      float cycle = span + len;
      // p is how far the head has travelled from FAR within one cycle of span + len, and the noise
      // offset staggers the lines. The outer double modulo keeps p non-negative.
      float p = (((time * speed) + VelocityStreaks.noise(i, salt, 4) * cycle) % cycle + cycle) % cycle;
      float head = FAR - p;
      float tail = head + len;
      // Skipped once the tail has passed NEAR, which means the whole streak is nearer than the
      // tube.
      if (head < NEAR - len || tail < NEAR) {
        continue;
      }
      float h = Math.max(head, NEAR);
      float t = Math.min(tail, FAR);
      // The span is clamped to the tube. At p = 0 the head sits at FAR, so t equals h and nothing
      // is drawn yet.
      if (t <= h) {
        continue;
      }
      float inset = LINE_INSET * (0.90f + 0.10f * VelocityStreaks.noise(i, salt, 5));
      Vector3f from = wallPoint(theta, h, inset);
      Vector3f to = wallPoint(theta, t, inset);
      // Head alpha ramps up while p goes from 0 to NEAR, so each streak fades in as it enters.
      float born = Math.min(1f, p / NEAR);
      int headCol = VfxColor.argb(Math.round(alpha * env * born), headRgb);
      int tailCol = VfxColor.argb(0, tailRgb);
      VelocityStreaks.streak(pose, vc, from, to, LINE_W, LINE_W * 0.5f, headCol, tailCol);
    }
  }

  /**
   * A wide halo and a smaller bright core, both fading to clear at the rim and both scaled by the
   * same breath.
   */
  private static void vanishingPoint(PoseStack.Pose pose, VertexConsumer vc, float time, float env) {
    float b = breath(time);
    int halo = VfxColor.argb(Math.round(VANISH_HALO_ALPHA * 255f * env), WALL_BLUE);
    int core = VfxColor.argb(Math.round(VANISH_CORE_ALPHA * 255f * env), CORE_WHITE);
    int clear = VfxColor.argb(0, WALL_BLUE);
    disc(pose, vc, VANISH_Z, VANISH_HALO_R * b, halo, clear, false);
    disc(pose, vc, VANISH_Z, VANISH_CORE_R * b, core, clear, false);
  }

  private static Vector3f wallPoint(float theta, float d, float inset) {
    float r = radiusAt(d) * inset;
    return new Vector3f(Mth.cos(theta) * r, Mth.sin(theta) * r, FORWARD * d);
  }

  /**
   * Builds one ring as RING_SEGS quads between two circles that are thick apart in depth. Looping
   * to RING_SEGS inclusive makes the last quad close back at angle zero.
   */
  private static void band(PoseStack.Pose pose, VertexConsumer vc, float d, float r, float thick, int col) {
    float zNear = FORWARD * (d - thick * 0.5f);
    float zFar = FORWARD * (d + thick * 0.5f);
    Vector3f prevNear = null;
    Vector3f prevFar = null;
    for (int i = 0; i <= RING_SEGS; i++) {
      float theta = Mth.TWO_PI * i / RING_SEGS;
      Vector3f near = new Vector3f(Mth.cos(theta) * r, Mth.sin(theta) * r, zNear);
      Vector3f far = new Vector3f(Mth.cos(theta) * r, Mth.sin(theta) * r, zFar);
      if (prevNear != null) {
        VelocityStreaks.quad(pose, vc, prevNear, col, near, col, far, col, prevFar, col, false);
      }
      prevNear = near;
      prevFar = far;
    }
  }

  /**
   * A triangle fan from the centre point, blending centreCol at the centre to edgeCol at the rim.
   */
  private static void disc(PoseStack.Pose pose, VertexConsumer vc, float d, float r, int centreCol, int edgeCol, boolean twoSided) {
    Vector3f c = new Vector3f(0f, 0f, FORWARD * d);
    Vector3f prev = null;
    for (int i = 0; i <= VANISH_SEGS; i++) {
      float theta = Mth.TWO_PI * i / VANISH_SEGS;
      Vector3f p = new Vector3f(Mth.cos(theta) * r, Mth.sin(theta) * r, FORWARD * d);
      if (prev != null) {
        VelocityStreaks.tri(pose, vc, c, centreCol, prev, edgeCol, p, edgeCol, twoSided);
      }
      prev = p;
    }
  }
}
