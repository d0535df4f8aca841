package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityFx;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws one velocity time-ring on the ground: a dark painted wall with a skirt
 * trailing behind its foot, plus an additive rim, hairline, sparks and refiring
 * ground lightning riding the front. The front sweeps outward for an opening
 * ring and inward for a closing one (see {@link #front}).
 */
final class VelocityTimeRingDrawer {

  private VelocityTimeRingDrawer() {
  }

  /** Ticks over which the front runs its full sweep; see {@link #front}. */
  static final int RING_TICKS = 8;

  /** Height of the wall's top edge. */
  private static final float BAND_HEIGHT = 0.6f;
  /** How far the wall's top edge leans along the travel direction. */
  private static final float BAND_LEAN = 0.18f;
  /** Opacity of the wall's foot, as a fraction of full. */
  private static final float BAND_ALPHA = 0.62f;
  /** How much of the foot's opacity the wall keeps at its top edge. */
  private static final float BAND_TOP_ALPHA_FRAC = 0.12f;
  /**
   * How far behind the front the skirt trails: it fades from the wall's foot
   * down to clear at this inner edge.
   */
  private static final float SKIRT_DEPTH = 1.8f;

  // Procedural grain: each segment edge scales the wall's opacity by
  // 1 + GRAIN*signed(seed, angle bucket). Integer hash keyed to the ring seed,
  // so it doesn't shimmer frame to frame.
  private static final float GRAIN = 0.22f;
  private static final int GRAIN_BUCKETS = 96;

  /** Lift so the ground geometry doesn't z-fight the world. */
  private static final float GROUND_Y = 0.03f;

  /** Target arc length per ring segment. */
  private static final float SEGMENT_LENGTH = 1f;
  private static final int SEGMENTS_MIN = 24;
  private static final int SEGMENTS_MAX = 192;
  /** Below this front radius it's a pinpoint – skip rather than draw a sliver. */
  private static final float MIN_FRONT = 0.25f;

  // Rim: a short additive glow standing upright on the front.
  private static final float RIM_HEIGHT = 0.32f;
  private static final float RIM_ALPHA = 70f;
  /** Hairline: a bright ground strip reaching this far ahead of the front. */
  private static final float HAIRLINE_WIDTH = 0.14f;
  private static final float HAIRLINE_ALPHA = 95f;

  // Sparks: short rising streaks straddling the front.
  private static final int SPARKS = 34;
  private static final float SPARK_LEN_MIN = 0.9f;
  private static final float SPARK_LEN_MAX = 2.1f;
  private static final float SPARK_W = 0.06f;
  private static final float SPARK_RISE = 0.32f;
  private static final float SPARK_TRAIL = 0.30f;
  /**
   * How far each spark's bearing is knocked off its even slot of the ring
   * (as a fraction of one slot), so the sparks don't sit in straight columns.
   */
  private static final float SPARK_SCATTER = 0.8f;
  private static final float SPARK_ALPHA = 200f;
  /** A spark's alpha is scaled by a per-spark value between this and 1. */
  private static final float SPARK_ALPHA_MIN_FRAC = 0.55f;

  // Ground lightning: jagged strikes rooted at the front.
  private static final int TONGUE_MIN = 6;
  private static final int TONGUE_MAX = 10;
  private static final float TONGUE_LEN_MIN = 0.7f;
  private static final float TONGUE_LEN_MAX = 1.6f;
  private static final float TONGUE_RISE_MIN = 0.3f;
  private static final float TONGUE_RISE_MAX = 0.9f;
  /** Subdivision segments of each strike. */
  private static final int TONGUE_SEGS = 4;
  /** Jitter amount of each strike's joints. */
  private static final float TONGUE_JITTER = 0.22f;
  /** Root half-width of each strike. */
  private static final float TONGUE_ROOT_HALF = 0.05f;
  private static final float TONGUE_ALPHA = 210f;
  /**
   * How often (in ticks) a ring's strikes refire. The hash is keyed to
   * {@code (int)(age / JITTER_WINDOW)}, so a set of strikes holds for the whole
   * window and is replaced by a fresh one in the next.
   */
  private static final int JITTER_WINDOW = 2;

  /** Ticks to reach full brightness after the delay. */
  private static final float ALPHA_IN_TICKS = 1f;
  /** Ticks to fade to 0 at the end of the lifetime. */
  private static final float FADE_OUT_TICKS = 2.5f;

  /**
   * Front radius at {@code age}: {@code radius} scaled by {@link VelocityFx#ringFront}
   * over {@link #RING_TICKS}, run forwards when {@code opening} and backwards otherwise.
   */
  static float front(float age, float radius, boolean opening) {
    // The front runs for the first RING_TICKS ticks and then holds. With RING_TICKS 8, age 4 gives
    // t = 0.5, and any age of 8 or more gives t = 1.
    float t = Mth.clamp(age / RING_TICKS, 0f, 1f);
    return radius * VelocityFx.ringFront(opening ? t : 1f - t);
  }

  /**
   * Draws one ring via two VfxDraw passes:
   *
   * <ul>
   *   <li><b>PAINT pass:</b> the leaning front wall and the skirt behind it.</li>
   *   <li><b>Additive pass:</b> rim, hairline, sparks and the refiring ground
   *       lightning.</li>
   * </ul>
   */
  static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
    // Age is counted from the end of the delay, so a negative value means the ring has not started
    // yet.
    float age = state.ageInTicks - state.delay;
    if (age < 0f) {
      return;
    }
    // Span the ring stays alive over, for the fade-out envelope.
    float span = Math.max(1f, state.lifetime - state.delay);
    // A negative secondary.y marks a closing ring.
    boolean opening = state.secondary.y >= 0d;
    float radius = state.scale;
    float front = front(age, radius, opening);
    if (front < MIN_FRONT) {
      return;
    }
    // Whichever ramp is lower wins, so a ring with a very short span never reaches full
    // brightness.
    float env = Math.min(VelocityStreaks.ramp(age, ALPHA_IN_TICKS),
        VelocityStreaks.ramp(span - age, FADE_OUT_TICKS));
    // A nearly invisible ring is skipped rather than drawn at almost no alpha.
    if (env <= 0.01f) {
      return;
    }
    float in = state.intensity;
    int seed = state.seed;
    VelocityPalette pal = VelocityPalette.fromBody(state.color);
    int body = pal.body();
    int hot = pal.hot();
    int dark = pal.dark();
    // Every "ahead of" or "behind" the front offset is multiplied by this sign. Ahead is outward
    // for an opening ring and inward for a closing one.
    float travel = opening ? 1f : -1f;
    // Keeps each segment close to SEGMENT_LENGTH along the arc. Front 3 gives round(18.85) = 19,
    // which is raised to 24. Front 10 gives 63. Front 31 gives 195, which is capped at 192.
    int segs = Mth.clamp(Math.round(Mth.TWO_PI * front / SEGMENT_LENGTH), SEGMENTS_MIN, SEGMENTS_MAX);
    // Strike hash window: step-constant across JITTER_WINDOW ticks.
    int lightningWindow = (int) (age / JITTER_WINDOW);

    // Paint layer (wall + skirt).
    VfxDraw.custom(ps, sink, FxLayer.PAINT, (pose, vc) ->
        band(pose, vc, front, travel, segs, env, in, seed, dark)
    );

    // Additive light layer (rim/hairline, sparks, ground lightning).
    VfxDraw.additive(ps, sink, (pose, vc) -> {
      rim(pose, vc, front, travel, segs, env, in, body, hot);
      sparks(pose, vc, front, travel, env, in, seed, body, hot);
      tongues(pose, vc, front, travel, env, in, seed, lightningWindow, body, hot);
    });
  }

  // --- The leaning front wall + the skirt trailing behind it ---------------------

  private static void band(PoseStack.Pose pose, VertexConsumer vc, float front, float travel, int segs, float env,
      float in, int seed, int dark) {
    float footA = BAND_ALPHA * 255f * env;
    float topA = footA * BAND_TOP_ALPHA_FRAC;
    // Clamped at 0 so the skirt of an opening ring near the centre cannot cross through it. A
    // closing ring's skirt lies outside the front, at front + SKIRT_DEPTH.
    float skirtIn = Math.max(0f, front - travel * SKIRT_DEPTH);
    // The top edge sits BAND_LEAN further along the travel direction than the foot, so the wall
    // tips forward the way it moves.
    float lean = front + travel * BAND_LEAN;
    // The vectors are reused on every segment and fully overwritten before each quad.
    Vector3f f0 = new Vector3f(), f1 = new Vector3f();
    Vector3f t0 = new Vector3f(), t1 = new Vector3f();
    Vector3f s0 = new Vector3f(), s1 = new Vector3f();
    for (int j = 0; j < segs; j++) {
      // On the last segment a1 is exactly TWO_PI, so the loop closes on the start angle.
      float a0 = (float) j / segs * Mth.TWO_PI;
      float a1 = (float) (j + 1) / segs * Mth.TWO_PI;
      // Grain is sampled at the edges, not per segment. Neighbouring segments compute the same
      // angle for their shared edge, so the wall opacity shows no step there.
      float g0 = grain(seed, a0);
      float g1 = grain(seed, a1);
      float c0 = Mth.cos(a0);
      float z0 = Mth.sin(a0);
      float c1 = Mth.cos(a1);
      float z1 = Mth.sin(a1);
      f0.set(c0 * front, GROUND_Y, z0 * front);
      f1.set(c1 * front, GROUND_Y, z1 * front);
      t0.set(c0 * lean, BAND_HEIGHT, z0 * lean);
      t1.set(c1 * lean, BAND_HEIGHT, z1 * lean);
      s0.set(c0 * skirtIn, GROUND_Y, z0 * skirtIn);
      s1.set(c1 * skirtIn, GROUND_Y, z1 * skirtIn);
      int foot0 = VfxColor.argb(alpha(footA * g0, in), dark);
      int foot1 = VfxColor.argb(alpha(footA * g1, in), dark);
      int top0 = VfxColor.argb(alpha(topA * g0, in), dark);
      int top1 = VfxColor.argb(alpha(topA * g1, in), dark);
      int clear = VfxColor.argb(0, dark);
      VelocityStreaks.quad(pose, vc, f0, foot0, f1, foot1, t1, top1, t0, top0, false);
      // The skirt: foot opacity at the wall, clear at the inner edge.
      VelocityStreaks.quad(pose, vc, s0, clear, s1, clear, f1, foot1, f0, foot0, false);
    }
  }

  /**
   * Rim glow standing upright on the front, plus a bright hairline strip on the
   * ground reaching just ahead of it. Both fade to clear at their outer edge.
   */
  private static void rim(PoseStack.Pose pose, VertexConsumer vc, float front, float travel, int segs, float env,
      float in, int body, int hot) {
    int rimBase = VfxColor.argb(alpha(RIM_ALPHA * env, in), body);
    int rimTop = VfxColor.argb(0, body);
    int lineIn = VfxColor.argb(alpha(HAIRLINE_ALPHA * env, in), hot);
    int lineOut = VfxColor.argb(0, hot);
    // The hairline reaches HAIRLINE_WIDTH ahead of the front, which is inward for a closing ring.
    float ahead = front + travel * HAIRLINE_WIDTH;
    Vector3f f0 = new Vector3f(), f1 = new Vector3f();
    Vector3f t0 = new Vector3f(), t1 = new Vector3f();
    Vector3f h0 = new Vector3f(), h1 = new Vector3f();
    for (int j = 0; j < segs; j++) {
      float a0 = (float) j / segs * Mth.TWO_PI;
      float a1 = (float) (j + 1) / segs * Mth.TWO_PI;
      float c0 = Mth.cos(a0);
      float z0 = Mth.sin(a0);
      float c1 = Mth.cos(a1);
      float z1 = Mth.sin(a1);
      f0.set(c0 * front, GROUND_Y, z0 * front);
      f1.set(c1 * front, GROUND_Y, z1 * front);
      t0.set(c0 * front, RIM_HEIGHT, z0 * front);
      t1.set(c1 * front, RIM_HEIGHT, z1 * front);
      h0.set(c0 * ahead, GROUND_Y, z0 * ahead);
      h1.set(c1 * ahead, GROUND_Y, z1 * ahead);
      VelocityStreaks.quad(pose, vc, f0, rimBase, f1, rimBase, t1, rimTop, t0, rimTop, true);
      VelocityStreaks.quad(pose, vc, f0, lineIn, f1, lineIn, h1, lineOut, h0, lineOut, true);
    }
  }

  /**
   * Sparks: streaks rooted a little behind the front and rising outward in the
   * travel direction, each with its own length and brightness.
   */
  private static void sparks(PoseStack.Pose pose, VertexConsumer vc, float front, float travel, float env, float in,
      int seed, int body, int hot) {
    Vector3f root = new Vector3f();
    Vector3f tip = new Vector3f();
    for (int i = 0; i < SPARKS; i++) {
      // Even slots in angle, each knocked off its slot: evenly spaced but no
      // straight columns.
      float a = (i + SPARK_SCATTER * (VelocityStreaks.noise(seed, i, 41) - 0.5f)) / SPARKS * Mth.TWO_PI;
      float len = Mth.lerp(VelocityStreaks.noise(seed, i, 42), SPARK_LEN_MIN, SPARK_LEN_MAX);
      // Per-spark brightness between SPARK_ALPHA_MIN_FRAC and full.
      float strength = env * Mth.lerp(VelocityStreaks.noise(seed, i, 43), SPARK_ALPHA_MIN_FRAC, 1f);
      float c = Mth.cos(a);
      float s = Mth.sin(a);
      // The root sits 30% of len behind the front and the tip 70% ahead, so the streak spans len
      // radially. len 1.5 puts the root 0.45 behind, the tip 1.05 ahead, and the tip 0.48 high.
      float r0 = front - travel * len * SPARK_TRAIL;
      float r1 = front + travel * len * (1f - SPARK_TRAIL);
      root.set(c * r0, GROUND_Y, s * r0);
      tip.set(c * r1, GROUND_Y + len * SPARK_RISE, s * r1);
      VelocityStreaks.streak(pose, vc, root, tip, SPARK_W, 0f,
          VfxColor.argb(alpha(SPARK_ALPHA * strength, in), hot), VfxColor.argb(0, body));
    }
  }

  // --- Refiring ground lightning -------------------------------------------------

  /**
   * Ground lightning: a handful of jagged strikes (see {@link VelocityStreaks#lightning})
   * rooted at the front and reaching out in the travel direction.
   */
  private static void tongues(PoseStack.Pose pose, VertexConsumer vc, float front, float travel, float env, float in,
      int seed, int window, int body, int hot) {
    // Re-rolled once per JITTER_WINDOW.
    int w = seed * 31 + window;
    // The +1 lets TONGUE_MAX be reached. Noise 0 gives 6 strikes, and noise 0.99 gives 6 +
    // (int)4.95 = 10.
    int count = TONGUE_MIN + (int) (VelocityStreaks.noise(w, 0, 51) * (TONGUE_MAX - TONGUE_MIN + 1));
    int rootCol = VfxColor.argb(alpha(TONGUE_ALPHA * env, in), hot);
    // Tips run at 40% of the root's alpha, in the body colour instead of hot.
    int tipCol = VfxColor.argb(alpha(TONGUE_ALPHA * 0.4f * env, in), body);

    Vector3f root = new Vector3f();
    Vector3f tip = new Vector3f();
    for (int f = 0; f < count; f++) {
      // Unlike the sparks, strike bearings are not slotted, so strikes can bunch together from one
      // window to the next.
      float a = VelocityStreaks.noise(w, f, 52) * Mth.TWO_PI;
      float len = Mth.lerp(VelocityStreaks.noise(w, f, 53), TONGUE_LEN_MIN, TONGUE_LEN_MAX);
      float rise = Mth.lerp(VelocityStreaks.noise(w, f, 54), TONGUE_RISE_MIN, TONGUE_RISE_MAX);
      float c = Mth.cos(a);
      float s = Mth.sin(a);
      // Rooted at the front, streaming outward in the sweep direction.
      float r1 = front + travel * len;
      root.set(c * front, GROUND_Y, s * front);
      // Rise is a fraction of length. len 1.6 with rise 0.9 lifts the tip 1.44 above the ground.
      tip.set(c * r1, GROUND_Y + len * rise, s * r1);
      // The jitter seed depends on both the window and the strike index, so joint shapes refire
      // together with the bearings.
      VelocityStreaks.lightning(pose, vc, root, tip, TONGUE_ROOT_HALF, TONGUE_SEGS,
          TONGUE_JITTER, w * 7919 + f, rootCol, tipCol);
    }
  }

  // --- Grain + alpha helpers -----------------------------------------------------

  /** Grain multiplier for the angle's bucket, centred on 1. */
  private static float grain(int seed, float angle) {
    // The modulo folds angle TWO_PI back to bucket 0: (int)(1 * 96) % 96 = 0. The closing edge
    // therefore matches the grain of the starting edge.
    int bucket = (int) (angle / Mth.TWO_PI * GRAIN_BUCKETS) % GRAIN_BUCKETS;
    return 1f + GRAIN * VelocityStreaks.signed(seed, bucket, 61);
  }

  /** Alpha combined with the intensity via {@link VfxDraw#ia}, clamped to a 0..255 byte. */
  private static int alpha(float a, float in) {
    // Grain and intensity can scale the value outside a byte, so it is clamped before being packed
    // into ARGB.
    return Mth.clamp(VfxDraw.ia(a, in), 0, 255);
  }
}
