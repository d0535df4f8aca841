package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityFx;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renderer for the velocity wormhole: a portal built from overlapping flat rings, ribbons and
 * {@link VelocityStreaks} geometry (no texture: plain quads/tris on the solid and paint layers plus
 * one additive layer).
 *
 * <p>Painted layers, back to front:
 * <ol>
 *   <li><b>Heart</b> — solid disc at the centre of the ring.</li>
 *   <li><b>Iris stack</b> — {@link #STACK_LAYERS} discs, each wobbling and drifting on its own and
 *       stepped in depth; alpha falls off toward the rim so the silhouette has no hard edge.</li>
 *   <li><b>Throat rings</b> ({@link VelocityFx.WormholeVariant#THROAT}) — gradient rings spaced
 *       along the local depth axis.</li>
 *   <li><b>Underlay</b> — small bright disc.</li>
 *   <li><b>Bands</b> — soft spiral ribbons swirling around the face.</li>
 *   <li><b>Petals</b> ({@link #PETALS}) — teardrops radiating from the ring, breathing and
 *       licking, fading to nothing at the tip.</li>
 *   <li><b>Pool</b> — ellipse on the ground under the portal.</li>
 * </ol>
 * The additive layer adds the halo, throat glow, tendrils, energy arcs, pool hot spot, bloom,
 * close streaks and the entry/exit bursts.
 *
 * <p>Rim motion comes from {@link Frame#wobble(float) wobble}: every rim vertex is scaled by it,
 * so elements that share a layer wobble in phase.
 *
 * <p>Reads: {@code ageInTicks}, {@code delay}, {@code lifetime}, {@code scale}, {@code seed},
 * {@code intensity}, {@code secondary.x} = role ({@link VelocityFx.WormholeRole}), {@code secondary.y}
 * &lt; 0 = close only, {@code secondary.z} = variant ({@link VelocityFx.WormholeVariant}),
 * {@code color} = body, {@code color2} = highlight.
 */
public final class VelocityWormholeDrawer {
  private VelocityWormholeDrawer() {}

  /** Ring half-width / half-height at unit scale, gameplay units (scaled by {@code scale}). */
  private static final float HALF_HEIGHT = 1.4f;

  private static final float HALF_WIDTH = 1.2f;
  /** Ground level below the anchor at unit scale. */
  private static final float GROUND_Y = -1.6f;

  /** Open, close and settle timing in ticks. */
  private static final float OPEN_TICKS = 6f;

  private static final float CLOSE_TICKS = 5f;
  /**
   * Settle starts at age 40 and reaches HOLD_LEVEL 20 ticks later.
   */
  private static final float SETTLE_AT = 40f;
  private static final float SETTLE_TICKS = 20f;
  private static final float HOLD_LEVEL = 0.6f;
  /** Paint brightness at zero intensity. */
  private static final float PAINT_IDLE_FLOOR = 0.7f;

  /** Ticks per random window for arcs and tendrils. */
  private static final float WINDOW_TICKS = 2f;

  /** Iris palette, 0xRRGGBB. */
  private static final int BODY_BLUE = 0x1e56e8;

  private static final int SKY_BLUE = 0x3a8cff;
  private static final int RIM_BLUE = 0x6fb4ff;
  private static final int PALE_BLUE = 0x8fc4ff;
  private static final int PALE_CYAN = 0xbff0ff;
  private static final int HAZE_WHITE = 0xe8f8ff;
  private static final int CORE_WHITE = 0xf4faff;

  /** Heart disc: radius scale, radial fractions and their alphas (last = alpha at the rim). */
  private static final float HEART_R = 0.6f;

  /**
   * HEART_FRACS and HEART_ALPHAS are parallel arrays and must stay the same length.
   */
  private static final float[] HEART_FRACS = {0.0f, 0.75f, 1.0f};
  private static final float[] HEART_ALPHAS = {0.92f, 0.92f, 0.7f};

  /** Iris stack, inside-out: radius scale, alpha, colour and radial fractions per layer. */
  private static final int STACK_LAYERS = 5;

  /**
   * Every STACK_* array, including harmonics, amplitudes and rates, is indexed by layer and must
   * have STACK_LAYERS entries.
   */
  private static final float[] STACK_RADII = {0.75f, 0.9f, 1.0f, 1.12f, 1.28f};
  private static final float[] STACK_ALPHAS = {0.55f, 0.5f, 0.42f, 0.28f, 0.16f};
  private static final int[] STACK_COLS = {BODY_BLUE, BODY_BLUE, SKY_BLUE, RIM_BLUE, PALE_BLUE};
  private static final float[] STACK_FRACS = {0.0f, 0.72f, 1.0f};

  /** Per-layer theta harmonics of the rim wobble and their amplitudes. */
  private static final int[][] STACK_HARMONICS = {
    {2, 3, 4}, {3, 5}, {2, 5, 7}, {3, 4}, {2, 3, 6}
  };

  private static final float[][] STACK_AMPS = {
    {0.060f, 0.050f, 0.040f},
    {0.070f, 0.050f},
    {0.060f, 0.050f, 0.040f},
    {0.080f, 0.060f},
    {0.090f, 0.060f, 0.050f}
  };

  /** Per-layer rotation rates — counter-rotating currents shear the stack like smoke. */
  private static final float[] STACK_RATES = {0.030f, -0.050f, 0.040f, -0.070f, 0.090f};

  /** Per-layer drift amplitude and period ranges. */
  private static final float DRIFT_AMP_MIN = 0.05f;

  private static final float DRIFT_AMP_MAX = 0.09f;
  private static final float DRIFT_TICKS_MIN = 70f;
  private static final float DRIFT_TICKS_MAX = 130f;

  /** Stack depth: base depth and the step between layers. */
  private static final float STACK_Z_NEAR = -0.075f;

  private static final float STACK_Z_STEP = 0.015f;

  /** Stack layer whose wobble and drift shape the rim. */
  private static final int RIM_LAYER = 2;

  /** Rim breathing amplitude. */
  private static final float RIM_BREATH = 0.03f;

  /** Disc and ring tessellation. */
  private static final int DISC_SEGS = 28;

  private static final int RING_SEGS = 24;

  /** Additive bloom ramps: radial scale, centre alpha and colour. */
  private static final float[] BLOOM_RADII = {0.08f, 0.15f, 0.25f, 0.4f, 0.6f};

  /**
   * Centre alphas are on a 0..255 scale and are passed through ia, unlike the 0..1 paint
   * opacities.
   */
  private static final float[] BLOOM_ALPHAS = {230f, 180f, 110f, 60f, 30f};
  private static final int[] BLOOM_COLS = {
    CORE_WHITE, CORE_WHITE, HAZE_WHITE, PALE_CYAN, RIM_BLUE
  };

  /** Depth of the front and back bloom discs. */
  private static final float BLOOM_Z = 0.11f;

  /** Bright underlay: scale, fractions, alphas (last = rim) and colours. */
  private static final float UNDERLAY_R = 0.45f;

  /**
   * The underlay fractions, alphas and colours are parallel arrays.
   */
  private static final float[] UNDERLAY_FRACS = {0f, 0.30f, 0.62f, 1f};
  private static final float[] UNDERLAY_ALPHAS = {0.97f, 0.86f, 0.45f, 0.0f};
  private static final int[] UNDERLAY_COLS = {CORE_WHITE, HAZE_WHITE, PALE_CYAN, PALE_CYAN};
  private static final float UNDERLAY_Z = -0.085f;

  /** Core glow breathing — the radius swells ~15% against the base. */
  private static final float CORE_BREATH = 0.15f;

  private static final float CORE_BREATH_TICKS = 40f;
  private static final float CORE_MIN_R = 0.08f;
  /** Peak core flare while opening and at the start of a close. */
  private static final float CORE_FLARE = 1.8f;

  /** Bloom alpha scale during a surge. */
  private static final float BLOOM_SURGE = 1.3f;

  /** Iris bands: swirl currents that define the face as a ring. */
  private static final int BANDS = 3;

  private static final int BAND_SEGS = 10;
  private static final float BAND_TURN = 3.6f;
  private static final float BAND_RATE = 0.09f;
  private static final float BAND_R_MIN = 0.12f;
  private static final float BAND_R_MAX = 0.9f;
  private static final float BAND_HALF_W_MIN = 0.125f;
  private static final float BAND_HALF_W_MAX = 0.2f;
  /** The additive pass rides the paint width, thinner by this factor. */
  private static final float BAND_LIGHT_W_FRAC = 0.5f;

  private static final float BAND_PAINT_ALPHA = 0.23f;
  /**
   * This is on the 0..255 additive scale, while BAND_PAINT_ALPHA is a 0..1 opacity.
   */
  private static final float BAND_LIGHT_ALPHA = 40f;
  private static final float BAND_PULSES = 2f;
  private static final float BAND_DRIFT = 0.004f;
  private static final float BAND_Z = -0.09f;

  /** Radial streams: teardrop petals radiating from the ring, breathing like flame wisps. */
  private static final int PETALS = 36;

  /** Petal root radius at unit scale — inside the ring; reach comes from the length instead. */
  private static final float PETAL_ROOT = 0.6f;

  private static final float PETAL_LEN_MIN = 0.6f;
  private static final float PETAL_LEN_MAX = 1.0f;
  private static final float PETAL_W_MIN = 0.4f;
  private static final float PETAL_W_MAX = 0.7f;
  /** Position of the fan hub along the petal, 0 = root … 1 = tip. */
  private static final float PETAL_WAIST = 0.55f;

  private static final int PETAL_VERTS = 8;
  /** Exponent shaping the petal outline along its length. */
  private static final float PETAL_SHAPE = 0.8f;

  /**
   * Petal paint alphas are already alpha bytes, cast directly instead of going through paintAlpha.
   */
  private static final float PETAL_PAINT_ALPHA_MIN = 90f;
  private static final float PETAL_PAINT_ALPHA_MAX = 120f;
  private static final float PETAL_LIGHT_ALPHA_MIN = 45f;
  private static final float PETAL_LIGHT_ALPHA_MAX = 70f;
  private static final float PETAL_BREATH = 0.20f;
  private static final float PETAL_BREATH_TICKS_MIN = 50f;
  private static final float PETAL_BREATH_TICKS_MAX = 90f;
  private static final float PETAL_SLOW_BREATH = 0.12f;
  private static final float PETAL_SLOW_TICKS_MIN = 140f;
  private static final float PETAL_SLOW_TICKS_MAX = 220f;
  private static final float PETAL_DRIFT = 0.003f;
  /** The angle scatter, as a fraction of the slot spacing — groups read like flame tongues. */
  private static final float PETAL_SCATTER = 0.5f;
  /** Every this-many-th petal wraps off the disc plane (±z). */
  private static final int PETAL_WRAP_EVERY = 3;

  private static final float PETAL_WRAP_MIN = 0.5f;
  private static final float PETAL_WRAP_MAX = 1.2f;
  /** Height over which painted petals fade out toward the ground. */
  private static final float PETAL_GROUND_FADE = 0.4f;

  /** Licks: each petal periodically stretches and brightens, on its own clock. */
  private static final float LICK_EVERY_MIN = 60f;

  private static final float LICK_EVERY_MAX = 120f;
  private static final float LICK_TICKS = 18f;
  /** Peak length multiplier of a lick. */
  private static final float LICK_LEN = 1.3f;
  /** Peak glow multiplier of a lick. */
  private static final float LICK_ALPHA = 1.25f;
  /** Depth of the petal plane. */
  private static final float PETAL_Z = -0.10f;

  /** Halo ring radii, as multiples of the ring radius. */
  private static final float[] HALO_RADII = {1.40f, 1.65f, 1.90f};

  private static final float HALO_IN = 0.66f;
  private static final float HALO_PEAK = 1.0f;
  private static final float[] HALO_LIGHT_ALPHAS = {40f, 24f, 14f};
  private static final int HALO_SEGS = 20;
  private static final float HALO_FACE_LO = 0.20f;
  private static final float HALO_FACE_HI = 0.65f;
  /** Tilt of the side halo planes in {@link HaloMode#PLANES} mode. */
  private static final float HALO_PLANE_TILT = (float) Math.toRadians(60.0);
  /** Height over which halos fade out toward the ground. */
  private static final float HALO_GROUND_FADE = 1.1f;

  /** How the iris halo is drawn. */
  public enum HaloMode {
    BILLBOARD,
    PLANES,
    FLAT,
    OFF
  }

  /**
   * This is read on every halo draw, so a change applies from the next frame.
   */
  public static volatile HaloMode haloMode = HaloMode.PLANES;

  /** Throat variant: rings recede this far into depth; radius, depth, alphas and colour per ring. */
  private static final float THROAT_DEPTH = 0.95f;

  /**
   * All THROAT_* per-ring arrays are indexed together by ring.
   */
  private static final float[] THROAT_RADII = {0.85f, 0.7f, 0.52f, 0.36f};
  private static final float[] THROAT_DEPTHS = {0.2f, 0.45f, 0.7f, 0.95f};
  private static final float[] THROAT_LIGHT_ALPHAS = {34f, 52f, 74f, 100f};
  private static final float[] THROAT_PAINT_ALPHAS = {0.0f, 0.0f, 0.38f, 0.58f};
  private static final int[] THROAT_COLS = {RIM_BLUE, PALE_BLUE, PALE_BLUE, PALE_CYAN};
  /** Throat ring gradient: inner edge and peak, as fractions of the ring radius. */
  private static final float THROAT_RING_IN = 0.62f;

  private static final float THROAT_RING_PEAK = 0.86f;
  private static final int THROAT_SEGS = 20;

  /** Brightness wave running through the throat rings: period and depth. */
  private static final float THROAT_FLOW_TICKS = 40f;

  private static final float THROAT_FLOW_DEPTH = 0.3f;
  /** Throat eye: radius, depth fraction and alpha. */
  private static final float THROAT_EYE_R = 0.22f;

  private static final float THROAT_EYE_AT = 0.75f;
  private static final float THROAT_EYE_ALPHA = 110f;
  /** Edge-on ramp over the camera facing (HI down to LO) and how far edge-on flattens the throat. */
  private static final float THROAT_EDGE_HI = 0.55f;

  private static final float THROAT_EDGE_LO = 0.08f;
  private static final float THROAT_EDGE_SQUASH = 0.5f;
  /** How much deep rings, and every other ring, dim edge-on. */
  private static final float THROAT_TIP_DIM = 0.85f;

  private static final float THROAT_ALT_DIM = 0.5f;
  /** Heart and underlay radii for the throat variant. */
  private static final float THROAT_HEART_R = 0.3f;

  private static final float THROAT_UNDERLAY_R = 0.28f;
  /** Throat stack fractions and per-fraction alpha multipliers. */
  private static final float[] THROAT_STACK_FRACS = {0.0f, 0.42f, 0.72f, 1.0f};

  private static final float[] THROAT_STACK_MULS = {0.16f, 0.72f, 1.0f, 0.0f};
  /** Per-fraction alpha multipliers for the other variants: the rim fades so edges dissolve. */
  private static final float[] STACK_MULS = {1.0f, 1.0f, 0.0f};

  /** Throat petals: wrap spread, root offset and golden-ratio step between petals. */
  private static final float PETAL_TORUS_SPREAD = 2.2f;

  private static final float PETAL_TORUS_MINOR = 0.3f;
  private static final float PETAL_TORUS_STEP = 0.6180339f;
  /** Tendril wrap range in the throat variant. */
  private static final float TENDRIL_WRAP_TORUS = 2.0f;

  /** Throat variant: band count, band depth and depth falloff exponent. */
  private static final int THROAT_BANDS = 4;

  private static final float BAND_DEPTH = 0.85f;
  private static final float BAND_DEPTH_POWER = 1.3f;
  /** Tendrils: count, lit odds per window and length range. */
  private static final int TENDRILS = 18;

  private static final float TENDRIL_LIT = 0.7f;
  private static final float TENDRIL_LEN_MIN = 0.25f;
  private static final float TENDRIL_LEN_MAX = 0.7f;
  /** Sideways curl, as a fraction of the length. */
  private static final float TENDRIL_CURL = 0.22f;
  /** Tendril wrap range off the disc plane, in radians. */
  private static final float TENDRIL_WRAP = 1.0f;
  /** Tendril root width and alpha. */
  private static final float TENDRIL_W = 0.035f;

  private static final float TENDRIL_ALPHA = 160f;

  /*
   * Energy arcs: bolts across the face, short edge licks off the rim, rim sweeps with a bulging
   * midpoint and rare bolts down to the ground. Each lane is lit ~60% of windows; surges light
   * them all.
   */
  /** Arc lanes per category. */
  private static final int FACE_ARCS = 3;

  private static final int EDGE_ARCS = 1;
  private static final int RIM_ARCS = 1;
  private static final float ARC_LIT = 0.6f;
  /** Bolt segments per category. */
  private static final int FACE_ARC_SEGS = 8;

  private static final int EDGE_ARC_SEGS = 4;
  private static final int RIM_ARC_SEGS = 6;
  private static final float ARC_JITTER = 0.12f;
  /** Edge licks: short stubs at the rim (×scale), lifted off the plane. */
  private static final float EDGE_ARC_LEN_MIN = 0.2f;

  private static final float EDGE_ARC_LEN_MAX = 0.4f;
  private static final float EDGE_ARC_WRAP = 0.9f;
  private static final float RIM_ARC_SPAN_MIN = 0.5f;
  private static final float RIM_ARC_SPAN_MAX = 1.1f;
  private static final float RIM_ARC_BULGE = 0.15f;
  /** Ground bolts: lit odds, root spread around the bottom of the rim, reach across the floor. */
  private static final float GROUND_ARC_LIT = 0.15f;

  private static final float GROUND_ARC_ROOT_SPREAD = 0.6f;
  private static final float GROUND_ARC_REACH_X = 0.5f;
  private static final float GROUND_ARC_REACH_Z = 0.4f;
  private static final int GROUND_ARC_SEGS = 5;
  private static final float ARC_W = 0.025f;
  private static final float ARC_HALO_W = 0.08f;
  private static final float ARC_HALO2_W = 0.18f;
  private static final float ARC_ALPHA = 230f;
  /** Width and alpha of the painted bolt core. */
  private static final float ARC_PAINT_W = 0.035f;

  private static final float ARC_PAINT_ALPHA = 0.9f;
  private static final float ARC_HALO_ALPHA = 70f;
  private static final float ARC_HALO2_ALPHA = 18f;
  private static final float FORK_ODDS = 0.7f;
  private static final float FORK_SECOND_ODDS = 0.25f;
  private static final float FORK_AT_MIN = 0.4f;
  private static final float FORK_AT_MAX = 0.6f;
  private static final float FORK_LEN_MIN = 0.25f;
  private static final float FORK_LEN_MAX = 0.4f;
  private static final int FORK_SEGS_MIN = 2;
  private static final int FORK_SEGS_MAX = 3;
  private static final float FORK_ANGLE_MIN = 0.6f;
  private static final float FORK_ANGLE_MAX = 1.1f;
  private static final float FORK_W = 0.6f;
  /** Surge: period range and length in ticks; a surge lights every arc and brightens the bloom. */
  private static final float SURGE_EVERY_MIN = 70f;

  private static final float SURGE_EVERY_MAX = 120f;
  private static final float SURGE_TICKS = 2f;
  /** Depth of the face arcs. */
  private static final float ARC_Z = -0.12f;

  private static final float DETAIL_Z = 0.03f;

  /** Pool ellipse radii, as multiples of the ring half-width. */
  private static final float POOL_RX = 2.5f;

  private static final float POOL_RZ = 1.4f;
  /** Pool interior rings as radial fractions → alpha ({@link #POOL_COLS} hue). */
  private static final float[] POOL_FRACS = {0.0f, 0.3f, 0.65f, 1.0f};

  /**
   * The pool fractions, alphas and colours are parallel arrays.
   */
  private static final float[] POOL_ALPHAS = {0.36f, 0.26f, 0.09f, 0.0f};
  private static final int[] POOL_COLS = {SKY_BLUE, SKY_BLUE, RIM_BLUE, PALE_BLUE};
  /** Pool breathing amplitude and flicker with the lit face arcs. */
  private static final float POOL_BREATH = 0.10f;

  private static final float POOL_FLICKER = 0.12f;
  private static final int POOL_SEGS = 48;
  /** Bright additive spot inside the pool: radii and alpha. */
  private static final float POOL_HOT_RX = 1.8f;

  private static final float POOL_HOT_RZ = 1.0f;
  private static final float POOL_HOT_ALPHA = 80f;

  /** Height of the floor rings at unit scale. */
  private static final float POOL_Y = -1.5400001f;

  /** Close dissipation: streaks bursting radially off the ring. */
  private static final int SNAP_STREAKS = 10;

  private static final float SNAP_LEN_MIN = 0.5f;
  private static final float SNAP_LEN_MAX = 1.2f;
  private static final float SNAP_W = 0.05f;
  private static final float SNAP_ALPHA = 200f;

  /** Swallow: lightning reaching from behind the ring into the iris. */
  private static final int SWALLOW_STREAKS = 14;

  private static final float SWALLOW_LIFE = 8f;
  private static final float SWALLOW_REACH_TICKS = 3f;
  private static final float SWALLOW_FROM_MIN = 0.6f;

  private static final float SWALLOW_FROM_MAX = 1.6f;
  private static final float SWALLOW_SPREAD = 0.8f;
  private static final float SWALLOW_W = 0.06f;

  private static final float SWALLOW_JITTER = 0.15f;
  private static final int SWALLOW_SEGS = 5;

  /** Emerge: streaks shooting out of the iris. */
  private static final int EMERGE_STREAKS = 20;

  private static final float EMERGE_LIFE = 8f;
  private static final float EMERGE_SNAP_TICKS = 2f;
  private static final float EMERGE_LEN_MIN = 1.5f;
  private static final float EMERGE_LEN_MAX = 3.5f;

  /** Depth bias of the emerge directions. */
  private static final float EMERGE_BIAS = 1.4f;

  private static final float EMERGE_W = 0.07f;
  private static final float EMERGE_TIP = 0.6f;

  /** Peak alphas of the swallow/emerge bolts: hot tip and body. */
  private static final float FLASH_ALPHA = 240f;

  private static final float FLASH_BODY_ALPHA = 170f;

  private static final Vector3f X_AXIS = new Vector3f(1f, 0f, 0f);
  private static final Vector3f Y_AXIS = new Vector3f(0f, 1f, 0f);
  private static final Vector3f Z_AXIS = new Vector3f(0f, 0f, 1f);

  /** Everything once-per-frame an element needs — derived timing, intensity and the open state. */
  private record Frame(
      float age,
      float k,
      float in,
      float halfW,
      float halfH,
      float open,
      float flare,
      int window,
      int seed,
      int body,
      int hot,
      boolean closing,
      VelocityFx.WormholeVariant variant) {
    boolean throat() {
      return variant == VelocityFx.WormholeVariant.THROAT;
    }

    float rx() {
      return halfW * open;
    }

    float ry() {
      return halfH * open;
    }

    /** Core breathing scale, shared by the bloom, the throat eye and the pool hot spot. */
    float breath() {
      // The core swells ±15% over CORE_BREATH_TICKS.
      return 1f + CORE_BREATH * Mth.sin(age * Mth.TWO_PI / CORE_BREATH_TICKS);
    }

    /** Paint brightness: the idle floor plus intensity. */
    float paintLight() {
      return PAINT_IDLE_FLOOR + (1f - PAINT_IDLE_FLOOR) * in;
    }

    /** True during the short periodic surge window. */
    boolean surge() {
      float every = SURGE_EVERY_MIN + (SURGE_EVERY_MAX - SURGE_EVERY_MIN)
          * VelocityStreaks.noise(seed, 0, 1000);
      // Age is negative before the delay has passed, and Java's % keeps the sign of the dividend,
      // so t can be negative. The t >= 0 test keeps those early ticks out of a surge.
      float t = (age + VelocityStreaks.noise(seed, 1, 1000) * every) % every;
      return t >= 0f && t < SURGE_TICKS;
    }

    /**
     * The rim wobble at {@code theta}: a slow whole-ring breathing swell plus, for a stack layer,
     * that layer's rotating {@link #STACK_HARMONICS}. {@code layer} &lt; 0 = swell only.
     */
    float wobble(float theta, int layer) {
      // This whole-ring swell (±3% over 40 ticks) is shared by every layer, so all layers breathe
      // in phase.
      float w = 1f + 0.03f * Mth.sin(age * Mth.TWO_PI / 40f);
      if (layer < 0) {
        return w;
      }
      int[] harmonics = STACK_HARMONICS[layer];
      float[] amps = STACK_AMPS[layer];
      float spin = age * STACK_RATES[layer];
      for (int n = 0; n < harmonics.length; n++) {
        // The noise index is layer * 8 + n, so the phases of different layers stay distinct only
        // while each layer has fewer than eight harmonics.
        float phase = VelocityStreaks.noise(seed, layer * 8 + n, 990) * Mth.TWO_PI;
        // Amplitudes are indexed by harmonic, so each STACK_AMPS row must be at least as long as
        // its STACK_HARMONICS row.
        w += amps[n] * Mth.sin(harmonics[n] * (theta - spin) + phase);
      }
      return w;
    }

    /** Rim wobble, taken from {@link #RIM_LAYER}. */
    float wobble(float theta) {
      return wobble(theta, RIM_LAYER);
    }

    /**
     * Per-layer drift on {@code axis} (0 = x, scaled by rx; 1 = y, scaled by ry): a slow sine with
     * per-layer amplitude, period and phase.
     */
    float drift(int layer, int axis) {
      float amp = DRIFT_AMP_MIN + (DRIFT_AMP_MAX - DRIFT_AMP_MIN)
          * VelocityStreaks.noise(seed, layer, 1010 + axis);
      float period = DRIFT_TICKS_MIN + (DRIFT_TICKS_MAX - DRIFT_TICKS_MIN)
          * VelocityStreaks.noise(seed, layer, 1020 + axis);
      float phase = VelocityStreaks.noise(seed, layer, 1030 + axis) * Mth.TWO_PI;
      // Drift is a fraction of the current rx or ry. At unit scale, fully open, the x drift is at
      // most 0.09 · 1.2 = 0.108.
      return amp * Mth.sin(age * Mth.TWO_PI / period + phase) * (axis == 0 ? rx() : ry());
    }
  }

  /** Local-frame rim parameter: {@code (theta, fraction) -> rim multiplier}. */
  @FunctionalInterface
  private interface Outline {
    float at(float theta, float frac);
  }

  /** Ground fade parameter: {@code (local point) -> alpha multiplier}. */
  @FunctionalInterface
  private interface Fade {
    float at(Vector3f p);
  }

  /** Draws one frame of a wormhole. */
  static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
    float age = state.ageInTicks - state.delay;
    float span = state.lifetime - state.delay;

    boolean closeOnly = state.secondary.y < 0;
    VelocityFx.WormholeRole role = VelocityFx.WormholeRole.of((float) state.secondary.x);
    VelocityFx.WormholeVariant variant = VelocityFx.WormholeVariant.of((float) state.secondary.z);
    float k = state.scale;

    /* ---- open / close envelope ---- */
    float open;
    float flare = 1f;
    boolean closing;
    // When span is zero or negative, remaining becomes Float.MAX_VALUE, so the late-close branch
    // can never run. Example: span 100 and life 0.97 give remaining 3, below CLOSE_TICKS, so t =
    // 0.4, open = 0.84 and flare = 1.08.
    float remaining = span > 0f ? (1f - life) * span : Float.MAX_VALUE;
    if (closeOnly) {
      // Dividing by Math.max(1, span) keeps a zero or negative span from dividing by zero. open
      // falls as 1 - t², so the shrink speeds up toward the end.
      float t = Mth.clamp(age / Math.max(1f, span), 0f, 1f);
      open = 1f - t * t;
      flare = CORE_FLARE * (1f - t);
      closing = true;
    } else if (remaining < CLOSE_TICKS) {
      float t = 1f - remaining / CLOSE_TICKS;
      open = 1f - t * t;
      flare = CORE_FLARE * (1f - t);
      closing = true;
    } else {
      float t = Mth.clamp(age / OPEN_TICKS, 0f, 1f);
      // The curve starts at 0 at t = 0 and ends at 1 at t = 1, and peaks near 1.10 around t = 0.6.
      // The ring briefly opens about 10% past full size.
      open = overshoot(t);
      // The flare rises as 1 + 0.8·sin(πt), peaking at CORE_FLARE (1.8) halfway through opening
      // and back to 1 once open.
      flare = t < 1f ? 1f + (CORE_FLARE - 1f) * Mth.sin(t * Mth.PI) : 1f;
      closing = false;
    }

    /* ---- intensity settles down to HOLD_LEVEL after SETTLE_AT ---- */
    float settle = age < SETTLE_AT ? 1f
        : Mth.lerp(AnimEnvelopes.smooth((age - SETTLE_AT) / SETTLE_TICKS), 1f, HOLD_LEVEL);
    // A close-only wormhole skips the settle and stays at full intensity.
    float in = state.intensity * (closeOnly ? 1f : settle);

    // Windows are 2 ticks long. Casting to int truncates toward zero, so window 0 covers ages from
    // -2 to 2.
    Frame f = new Frame(
        age,
        k,
        in,
        HALF_WIDTH * k,
        HALF_HEIGHT * k,
        open,
        flare,
        (int) (age / WINDOW_TICKS),
        state.seed,
        state.color,
        state.color2,
        closing,
        variant);

    // Below this threshold the painted layers and most of the additive layer are skipped. The back
    // bloom, the close streaks and the role bursts are still drawn.
    if (open > 0.02f) {
      VfxDraw.custom(ps, sink, FxLayer.SOLID, (pose, vc) -> heart(pose, vc, f));
      VfxDraw.custom(ps, sink, FxLayer.PAINT, (pose, vc) -> {
        stack(pose, vc, f);
        if (f.throat()) {
          throatRings(pose, vc, f, false);
        }
        underlay(pose, vc, f);
        bands(pose, vc, f, false);
        petals(pose, vc, f, false);
        poolPaint(pose, vc, f);
        arcs(pose, vc, f, true);
      });
    }

    VfxDraw.additive(ps, sink, (pose, vc) -> {
      if (open > 0.02f) {
        halo(pose, vc, f);
        if (f.throat()) {
          throatRings(pose, vc, f, true);
          throatEye(pose, vc, f);
        }
        bands(pose, vc, f, true);
        petals(pose, vc, f, true);
        tendrils(pose, vc, f);
        arcs(pose, vc, f, false);
        poolHotSpot(pose, vc, f);
        bloom(pose, vc, f, BLOOM_Z);
      }
      // The back bloom is drawn even when the ring is shut, so a close-only or fully closed
      // wormhole still leaves a glow.
      bloom(pose, vc, f, -BLOOM_Z);
      if (closing) {
        snapStreaks(pose, vc, f);
      }
      if (role == VelocityFx.WormholeRole.ENTRY) {
        // The swallow burst starts 5 ticks after age 0 and the emerge burst starts 1 tick after.
        // Each runs on its own clock.
        swallow(pose, vc, f, age - 5f);
      } else if (role == VelocityFx.WormholeRole.EXIT) {
        emerge(pose, vc, f, age - 1f);
      }
    });
  }

  /** Back-ease-out overshoot curve (c1 = 1.70158). */
  private static float overshoot(float t) {
    float c1 = 1.70158f;
    float c3 = c1 + 1f;
    float u = t - 1f;
    return 1f + c3 * u * u * u + c1 * u * u;
  }

  /** The solid heart disc. */
  private static void heart(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    int[] cols = new int[HEART_FRACS.length];
    for (int s = 0; s < cols.length; s++) {
      cols[s] = VfxColor.argb(paintAlpha(HEART_ALPHAS[s]), SKY_BLUE);
    }
    float r = f.throat() ? THROAT_HEART_R : HEART_R;
    rings(pose, vc, f, 0f, 0f, f.rx() * r, f.ry() * r, 0f, HEART_FRACS, cols, RING_SEGS, -1);
  }

  /** The painted iris stack, each layer wobbling and drifting on its own. */
  private static void stack(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    float[] fracs = f.throat() ? THROAT_STACK_FRACS : STACK_FRACS;
    float[] muls = f.throat() ? THROAT_STACK_MULS : STACK_MULS;
    for (int i = 0; i < STACK_LAYERS; i++) {
      int[] cols = new int[fracs.length];
      for (int s = 0; s < fracs.length; s++) {
        // fracs and muls are paired by index: 4 entries each in the throat variant, 3 otherwise.
        cols[s] = VfxColor.argb(paintAlpha(STACK_ALPHAS[i] * muls[s]), STACK_COLS[i]);
      }
      // The innermost layer sits at z = -0.015 and each outer layer steps 0.015 further, down to
      // -0.075 for layer 4.
      float z = STACK_Z_NEAR + (STACK_LAYERS - 1 - i) * STACK_Z_STEP;
      rings(pose, vc, f, f.drift(i, 0), f.drift(i, 1), f.rx() * STACK_RADII[i], f.ry()
        * STACK_RADII[i], z, fracs, cols, DISC_SEGS, i);
    }
  }

  /** Small bright disc behind the face. */
  private static void underlay(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    int[] cols = new int[UNDERLAY_FRACS.length];
    for (int s = 0; s < cols.length; s++) {
      cols[s] = VfxColor.argb(paintAlpha(UNDERLAY_ALPHAS[s]), UNDERLAY_COLS[s]);
    }
    float r = f.throat() ? THROAT_UNDERLAY_R : UNDERLAY_R;
    rings(pose, vc, f, 0f, 0f, f.rx() * r, f.ry() * r, UNDERLAY_Z, UNDERLAY_FRACS, cols, RING_SEGS, -1);
  }

  /**
   * Swirl bands: spiral ribbons from near the centre out toward the rim, fading at both ends with
   * pulses flowing along them. {@code light} selects the additive pass (thinner), else the paint
   * pass.
   */
  private static void bands(PoseStack.Pose pose, VertexConsumer vc, Frame f, boolean light) {
    int count = f.throat() ? THROAT_BANDS : BANDS;
    for (int b = 0; b < count; b++) {
      // In the throat variant, odd bands counter-rotate. The same sign sends their depth to the
      // opposite side in bandZ.
      float sense = f.throat() && b % 2 == 1 ? -1f : 1f;
      float spin = f.age * BAND_RATE * sense;
      float theta0 = b * Mth.TWO_PI / count + VelocityStreaks.noise(f.seed, b, 1040) * 0.8f;
      float halfW = (BAND_HALF_W_MIN + (BAND_HALF_W_MAX - BAND_HALF_W_MIN)
          * VelocityStreaks.noise(f.seed, b, 1041)) * (light ? BAND_LIGHT_W_FRAC : 1f) * f.k * f.open;
      float drift = f.age * BAND_DRIFT / (BAND_R_MAX - BAND_R_MIN) * BAND_PULSES;
      Vector3f[] centre = new Vector3f[BAND_SEGS + 1];
      Vector3f[] side = new Vector3f[BAND_SEGS + 1];
      int[] cols = new int[BAND_SEGS + 1];
      for (int s = 0; s <= BAND_SEGS; s++) {
        float t = (float) s / BAND_SEGS;
        float r = BAND_R_MIN + (BAND_R_MAX - BAND_R_MIN) * t;
        float theta = theta0 + t * BAND_TURN + spin;
        float cos = Mth.cos(theta);
        float sin = Mth.sin(theta);
        centre[s] = new Vector3f(cos * f.rx() * r, sin * f.ry() * r, f.throat() ? bandZ(f, r, sense) : BAND_Z);
        /* Tangent = dP/dt; normalised per point so the band keeps its width. */
        float tx = f.rx() * ((BAND_R_MAX - BAND_R_MIN) * cos - r * BAND_TURN * sin);
        float ty = f.ry() * ((BAND_R_MAX - BAND_R_MIN) * sin + r * BAND_TURN * cos);
        side[s] = new Vector3f(-ty, tx, 0f).normalize().mul(halfW);
        // This is 0 at both ends of the band and 1 at its middle.
        float ends = Mth.sin(t * Mth.PI);
        // Pulse brightness runs between 0.1 and 1.0. drift slides the pulses outward along the
        // band over time.
        float flow = 0.55f + 0.45f * Mth.sin(Mth.TWO_PI * (t * BAND_PULSES + drift));
        float env = ends * flow;
        int alpha = light
            ? VfxDraw.ia(BAND_LIGHT_ALPHA * env, f.in)
            : paintAlpha(BAND_PAINT_ALPHA * env * f.paintLight());
        cols[s] = VfxColor.argb(alpha, RIM_BLUE);
      }
      softRibbon(pose, vc, centre, side, cols, light);
    }
  }

  /** A throat band's z: flat at the rim, ever deeper toward the centre (signed to the lane). */
  private static float bandZ(Frame f, float r, float side) {
    // The depth factor is 1 at BAND_R_MIN and 0 at BAND_R_MAX. Example: at r = 0.12, z = ±0.95 ·
    // 0.85 · k · open ≈ ±0.81k.
    float in = Mth.clamp((BAND_R_MAX - r) / (BAND_R_MAX - BAND_R_MIN), 0f, 1f);
    return side * THROAT_DEPTH * BAND_DEPTH
        * (float) Math.pow(in, BAND_DEPTH_POWER) * f.k * f.open;
  }

  /**
   * Radial petals around the ring, each breathing and licking on its own clock. {@code light}
   * selects the additive pass, drawn two-sided; the paint pass fades near the ground.
   */
  private static void petals(PoseStack.Pose pose, VertexConsumer vc, Frame f, boolean light) {
    float spacing = Mth.TWO_PI / PETALS;
    for (int i = 0; i < PETALS; i++) {
      float period =
          PETAL_BREATH_TICKS_MIN + (PETAL_BREATH_TICKS_MAX - PETAL_BREATH_TICKS_MIN) * VelocityStreaks.noise(
              f.seed, i, 960);
      float phase = VelocityStreaks.noise(f.seed, i, 961) * Mth.TWO_PI;
      float slowPeriod = PETAL_SLOW_TICKS_MIN
          + (PETAL_SLOW_TICKS_MAX - PETAL_SLOW_TICKS_MIN) * VelocityStreaks.noise(f.seed, i, 968);
      float slowPhase = VelocityStreaks.noise(f.seed, i, 969) * Mth.TWO_PI;
      float breath = 1f + PETAL_BREATH * Mth.sin(f.age * Mth.TWO_PI / period + phase)
          + PETAL_SLOW_BREATH * Mth.sin(f.age * Mth.TWO_PI / slowPeriod + slowPhase);
      /* Periodic lick: a short burst that stretches and brightens the petal, fading quadratically. */
      float lickEvery = LICK_EVERY_MIN + (LICK_EVERY_MAX - LICK_EVERY_MIN) * VelocityStreaks.noise(
          f.seed, i, 970);
      // As with surge(), lickT is negative while age is negative, and the >= 0 test keeps licks
      // from firing before the delay.
      float lickT = (f.age + VelocityStreaks.noise(f.seed, i, 971) * lickEvery) % lickEvery;
      // A lick decays as (1 - t/18)², from 1 down to 0 over LICK_TICKS.
      float lick = lickT >= 0f && lickT < LICK_TICKS ? (1f - lickT / LICK_TICKS)
          * (1f - lickT
          / LICK_TICKS) : 0f;

      float theta = i * spacing
          + VelocityStreaks.signed(f.seed, i, 962) * PETAL_SCATTER * spacing
          + VelocityStreaks.signed(f.seed, i, 963) * PETAL_DRIFT * f.age;

      // rimR is the distance from the origin to the wobbling, drifting rim, so petal length
      // follows the rim's current size.
      float rimR = rimPoint(f, theta, 1f, 0f).length();
      float len = (PETAL_LEN_MIN + (PETAL_LEN_MAX - PETAL_LEN_MIN) * VelocityStreaks.noise(f.seed, i, 964))
          * breath * (1f + (LICK_LEN - 1f) * lick) * rimR;
      float halfW = (PETAL_W_MIN + (PETAL_W_MAX - PETAL_W_MIN) * VelocityStreaks.noise(f.seed, i, 965)) * f.k
          * f.open;

      /* Throat petals spread around a torus; otherwise every third petal wraps off the plane. */
      float wrap =
          f.throat() ? (i * PETAL_TORUS_STEP % 1f * 2f - 1f) * PETAL_TORUS_SPREAD : i % PETAL_WRAP_EVERY == 0
          ? Math.signum(VelocityStreaks.signed(f.seed, i, 966)) * (PETAL_WRAP_MIN + (PETAL_WRAP_MAX
          - PETAL_WRAP_MIN) * VelocityStreaks.noise(f.seed, i, 972))
              : 0f;
      float z = light ? PETAL_Z - 0.03f : PETAL_Z;
      Vector3f dir = wrapDir(f, theta, wrap);
      // The petal() hub sits at root + dir * len * PETAL_WAIST, so this root places the hub
      // PETAL_TORUS_MINOR * rimR out from the rim along dir, whatever the petal length.
      Vector3f root = f.throat()
              ? new Vector3f(dir).mul(PETAL_TORUS_MINOR * rimR - len * PETAL_WAIST).add(rimPoint(f, theta, 1f, z))
              : rimPoint(f, theta, PETAL_ROOT, z);
      Vector3f side = new Vector3f(
          -Mth.sin(theta) * f.rx(), Mth.cos(theta) * f.ry(), 0f).normalize();
      float glow = (0.8f + 0.2f * Mth.sin(f.age * Mth.TWO_PI / period + phase)) * (1f + (LICK_ALPHA - 1f) * lick);
      int tint = VelocityPalette.mix(RIM_BLUE, PALE_BLUE, VelocityStreaks.noise(f.seed, i, 967));

      float base = light
          ? PETAL_LIGHT_ALPHA_MIN + (PETAL_LIGHT_ALPHA_MAX - PETAL_LIGHT_ALPHA_MIN) * VelocityStreaks.noise(
          f.seed, i, 973)
          : PETAL_PAINT_ALPHA_MIN + (PETAL_PAINT_ALPHA_MAX - PETAL_PAINT_ALPHA_MIN) * VelocityStreaks.noise(
          f.seed, i, 973);
      // The ground fade is measured at the hub's height, not at the root.
      float ground = light ? 1f : groundFadeAt(f, root.y + dir.y * len * PETAL_WAIST, PETAL_GROUND_FADE);
      // The alpha is capped at one byte because the lick and glow multipliers can lift it.
      int alpha = Math.min(255, light
          ? VfxDraw.ia(base * glow, f.in)
          : (int) (base * glow * f.paintLight() * ground));
      petal(pose, vc, root, dir, side, len, halfW, VfxColor.argb(alpha, light ? RIM_BLUE : tint), light);
    }
  }

  /** The painted floor pool, breathing and flickering with the lit face arcs. */
  private static void poolPaint(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    /* More lit face arcs = more light spilling down = a brighter pool. */
    float flicker =
        1f - POOL_FLICKER + POOL_FLICKER
        * litFaceArcs(f)
        / (float) FACE_ARCS;
    float breath = 1f + POOL_BREATH * Mth.sin(f.age * Mth.TWO_PI / 40f);
    float level = breath * flicker * f.paintLight() * f.open;
    int[] cols = new int[POOL_FRACS.length];
    for (int s = 0; s < cols.length; s++) {
      cols[s] = VfxColor.argb(paintAlpha(POOL_ALPHAS[s] * level), POOL_COLS[s]);
    }
    floorRings(pose, vc, f, POOL_RX * f.halfW * f.open, POOL_RZ * f.halfW * f.open, POOL_FRACS, cols, false);
  }

  /**
   * Iris halo: additive gradient rings, drawn as a camera billboard or on one or three planes
   * crossfaded by how squarely each faces the camera (see {@link HaloMode}).
   */
  private static void halo(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    if (haloMode == HaloMode.OFF) {
      return;
    }
    Vector3f toCam = cameraLocal(pose);
    // When the camera sits at the element's origin there is no viewing direction, so the halo is
    // skipped.
    if (toCam.lengthSquared() < 1e-4f) {
      return;
    }
    toCam.normalize();
    float breath = 1f + 0.03f * Mth.sin(f.age * Mth.TWO_PI / 40f);
    if (haloMode == HaloMode.BILLBOARD) {
      /* Billboard: rings on the camera basis. */
      Vector3f hint = Math.abs(toCam.y) > 0.9f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
      Vector3f right = new Vector3f(hint).cross(toCam).normalize();
      Vector3f up = new Vector3f(toCam).cross(right).normalize();
      haloRings(pose, vc, f, right, up, 1f, breath);
      return;
    }
    /* Planes rotated about Y by each tilt, weighted by how directly they face the camera. */
    float[] tilts = haloMode == HaloMode.FLAT ? new float[] {0f}
        : new float[] {0f, HALO_PLANE_TILT, -HALO_PLANE_TILT};
    float[] weights = new float[tilts.length];
    float sum = 0f;
    for (int i = 0; i < tilts.length; i++) {
      float cos = Mth.cos(tilts[i]);
      float sin = Mth.sin(tilts[i]);
      // This is |dot| of the camera direction with the plane normal (-sin, 0, cos) of a plane
      // tilted about Y.
      float facing = Math.abs(-sin * toCam.x + cos * toCam.z);
      float w = Mth.clamp((facing - HALO_FACE_LO) / (HALO_FACE_HI - HALO_FACE_LO), 0f, 1f);
      // Smoothstep over facing 0.20..0.65: a plane fades in only once it faces the camera by more
      // than HALO_FACE_LO.
      weights[i] = w * w * (3f - 2f * w);
      sum += weights[i];
    }
    if (sum <= 0f) {
      return;
    }
    /* Normalise so the combined weight never exceeds one. */
    float norm = 1f / Math.max(1f, sum);
    for (int p = 0; p < tilts.length; p++) {
      float weight = weights[p] * norm;
      if (weight <= 0.01f) {
        continue;
      }
      Vector3f across = new Vector3f(Mth.cos(tilts[p]), 0f, Mth.sin(tilts[p]));
      haloRings(pose, vc, f, across, Y_AXIS, weight, breath);
    }
  }

  /** Concentric gradient discs in the plane spanned by {@code axisA}/{@code axisB}. */
  private static void haloRings(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Frame f,
      Vector3f axisA,
      Vector3f axisB,
      float weight,
      float breath) {
    Fade ground = groundFade(f, HALO_GROUND_FADE);
    for (int i = 0; i < HALO_RADII.length; i++) {
      float outer = HALO_RADII[i];
      // The peak fraction is HALO_PEAK / outer, so every halo ring peaks exactly at the rim.
      // Example: outer 1.40 gives fractions {0.471, 0.714, 1}. HALO_IN and HALO_PEAK must stay
      // below the smallest radius so the fractions ascend.
      float[] fracs = {HALO_IN / outer, HALO_PEAK / outer, 1f};
      int alpha = VfxDraw.ia(HALO_LIGHT_ALPHAS[i] * f.open * weight, f.in);
      int[] cols = {
        VfxColor.argb(0, PALE_BLUE), VfxColor.argb(alpha, PALE_BLUE), VfxColor.argb(0, PALE_BLUE)
      };
      stations(
          pose,
          vc,
          new Vector3f(),
          axisA,
          axisB,
          outer * f.rx() * breath,
          outer * f.ry() * breath,
          fracs,
          cols,
          HALO_SEGS,
          true,
          ROUND,
          ground);
    }
  }

  /** Camera position in local space, by inverting the element's matrix. */
  private static Vector3f cameraLocal(PoseStack.Pose pose) {
    return new Matrix4f(pose.pose())
        .invert()
        .transformPosition(new Vector3f());
  }

  /** 0 face-on … 1 edge-on from the camera. */
  private static float edgeOn(PoseStack.Pose pose) {
    Vector3f toCam = cameraLocal(pose);
    if (toCam.lengthSquared() < 1e-4f) {
      return 0f;
    }
    float facing = Math.abs(toCam.normalize().z);
    // The argument rises from 0 at facing 0.55 to 1 at facing 0.08.
    return AnimEnvelopes.smooth((THROAT_EDGE_HI - facing) / (THROAT_EDGE_HI - THROAT_EDGE_LO));
  }

  /** Dims deeper rings more as the view turns edge-on. */
  private static float tipDim(float at, float edge) {
    // Example: the deepest ring (at 0.95), fully edge-on, is scaled to 1 - 0.85 · 0.95 ≈ 0.19.
    return 1f - edge * THROAT_TIP_DIM * at;
  }

  /** Depth of a throat ring on side {@code s} (±1), flattened as the view turns edge-on. */
  private static float throatZ(Frame f, float at, float edge, int s) {
    // Fully edge-on halves the depth. Example: the deepest ring goes from 0.95·0.95k ≈ 0.90k to ≈
    // 0.45k.
    return s * at * THROAT_DEPTH * Mth.lerp(edge, 1f, THROAT_EDGE_SQUASH) * f.k * f.open;
  }

  /** Paint alpha byte from a 0..1 opacity. */
  private static int paintAlpha(float opacity) {
    // Example: opacity 0.55 gives round(140.25) = 140.
    return Math.round(255f * Mth.clamp(opacity, 0f, 1f));
  }

  /** Scales a colour's alpha byte by {@code mul}. */
  private static int scaleAlpha(int col, float mul) {
    // >>> keeps the sign bit from spreading into the extracted alpha.
    int a = Math.round((col >>> 24 & 0xff) * Mth.clamp(mul, 0f, 1f));
    return a << 24 | (col & 0xFFFFFF);
  }

  /** Alpha fade from zero at the ground up to full over {@code span} (× scale) above it. */
  private static Fade groundFade(Frame f, float span) {
    float floor = GROUND_Y * f.k;
    // The 1e-4 floor prevents a division by zero when the scale is 0.
    float depth = Math.max(1e-4f, span * f.k);
    return p -> AnimEnvelopes.smooth(Mth.clamp((p.y - floor) / depth, 0f, 1f));
  }

  /** Scalar twin of {@link #groundFade}: fade at a given height. */
  private static float groundFadeAt(Frame f, float y, float span) {
    float floor = GROUND_Y * f.k;
    float depth = Math.max(1e-4f, span * f.k);
    return AnimEnvelopes.smooth(Mth.clamp((y - floor) / depth, 0f, 1f));
  }

  /** The bright core fan at plane {@code z}; the flare and surges lift the whole bloom. */
  private static void bloom(PoseStack.Pose pose, VertexConsumer vc, Frame f, float z) {
    // flash goes from 0 at flare 1 to 1 at CORE_FLARE, at which point every ramp's centre alpha
    // reaches 255.
    float flash = Mth.clamp((f.flare - 1f) / (CORE_FLARE - 1f), 0f, 1f);
    float surge = f.surge() ? BLOOM_SURGE : 1f;
    Vector3f c = new Vector3f(0f, 0f, z);
    for (int i = 0; i < BLOOM_RADII.length; i++) {
      // CORE_MIN_R keeps the smallest ramps visible while the ring is nearly shut or the scale is
      // small.
      float rx = Math.max(CORE_MIN_R * f.k, BLOOM_RADII[i] * f.rx()) * f.breath();
      float ry = Math.max(CORE_MIN_R * f.k, BLOOM_RADII[i] * f.ry()) * f.breath();
      int centre = VfxColor.argb(
          VfxDraw.ia(Mth.lerp(flash, Math.min(255f, BLOOM_ALPHAS[i] * surge), 255f), f.in), BLOOM_COLS[i]);
      int edge = VfxColor.argb(0, BLOOM_COLS[i]);
      Vector3f prev = null;
      for (int s = 0; s <= RING_SEGS; s++) {
        float theta = s * Mth.TWO_PI / RING_SEGS;
        Vector3f p = new Vector3f(Mth.cos(theta) * rx, Mth.sin(theta) * ry, z);
        if (prev != null) {
          VelocityStreaks.tri(pose, vc, c, centre, prev, edge, p, edge, true);
        }
        prev = p;
      }
    }
  }

  /**
   * Throat rings: gradient rings receding to ±z depths, additive when {@code light}, else painted
   * (rings with a paint alpha only). Deeper rings, and every other ring, dim as the view turns
   * edge-on; a brightness wave flows through them.
   */
  private static void throatRings(PoseStack.Pose pose, VertexConsumer vc, Frame f, boolean light) {
    float[] fracs = {THROAT_RING_IN, THROAT_RING_PEAK, 1f};
    float edge = edgeOn(pose);
    for (int d = 0; d < THROAT_RADII.length; d++) {
      float base = light ? THROAT_LIGHT_ALPHAS[d] : THROAT_PAINT_ALPHAS[d];
      // Rings with zero base alpha are skipped, so the paint pass draws only the two deepest
      // rings.
      if (base <= 0f) {
        continue;
      }
      float dim = tipDim(THROAT_DEPTHS[d], edge) * (d % 2 == 1 ? 1f - THROAT_ALT_DIM * edge : 1f);
      // The brightness wave moves ±30% across the rings, with phase offset d/4, and cycles every
      // 40 ticks.
      float flow = 1f + THROAT_FLOW_DEPTH
          * Mth.sin(Mth.TWO_PI * ((float) d / THROAT_RADII.length - f.age / THROAT_FLOW_TICKS));
      int alpha =
          light
          ? VfxDraw.ia(base * dim * flow * f.open, f.in)
          : paintAlpha(base * dim * flow * f.paintLight() * f.open);
      int col = VfxColor.argb(alpha, THROAT_COLS[d]);
      int clear = VfxColor.argb(0, THROAT_COLS[d]);
      int[] cols = {clear, col, clear};
      float rx = f.rx() * THROAT_RADII[d];
      float ry = f.ry() * THROAT_RADII[d];
      // Modulo keeps the layer index valid if there are ever more throat rings than stack layers.
      int layer = d % STACK_LAYERS;
      // This outline applies the full wobble at every fraction, unlike the tapered outline in
      // rings().
      Outline outline = (theta, frac) -> frac * f.wobble(theta, layer);
      /* One ring in front of the face and one behind it. */
      for (int s = -1; s <= 1; s += 2) {
        float z = throatZ(f, THROAT_DEPTHS[d], edge, s);
        stations(
            pose,
            vc,
            new Vector3f(0f, 0f, z),
            X_AXIS,
            Y_AXIS,
            rx,
            ry,
            fracs,
            cols,
            THROAT_SEGS,
            true,
            outline);
      }
    }
  }

  /** Throat eye: a small additive glow at ±z depth. */
  private static void throatEye(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    float edge = edgeOn(pose);
    int centre = VfxColor.argb(
        VfxDraw.ia(THROAT_EYE_ALPHA * tipDim(THROAT_EYE_AT, edge) * f.open, f.in), CORE_WHITE);
    int[] cols = {centre, VfxColor.argb(0, PALE_CYAN)};
    float rx = f.rx() * THROAT_EYE_R * f.breath();
    float ry = f.ry() * THROAT_EYE_R * f.breath();
    for (int s = -1; s <= 1; s += 2) {
      float z = throatZ(f, THROAT_EYE_AT, edge, s);
      stations(
          pose,
          vc,
          new Vector3f(0f, 0f, z),
          X_AXIS,
          Y_AXIS,
          rx,
          ry,
          new float[] {0f, 1f},
          cols,
          RING_SEGS,
          true,
          ROUND);
    }
  }

  /**
   * Tendrils: short curled streaks off the rim in the body colour, fading toward the tip. Each one
   * is re-rolled every {@link #WINDOW_TICKS} window, so they trickle in and out.
   */
  private static void tendrils(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    for (int i = 0; i < TENDRILS; i++) {
      // A tendril is drawn only when this window's roll is at most TENDRIL_LIT.
      if (VelocityStreaks.noise(f.seed, f.window, 600 + i) > TENDRIL_LIT) {
        continue;
      }
      float theta =
          VelocityStreaks.noise(f.seed, i, 601) * Mth.TWO_PI
          + VelocityStreaks.signed(f.seed, f.window, 602 + i) * 0.15f;
      float len =
          (TENDRIL_LEN_MIN + (TENDRIL_LEN_MAX - TENDRIL_LEN_MIN) * VelocityStreaks.noise(f.seed, f.window, 620 + i))
          * f.k
          * f.open;
      /* Wrap off the plane, wider in the throat variant. */
      float wrap = VelocityStreaks.signed(f.seed, i, 603)
          * (f.throat() ? TENDRIL_WRAP_TORUS : TENDRIL_WRAP);
      Vector3f root = rimPoint(f, theta, 1f, 0f);
      Vector3f dir = wrapDir(f, theta, wrap);
      Vector3f side = new Vector3f(-Mth.sin(theta), Mth.cos(theta), 0f)
          .mul(VelocityStreaks.signed(f.seed, f.window, 640 + i) * TENDRIL_CURL * len);
      Vector3f mid = new Vector3f(dir).mul(len * 0.5f).add(side).add(root);
      // The tip carries two side offsets against one at the midpoint, so the curl bends more
      // toward the tip.
      Vector3f tip = new Vector3f(dir).mul(len).add(side).add(side).add(root);
      int rootCol = VfxColor.argb(VfxDraw.ia(TENDRIL_ALPHA * f.open, f.in), f.body);
      int midCol = VfxColor.argb(VfxDraw.ia(TENDRIL_ALPHA * 0.5f * f.open, f.in), f.body);
      int tipCol = VfxColor.argb(0, f.body);
      VelocityStreaks.streak(pose, vc, root, mid, TENDRIL_W * f.k, TENDRIL_W * f.k * 0.6f, rootCol, midCol);
      VelocityStreaks.streak(pose, vc, mid, tip, TENDRIL_W * f.k * 0.6f, 0f, midCol, tipCol);
    }
  }

  /** True when an arc lane is lit in this window; a surge lights every lane at once. */
  private static boolean arcLit(Frame f, int salt) {
    return f.surge() || VelocityStreaks.noise(f.seed, f.window, salt) <= ARC_LIT;
  }

  /** Whether a face arc lane is lit this window. */
  private static boolean faceArcLit(Frame f, int a) {
    return arcLit(f, 700 + a);
  }

  /** How many face arcs are lit this window — drives the pool's flicker. */
  private static int litFaceArcs(Frame f) {
    int lit = 0;
    for (int a = 0; a < FACE_ARCS; a++) {
      // This uses the same salts as arcs(), so the pool flicker tracks exactly the face bolts
      // drawn this window.
      if (faceArcLit(f, a)) {
        lit++;
      }
    }
    return lit;
  }

  /** The arcs: face bolts, edge licks, rim sweeps with a bulging midpoint, ground bolts. */
  private static void arcs(PoseStack.Pose pose, VertexConsumer vc, Frame f, boolean paint) {
    float jitter = ARC_JITTER * f.k;
    /* Face-crossing power lines. */
    for (int a = 0; a < FACE_ARCS; a++) {
      if (faceArcLit(f, a)) {
        /* Endpoints just inside the rim so the bolt crosses the visible surface. */
        Vector3f from = rimPoint(
            f, VelocityStreaks.noise(f.seed, f.window, 710 + a) * Mth.TWO_PI, 0.92f, ARC_Z);
        // 0.92 places the endpoints just inside the rim.
        Vector3f to = rimPoint(f, VelocityStreaks.noise(f.seed, f.window, 720 + a) * Mth.TWO_PI, 0.92f, ARC_Z);
        heavyBolt(
            pose,
            vc,
            f,
            from,
            to,
            FACE_ARC_SEGS,
            jitter,
            f.seed * 7 + f.window * 131 + a,
            1f,
            true,
            paint);
      }
    }
    /* Edge licks: short stubs off the rim. */
    for (int a = 0; a < EDGE_ARCS; a++) {
      if (arcLit(f, 750 + a)) {
        float theta = VelocityStreaks.noise(f.seed, f.window, 760 + a) * Mth.TWO_PI;
        float len =
            (EDGE_ARC_LEN_MIN
            + (EDGE_ARC_LEN_MAX - EDGE_ARC_LEN_MIN) * VelocityStreaks.noise(f.seed, f.window, 770 + a))
            * f.k
            * f.open;
        float wrap = VelocityStreaks.signed(f.seed, f.window, 780 + a) * EDGE_ARC_WRAP;
        Vector3f from = rimPoint(f, theta, 0.98f, 0f);
        Vector3f to = wrapDir(f, theta, wrap).mul(len).add(from);
        heavyBolt(
            pose,
            vc,
            f,
            from,
            to,
            EDGE_ARC_SEGS,
            jitter * 0.7f,
            f.seed * 11 + f.window * 97 + a,
            1f,
            true,
            paint);
      }
    }
    /* Rim sweeps with a bulging midpoint. */
    for (int a = 0; a < RIM_ARCS; a++) {
      if (arcLit(f, 850 + a)) {
        float theta = VelocityStreaks.noise(f.seed, f.window, 860 + a) * Mth.TWO_PI;
        float span =
            RIM_ARC_SPAN_MIN
                + (RIM_ARC_SPAN_MAX - RIM_ARC_SPAN_MIN) * VelocityStreaks.noise(f.seed, f.window, 870 + a);
        float bulgeZ = VelocityStreaks.signed(f.seed, f.window, 880 + a) * RIM_ARC_BULGE * f.k;
        Vector3f from = rimPoint(f, theta, 1f, 0f);
        // The midpoint sits 7.5% out from the rim and ±0.15k off the face plane.
        Vector3f mid = rimPoint(f, theta + span * 0.5f, 1.075f, bulgeZ);
        Vector3f to = rimPoint(f, theta + span, 1f, 0f);
        int seed = f.seed * 17 + f.window * 89 + a;
        // Each half gets RIM_ARC_SEGS / 2 = 3 segments. Only the first half may fork, and seed + 1
        // gives the second half different jitter.
        heavyBolt(pose, vc, f, from, mid, RIM_ARC_SEGS / 2, jitter * 0.6f, seed, 1f, true, paint);
        heavyBolt(
            pose,
            vc,
            f,
            mid,
            to,
            RIM_ARC_SEGS / 2,
            jitter * 0.6f,
            seed + 1,
            1f,
            false,
            paint);
      }
    }
    /* Ground bolts: rarely, from the bottom of the rim down to the floor. */
    if (f.surge() || VelocityStreaks.noise(f.seed, f.window, 890) <= GROUND_ARC_LIT) {
      // -π/2 is the bottom of the ring (sin = -1); roots spread ±0.6 rad around it.
      float theta = -Mth.HALF_PI
          + VelocityStreaks.signed(f.seed, f.window, 891) * GROUND_ARC_ROOT_SPREAD;
      Vector3f from = rimPoint(f, theta, 1f, 0f);
      // The end lands on the floor-ring height, within ±0.5 halfW in x and ±0.4 halfW in z.
      Vector3f to = new Vector3f(
          VelocityStreaks.signed(f.seed, f.window, 892) * GROUND_ARC_REACH_X * f.halfW,
          POOL_Y * f.k,
          VelocityStreaks.signed(f.seed, f.window, 893) * GROUND_ARC_REACH_Z * f.halfW);
      heavyBolt(
          pose,
          vc,
          f,
          from,
          to,
          GROUND_ARC_SEGS,
          jitter * 0.7f,
          f.seed * 19 + f.window * 83,
          1f,
          true,
          paint);
    }
  }

  /**
   * A bolt along jittered joints: the painted core ribbon, or additive halos under the hot core
   * path; optionally forks.
   */
  private static void heavyBolt(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Frame f,
      Vector3f from,
      Vector3f to,
      int segs,
      float jitter,
      int seed,
      float scale,
      boolean forks,
      boolean paint) {
    Vector3f[] joints = VelocityStreaks.boltJoints(from, to, segs, jitter, seed);
    // If boltJoints returns null, nothing is drawn for this bolt or its forks.
    if (joints == null) {
      return;
    }
    int col = VfxColor.argb(VfxDraw.ia(ARC_ALPHA * f.open, f.in), f.hot);
    int halo = VfxColor.argb(VfxDraw.ia(ARC_HALO_ALPHA * f.open, f.in), f.body);
    int halo2 = VfxColor.argb(VfxDraw.ia(ARC_HALO2_ALPHA * f.open, f.in), f.body);
    int core = VfxColor.argb(paintAlpha(ARC_PAINT_ALPHA * f.paintLight() * f.open), CORE_WHITE);
    /* Ribbon side directions lie in the face plane where possible. */
    Vector3f[] flat = new Vector3f[joints.length];
    for (int i = 0; i < joints.length; i++) {
      // Neighbours are clamped to 0..segs, so this relies on boltJoints returning segs + 1 joints.
      // Interior joints use a central difference and the two ends use a one-sided difference.
      Vector3f dir = new Vector3f(joints[Math.min(i + 1, segs)]).sub(joints[Math.max(i - 1, 0)]);
      flat[i] = flatSide(dir);
    }
    if (paint) {
      // The paint pass draws only the white core ribbon. Halos and the hot path go to the additive
      // pass, with the wider halo first.
      haloRibbon(pose, vc, joints, flat, ARC_PAINT_W * f.k * scale, core, false);
    } else {
      /* Halos underlay, then the hot core path over the top. */
      haloRibbon(pose, vc, joints, flat, ARC_HALO2_W * f.k * scale, halo2, true);
      haloRibbon(pose, vc, joints, flat, ARC_HALO_W * f.k * scale, halo, true);
      VelocityStreaks.boltPath(
          pose, vc, joints, 1f, ARC_W * f.k * scale, col, 0f, 0);
    }
    // Forks need segs >= 3 so that the fork joint j, clamped to 1..segs-1, has a neighbour on each
    // side for the trunk direction. Forks recurse with forks = false, so branching is never more
    // than one level deep.
    if (!forks || segs < 3 || VelocityStreaks.noise(seed, 2, 1050) > FORK_ODDS) {
      return;
    }
    float trunkLen = new Vector3f(to).sub(from).length();
    int count = 1 + (VelocityStreaks.noise(seed, 0, 1050) < FORK_SECOND_ODDS ? 1 : 0);
    for (int n = 0; n < count; n++) {
      float at = FORK_AT_MIN + (FORK_AT_MAX - FORK_AT_MIN) * VelocityStreaks.noise(seed, n, 1051);
      // The + n moves a second fork one joint further along. Example: segs 8 and at 0.5 give j = 4
      // for the first fork and j = 5 for the second.
      int j = Mth.clamp(Math.round(at * segs) + n, 1, segs - 1);
      Vector3f trunk = new Vector3f(joints[j + 1]).sub(joints[j - 1]).normalize();
      /* Branch off at an angle from the trunk, with a little tilt out of that plane. */
      Vector3f p1 = VelocityStreaks.perpendicular(trunk);
      Vector3f p2 = new Vector3f(trunk).cross(p1).normalize();
      // The branch leaves 0.6–1.1 rad off the trunk on a random side, with a ±0.3 tilt out of that
      // plane.
      float angle = Math.signum(VelocityStreaks.signed(seed, n, 1052))
          * (FORK_ANGLE_MIN + (FORK_ANGLE_MAX - FORK_ANGLE_MIN) * VelocityStreaks.noise(seed, n, 1053));
      Vector3f dir = new Vector3f(trunk)
          .mul(Mth.cos(angle))
          .add(new Vector3f(p1).mul(Mth.sin(angle)))
          .add(new Vector3f(p2).mul(0.3f * VelocityStreaks.signed(seed, n, 1054)))
          .normalize();
      float len =
          trunkLen
          * (FORK_LEN_MIN + (FORK_LEN_MAX - FORK_LEN_MIN) * VelocityStreaks.noise(seed, n, 1055));
      // Forks get 2 or 3 segments.
      int forkSegs = FORK_SEGS_MIN + Math.round(
          (FORK_SEGS_MAX - FORK_SEGS_MIN) * VelocityStreaks.noise(seed, n, 1056));
      Vector3f tip = new Vector3f(dir).mul(len).add(joints[j]);
      heavyBolt(
          pose,
          vc,
          f,
          joints[j],
          tip,
          forkSegs,
          jitter * 0.6f,
          seed * 31 + n + 1,
          scale * FORK_W,
          false,
          paint);
    }
  }

  /** Soft ribbon of one colour along the joints, widened along the given side directions. */
  private static void haloRibbon(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Vector3f[] joints,
      Vector3f[] flat,
      float halfW,
      int col,
      boolean twoSided) {
    Vector3f[] side = new Vector3f[joints.length];
    int[] cols = new int[joints.length];
    for (int i = 0; i < joints.length; i++) {
      side[i] = new Vector3f(flat[i]).mul(halfW);
      cols[i] = col;
    }
    softRibbon(pose, vc, joints, side, cols, twoSided);
  }

  /** Side direction perpendicular to {@code dir} within the face plane, degenerate-safe. */
  private static Vector3f flatSide(Vector3f dir) {
    // Crossing with Z gives a side vector in the face plane. It is zero only when dir runs along
    // the depth axis.
    Vector3f side = new Vector3f(dir).cross(Z_AXIS);
    if (side.lengthSquared() < 1e-6f) {
      /* Heading along the depth axis: any deterministic perpendicular works. */
      return VelocityStreaks.perpendicular(new Vector3f(dir).normalize());
    }
    return side.normalize();
  }

  /** The pool's bright spot: an additive sub-ellipse inside the pool rings. */
  private static void poolHotSpot(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    int centre = VfxColor.argb(VfxDraw.ia(POOL_HOT_ALPHA * f.open * f.breath(), f.in), PALE_CYAN);
    int[] cols = {centre, VfxColor.argb(0, RIM_BLUE)};
    floorRings(
        pose,
        vc,
        f,
        POOL_HOT_RX * f.halfW * f.open,
        POOL_HOT_RZ * f.halfW * f.open,
        new float[] {0f, 1f},
        cols,
        true);
  }

  /** Close: fading streaks flying radially outward from the ring. */
  private static void snapStreaks(PoseStack.Pose pose, VertexConsumer vc, Frame f) {
    // t climbs from 0 to 1 as the ring shuts. Streaks start at 0.3 halfW and slide outward by
    // len·t, and fade as open².
    float t = 1f - f.open;
    float fade = (1f - t) * (1f - t);
    int head = VfxColor.argb(VfxDraw.ia(SNAP_ALPHA * fade, f.in), RIM_BLUE);
    int tail = VfxColor.argb(0, RIM_BLUE);
    for (int i = 0; i < SNAP_STREAKS; i++) {
      float theta = VelocityStreaks.noise(f.seed, i, 800) * Mth.TWO_PI;
      float len = (SNAP_LEN_MIN + (SNAP_LEN_MAX - SNAP_LEN_MIN) * VelocityStreaks.noise(f.seed, i, 801)) * f.k;
      Vector3f dir = new Vector3f(Mth.cos(theta) * f.halfW, Mth.sin(theta) * f.halfH, 0f)
          .normalize();
      // The direction is the normalised ellipse point, not the ellipse normal.
      Vector3f from = new Vector3f(dir).mul(f.halfW * 0.3f + len * t);
      Vector3f to = new Vector3f(dir).mul(f.halfW * 0.3f + len * (t + 0.5f));
      VelocityStreaks.streak(pose, vc, from, to, SNAP_W * f.k, 0f, head, tail);
    }
  }

  /** Swallow: a burst of lightning reaching from behind the ring into the iris. */
  private static void swallow(PoseStack.Pose pose, VertexConsumer vc, Frame f, float t) {
    if (t < 0f || t >= SWALLOW_LIFE) {
      return;
    }
    // Fades quadratically to zero at SWALLOW_LIFE.
    float fade = (1f - t / SWALLOW_LIFE) * (1f - t / SWALLOW_LIFE);
    // The easing argument reaches 1 at SWALLOW_REACH_TICKS.
    float reach = AnimEnvelopes.easeOutCubic(t / SWALLOW_REACH_TICKS);
    int rootCol = VfxColor.argb(VfxDraw.ia(FLASH_BODY_ALPHA * fade, f.in), f.body);
    int tipCol = VfxColor.argb(VfxDraw.ia(FLASH_ALPHA * fade, f.in), f.hot);
    for (int i = 0; i < SWALLOW_STREAKS; i++) {
      float back = (SWALLOW_FROM_MIN + (SWALLOW_FROM_MAX - SWALLOW_FROM_MIN) * VelocityStreaks.noise(
          f.seed, i, 900)) * f.k;
      /* Roots spread behind the ring; tips converge near the centre of the face. */
      Vector3f root = new Vector3f(
          VelocityStreaks.signed(f.seed, i, 901) * SWALLOW_SPREAD * f.halfW,
          VelocityStreaks.signed(f.seed, i, 902) * SWALLOW_SPREAD * f.halfH,
          -back);
      Vector3f target = new Vector3f(
          VelocityStreaks.signed(f.seed, i, 903) * 0.20f * f.halfW,
          VelocityStreaks.signed(f.seed, i, 904) * 0.20f * f.halfH,
          -0.03f);
      Vector3f tip = new Vector3f(root).lerp(target, reach);
      VelocityStreaks.lightning(
          pose,
          vc,
          root,
          tip,
          SWALLOW_W * f.k,
          SWALLOW_SEGS,
          SWALLOW_JITTER,
          f.seed * 13 + i,
          rootCol,
          tipCol);
    }
  }

  /** Emerge: hot streaks shooting outward from the iris. */
  private static void emerge(PoseStack.Pose pose, VertexConsumer vc, Frame f, float t) {
    if (t < 0f || t >= EMERGE_LIFE) {
      return;
    }
    float fade = (1f - t / EMERGE_LIFE) * (1f - t / EMERGE_LIFE);
    float reach = AnimEnvelopes.easeOutCubic(t / EMERGE_SNAP_TICKS);
    int tipCol = VfxColor.argb(VfxDraw.ia(FLASH_ALPHA * fade, f.in), f.hot);
    int midCol = VfxColor.argb(VfxDraw.ia(FLASH_BODY_ALPHA * fade, f.in), f.body);
    int rootCol = VfxColor.argb(0, f.body);
    for (int i = 0; i < EMERGE_STREAKS; i++) {
      /* Random sphere direction, biased along the local depth axis. */
      float z = VelocityStreaks.signed(f.seed, i, 950);
      float phi = VelocityStreaks.noise(f.seed, i, 951) * Mth.TWO_PI;
      float ring = Mth.sqrt(Math.max(0f, 1f - z * z));
      // z lies in [-1, 1], so the depth component -(z + 1.4) always falls between -0.4 and -2.4.
      // Every emerge streak therefore points toward -z, never +z.
      Vector3f dir = new Vector3f(ring * Mth.cos(phi), ring * Mth.sin(phi), -(z + EMERGE_BIAS))
          .normalize();
      float len = (EMERGE_LEN_MIN + (EMERGE_LEN_MAX - EMERGE_LEN_MIN) * VelocityStreaks.noise(
          f.seed, i, 952)) * f.k * (0.85f + 0.15f * reach);
      // The root starts 12% of the length out. The mid sits EMERGE_TIP (60%) of the way from root
      // to tip.
      float rootR = len * 0.12f * reach;
      float tipR = len * reach;
      float midR = rootR + (tipR - rootR) * EMERGE_TIP;
      Vector3f root = new Vector3f(dir).mul(rootR).add(0f, 0f, -0.03f);
      Vector3f mid = new Vector3f(dir).mul(midR).add(0f, 0f, -0.03f);
      Vector3f tip = new Vector3f(dir).mul(tipR).add(0f, 0f, -0.03f);
      /* Two streaks: a clear root widening to the mid, then on to the full-width hot tip. */
      VelocityStreaks.streak(pose, vc, root, mid, 0f, EMERGE_W * f.k * EMERGE_TIP, rootCol, midCol);
      VelocityStreaks.streak(pose, vc, mid, tip, EMERGE_W * f.k * EMERGE_TIP, EMERGE_W * f.k, midCol, tipCol);
    }
  }

  /** Rim point of the ring at {@code theta} and radial scale {@code r}, with the rim wobble and drift. */
  private static Vector3f rimPoint(Frame f, float theta, float r, float z) {
    // Everything placed on the rim follows stack layer RIM_LAYER's wobble and drift. That layer's
    // radius scale is 1.0, so the rim is that layer's edge.
    float w = f.wobble(theta);
    return new Vector3f(
        Mth.cos(theta) * f.rx() * r * w + f.drift(RIM_LAYER, 0),
        Mth.sin(theta) * f.ry() * r * w + f.drift(RIM_LAYER, 1), z);
  }

  /**
   * Local-space unit direction blending the rim-outward normal toward +Z by {@code wrap} radians —
   * 0 stays on the ring plane, ±π/2 points straight off the face.
   */
  private static Vector3f wrapDir(Frame f, float theta, float wrap) {
    // (cos·ry, sin·rx) is the ellipse's outward normal (cos/rx, sin/ry) scaled by rx·ry. The rim
    // tangent used elsewhere is (-sin·rx, cos·ry), and it is perpendicular to this normal.
    Vector3f out = new Vector3f(Mth.cos(theta) * f.ry(), Mth.sin(theta) * f.rx(), 0f).normalize();
    return out.mul(Mth.cos(wrap)).add(0f, 0f, Mth.sin(wrap)).normalize();
  }

  /**
   * Concentric elliptical colour rings in the face plane: {@code fracs} are 0..1 outward fractions
   * with matching ARGB {@code cols}; a 0 fraction collapses the first station to a fan around the
   * centre. Outer fractions follow the layer's wobble more strongly.
   */
  private static void rings(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Frame f,
      float cx,
      float cy,
      float rx,
      float ry,
      float z,
      float[] fracs,
      int[] cols,
      int segs,
      int layer) {
    stations(
        pose,
        vc,
        new Vector3f(cx, cy, z),
        X_AXIS,
        Y_AXIS,
        rx,
        ry,
        fracs,
        cols,
        segs,
        false,
        (theta, frac)
        -> frac * (1f + (f.wobble(theta, layer) - 1f) * frac));
  }

  /** Same rings on the floor plane (X/Z) at {@link #POOL_Y}. */
  private static void floorRings(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Frame f,
      float rx,
      float rz,
      float[] fracs,
      int[] cols,
      boolean twoSided) {
    stations(
        pose,
        vc,
        new Vector3f(0f, POOL_Y * f.k, 0f),
        X_AXIS,
        Z_AXIS,
        rx,
        rz,
        fracs,
        cols,
        POOL_SEGS,
        twoSided,
        ROUND);
  }

  private static final Outline ROUND = (theta, frac) -> frac;

  /** Concentric elliptical colour rings on a plane spanned by {@code axisA} (radius {@code ra}) / {@code axisB}. */
  private static void stations(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Vector3f centre,
      Vector3f axisA,
      Vector3f axisB,
      float ra,
      float rb,
      float[] fracs,
      int[] cols,
      int segs,
      boolean twoSided,
      Outline outline) {
    stations(pose, vc, centre, axisA, axisB, ra, rb, fracs, cols, segs, twoSided, outline, null);
  }

  /**
   * The core ring renderer. {@code fracs} are 0..1 outward fractions with matching ARGB
   * {@code cols}; a 0 fraction collapses the first station to a fan around the centre. The rim is
   * scaled by {@code outline}, and every vertex alpha is scaled by {@code fade} at that vertex
   * (null = uniform).
   */
  private static void stations(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Vector3f centre,
      Vector3f axisA,
      Vector3f axisB,
      float ra,
      float rb,
      float[] fracs,
      int[] cols,
      int segs,
      boolean twoSided,
      Outline outline,
      Fade fade) {
    // A leading 0 fraction leaves ring[0] null and draws a triangle fan from the centre to station
    // 1. Every other adjacent pair of stations is joined by quads. cols must be at least as long
    // as fracs.
    int first = fracs[0] == 0f ? 1 : 0;
    int centreCol = fade == null ? cols[0] : scaleAlpha(cols[0], fade.at(centre));
    Vector3f[] prev = null;
    int[] prevCols = null;
    // This runs segs + 1 times, so theta reaches 2π and the last slice closes onto the first.
    for (int i = 0; i <= segs; i++) {
      float theta = i * Mth.TWO_PI / segs;
      Vector3f[] ring = new Vector3f[fracs.length];
      int[] ringCols = new int[fracs.length];
      for (int s = first; s < fracs.length; s++) {
        float r = outline.at(theta, fracs[s]);
        ring[s] = new Vector3f(axisA)
            .mul(Mth.cos(theta) * ra * r)
            .add(new Vector3f(axisB).mul(Mth.sin(theta) * rb * r))
            .add(centre);
        ringCols[s] = fade == null ? cols[s] : scaleAlpha(cols[s], fade.at(ring[s]));
      }
      if (prev != null) {
        if (first == 1) {
          VelocityStreaks.tri(
              pose, vc, centre, centreCol, prev[1], prevCols[1], ring[1], ringCols[1], twoSided);
        }
        for (int s = first + 1; s < fracs.length; s++) {
          VelocityStreaks.quad(
              pose,
              vc,
              prev[s - 1],
              prevCols[s - 1],
              prev[s],
              prevCols[s],
              ring[s],
              ringCols[s],
              ring[s - 1],
              ringCols[s - 1],
              twoSided);
        }
      }
      prev = ring;
      prevCols = ringCols;
    }
  }

  /**
   * Soft ribbon: a strip at full {@code cols} alpha along the centreline, fading to the same hue
   * fully transparent at both borders; each segment is two quads.
   */
  private static void softRibbon(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Vector3f[] centre,
      Vector3f[] side,
      int[] cols,
      boolean twoSided) {
    for (int i = 1; i < centre.length; i++) {
      Vector3f l0 = new Vector3f(centre[i - 1]).sub(side[i - 1]);
      Vector3f r0 = new Vector3f(centre[i - 1]).add(side[i - 1]);
      Vector3f l1 = new Vector3f(centre[i]).sub(side[i]);
      Vector3f r1 = new Vector3f(centre[i]).add(side[i]);
      int c0 = cols[i - 1];
      int c1 = cols[i];
      // Border vertices keep the hue with alpha cleared, so each half-quad fades from the
      // centreline to clear.
      int e0 = c0 & 0x00FFFFFF;
      int e1 = c1 & 0x00FFFFFF;
      VelocityStreaks.quad(pose, vc, l0, e0, l1, e1, centre[i], c1, centre[i - 1], c0, twoSided);
      VelocityStreaks.quad(pose, vc, centre[i - 1], c0, centre[i], c1, r1, e1, r0, e0, twoSided);
    }
  }

  /**
   * A teardrop petal: a fan from a hub at {@link #PETAL_WAIST} along {@code dir}, with the outline
   * shaped by {@link #PETAL_SHAPE}; the colour fades from {@code col} at the hub to clear at the
   * outline.
   */
  private static void petal(
      PoseStack.Pose pose,
      VertexConsumer vc,
      Vector3f root,
      Vector3f dir,
      Vector3f side,
      float len,
      float halfW,
      int col,
      boolean twoSided) {
    Vector3f c = new Vector3f(dir).mul(len * PETAL_WAIST).add(root);
    int clear = col & 0x00FFFFFF;
    Vector3f prev = null;
    for (int k = 0; k <= PETAL_VERTS; k++) {
      float u = k * Mth.TWO_PI / PETAL_VERTS;
      // along = ((1 - cos u) / 2)^0.8 · len runs 0 → len → 0 as u goes 0 → π → 2π, while across
      // follows sin u. The widest point (u = π/2) sits at 0.5^0.8 ≈ 0.574 len, just past the hub
      // at 0.55.
      float along = (float) Math.pow(0.5f - 0.5f * Mth.cos(u), PETAL_SHAPE) * len;
      float across = Mth.sin(u) * halfW;
      Vector3f p = new Vector3f(dir)
          .mul(along)
          .add(new Vector3f(side).mul(across))
          .add(root);
      if (prev != null) {
        // Each triangle fans from the hub at col to two outline points at the same hue with zero
        // alpha. The petal fades outward in every direction.
        VelocityStreaks.tri(pose, vc, c, col, prev, clear, p, clear, twoSided);
      }
      prev = p;
    }
  }
}
