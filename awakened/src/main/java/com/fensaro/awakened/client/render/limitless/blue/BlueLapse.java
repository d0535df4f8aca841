/*
 * Draws a blue orb effect for a BlueCue each frame and spawns ground particles each tick, driven
 * only by the cue's age, release tick, orb position and seed. draw derives formation, fade and
 * growth envelopes from age and stores the cue's squeeze in a field the helpers read. It then
 * fills a PAINT mesh (haze, dark strokes and lines, voids, rubble behind the orb, the sphere,
 * rubble in front) and a LIGHT mesh (bloom, shells, light voids, rim, heart, arcs, glowing strokes
 * and lines). Every random choice comes from the seed through SpaceBend, so each frame rebuilds
 * the same scene with no stored per-element state. tick works apart from draw and reads only the
 * level and the cue.
 */
package com.fensaro.awakened.client.render.limitless.blue;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.SteeredParticle;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.LimitlessShapes;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Lab;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the blue cue: haze, converging strokes and lines, banded shells and voids, arcs, rubble
 * falling into and orbiting the orb, and ground torn up toward it, plus the grit particles spawned
 * each tick. Everything contracts with {@link BlueEnding#squeeze} as the cue ends.
 */
public final class BlueLapse implements LimitlessLook<BlueCue> {
  /**
   * Prefix shared by every tunable below, so all of them are registered under names starting with
   * limitless.blue.
   */
  private static final String K = "limitless.blue.";
  /** Orb radius. */
  private static final Lab.Value CORE = Lab.CLIENT.def(K + "core", 0.5, 0.1, 1.5, 0.01);
  /** Extra size gained after forming, reached over ticks 8 to 32. */
  private static final Lab.Value GROW = Lab.CLIENT.def(K + "grow", 0.25, 0.0, 1.0, 0.01);
  /** World bloom intensity. */
  private static final Lab.Value BLOOM = Lab.CLIENT.def(K + "bloom", 1.0, 0.0, 3.0, 0.05);
  /** Soft haze discs painted around the orb. */
  private static final Lab.Value HAZE = Lab.CLIENT.def(K + "haze", 2.6, 0.0, 6.0, 0.05);
  /**
   * Divided by 255 and scaled by presence in draw, then by 0.30, 0.40 and 0.55 for the outer,
   * middle and inner haze discs.
   */
  private static final Lab.Value HAZE_ALPHA = Lab.CLIENT.def(K + "haze_alpha", 150.0, 0.0, 255.0, 1.0);

  /** Alpha of the additive rim around the sphere. */
  private static final Lab.Value RIM_ALPHA = Lab.CLIENT.def(K + "rim_alpha", 235.0, 0.0, 255.0, 1.0);

  private static final Lab.Value HEART_ALPHA = Lab.CLIENT.def(K + "heart_alpha", 245.0, 0.0, 255.0, 1.0);
  /** Banded light shells shrinking from their reach in toward the core. */
  private static final Lab.Value SHELLS = Lab.CLIENT.def(K + "shells", 3.0, 0.0, 6.0, 1.0);

  /**
   * Radius each shell starts from before closing in; in() shrinks it by up to 60% as squeeze
   * rises.
   */
  private static final Lab.Value SHELL_R = Lab.CLIENT.def(K + "shell_reach", 3.2, 0.5, 8.0, 0.05);
  private static final Lab.Value SHELL_ALPHA = Lab.CLIENT.def(K + "shell_alpha", 90.0, 0.0, 255.0, 1.0);

  /** Ticks per shell cycle; bigger = slower. */
  private static final Lab.Value SHELL_PERIOD = Lab.CLIENT.def(K + "shell_period", 12.0, 4.0, 40.0, 1.0);

  /**
   * Ribbons falling along curving paths into the orb. Drawn twice: once painted as a dark body and
   * once as thinner additive light.
   */
  private static final Lab.Value STROKES = Lab.CLIENT.def(K + "strokes", 22.0, 0.0, 60.0, 1.0);

  /**
   * Passed through in() with 0.5, and each stroke path draws its radii from half to all of the
   * result.
   */
  private static final Lab.Value STROKE_R = Lab.CLIENT.def(K + "stroke_reach", 4.2, 0.5, 10.0, 0.05);
  /**
   * Used at full width in the painted pass and at 0.45 of it in the light pass, so the glow sits
   * inside the dark body.
   */
  private static final Lab.Value STROKE_W = Lab.CLIENT.def(K + "stroke_width", 0.15, 0.02, 0.6, 0.005);
  /**
   * Path distance the tail trails the head by, scaled per stroke by 0.7 plus 0.5 of a hash and
   * clamped at the path start.
   */
  private static final Lab.Value STROKE_LEN = Lab.CLIENT.def(K + "stroke_length", 0.55, 0.1, 1.0, 0.01);
  /**
   * Painted-pass alpha, divided by 255 and multiplied by presence and each stroke's envelope.
   */
  private static final Lab.Value STROKE_BODY = Lab.CLIENT.def(K + "stroke_body", 190.0, 0.0, 255.0, 1.0);
  /**
   * Light-pass alpha, handled the same way as the body alpha.
   */
  private static final Lab.Value STROKE_GLOW = Lab.CLIENT.def(K + "stroke_glow", 225.0, 0.0, 255.0, 1.0);
  /** Fine converging lines: many, thin and short. */
  private static final Lab.Value LINES = Lab.CLIENT.def(K + "lines", 60.0, 0.0, 200.0, 1.0);

  /**
   * Passed through in() with 0.6; line paths take their radii from 0.4 to 1 of the result.
   */
  private static final Lab.Value LINE_R = Lab.CLIENT.def(K + "line_reach", 6.5, 1.0, 14.0, 0.1);
  /**
   * Scaled by 1.5 in the painted pass and 0.7 in the light pass.
   */
  private static final Lab.Value LINE_W = Lab.CLIENT.def(K + "line_width", 0.045, 0.005, 0.2, 0.005);
  /**
   * Only the light pass reads this; the painted lines use a fixed 150.
   */
  private static final Lab.Value LINE_ALPHA = Lab.CLIENT.def(K + "line_alpha", 200.0, 0.0, 255.0, 1.0);
  /** Curl amount: 0 = dead straight converging lines, higher = more swirl. */
  private static final Lab.Value TURNS = Lab.CLIENT.def(K + "turns", 0.7, 0.0, 3.0, 0.05);
  /** Bright arcs circling the sphere. */
  private static final Lab.Value ARCS = Lab.CLIENT.def(K + "arcs", 5.0, 0.0, 10.0, 1.0);

  /** Rubble chunks falling into the orb along curving paths. */
  private static final Lab.Value DEBRIS = Lab.CLIENT.def(K + "debris", 34.0, 0.0, 100.0, 1.0);

  /**
   * Also sizes the ground chunks in torn, not just the falling rubble.
   */
  private static final Lab.Value DEBRIS_SIZE = Lab.CLIENT.def(K + "debris_size", 0.3, 0.02, 1.0, 0.01);

  /** Chunks orbiting close to the orb, appearing between ticks 8 and 14. */
  private static final Lab.Value MASS = Lab.CLIENT.def(K + "mass", 22.0, 0.0, 60.0, 1.0);

  /**
   * Large banded voids shrinking toward the orb, painted dark and drawn again as light. Faded near
   * the camera so they never wall it off.
   */
  private static final Lab.Value CAVE = Lab.CLIENT.def(K + "cave", 2.0, 0.0, 4.0, 1.0);

  /**
   * Outer radius of each void, shrunk by up to 70% through in().
   */
  private static final Lab.Value CAVE_R = Lab.CLIENT.def(K + "cave_reach", 7.5, 2.0, 14.0, 0.1);
  /**
   * Before the per-pass factors in cave: 0.6 in the painted pass and up to 1.6 as squeeze reaches
   * 1.
   */
  private static final Lab.Value CAVE_ALPHA = Lab.CLIENT.def(K + "cave_alpha", 60.0, 0.0, 255.0, 1.0);
  /** Ticks per void cycle; bigger = slower. */
  private static final Lab.Value CAVE_PERIOD = Lab.CLIENT.def(K + "cave_period", 18.0, 6.0, 60.0, 1.0);
  /** Block particles pulled from the ground toward the orb each tick. */
  private static final Lab.Value GRIT = Lab.CLIENT.def(K + "grit", 6.0, 0.0, 30.0, 1.0);

  /**
   * Shared by tick, as the outer ring for spawning grit, and by torn, as the outer radius of the
   * spiral.
   */
  private static final Lab.Value GRIT_R = Lab.CLIENT.def(K + "grit_reach", 7.0, 1.0, 14.0, 0.1);

  /** Chunks tinted like the ground below, spiralling up into the orb. */
  private static final Lab.Value TORN = Lab.CLIENT.def(K + "torn", 16.0, 0.0, 60.0, 1.0);

  /**
   * floor checks the orb's own block and the seven below it; finding nothing there disables both
   * torn chunks and grit.
   */
  private static final int FLOOR_SCAN = 7;
  /**
   * Points per ribbon; t = j / (SAMPLES - 1) runs from 0 at the tail to exactly 1 at the head.
   */
  private static final int SAMPLES = 14;
  private static final float TWO_PI = (float) (Math.PI * 2);
  /** Rubble tints cycled across the chunks. */
  private static final int[] RUBBLE = {
    LimitlessMesh.argb(255, 118, 116, 122), LimitlessMesh.argb(255, 98, 74, 52), LimitlessMesh.argb(255, 136, 130, 120),
    LimitlessMesh.argb(255, 120, 86, 52), LimitlessMesh.argb(255, 64, 104, 48), LimitlessMesh.argb(255, 84, 84, 92)
  };
  /**
   * The blue that rubble() blends toward by its glow factor.
   */
  private static final int ORB_LIT = LimitlessMesh.argb(255, 70, 160, 255);

  /**
   * Scratch buffers refilled for each ribbon in arcs, strokes and lines, which pass them straight
   * to ribbon, so a ribbon has to be submitted before the next one overwrites them.
   */
  private final Vector3f[] pts = new Vector3f[SAMPLES];
  private final Vector3f[] mid = new Vector3f[SAMPLES];
  private final float[] widths = new float[SAMPLES];
  private final float[] base = new float[SAMPLES];
  private final int[] colors = new int[SAMPLES];

  /** 0 while the cue runs; rises as it ends so everything gathers to the orb. Set once per frame
   * in {@link #draw} and read by the helpers. */
  private float squeeze;

  /**
   * Allocates the point vectors once, so the helpers only call set() on them and never allocate
   * per sample.
   */
  public BlueLapse() {
    for (int i = 0; i < SAMPLES; i++) {
      pts[i] = new Vector3f();
      mid[i] = new Vector3f();
    }
  }

  /**
   * Runs per frame with a fractional age; each visual layer's envelope is built from the three
   * factors computed first.
   */
  @Override
  public void draw(LimitlessFrame f, BlueCue s, float age) {
    // form is Ease.smooth of age / 8, so the formation input reaches 1 at tick 8, where the growth
    // ramp below starts.
    float form = Ease.smooth(age / 8f);
    float release = s.release();
    // gone stays 1 until release and then drops linearly over BlueEnding.fadeTicks ticks; with 10
    // fade ticks, age release + 5 gives 0.5, and once it reaches 0 nothing is drawn.
    float gone = age <= release ? 1f : 1f - (age - release) / BlueEnding.fadeTicks(s);
    if (gone <= 0f) return;
    float presence = form * Ease.smooth(gone);
    // Growth after forming, from tick 8 to 32.
    float hold = Ease.ramp(age, 8f, 32f);
    // With form 1, gone 1, hold 1 and GROW 0.25, size is 1.25 with a 4% wobble, so core becomes
    // 0.5 × 1.25 = 0.625.
    float size = (float) Math.pow(form, 0.6) * (float) Math.pow(Math.max(0f, gone), 0.7)
        * (1f + GROW.getF() * hold)
        * (1f + 0.04f * (float) Math.sin(age * 0.6f));
    // Orb position relative to the camera; inFront and the void fade depend on the camera being at
    // the origin of this space.
    Vector3f c = f.rel(s.orb());
    long seed = s.seed();
    // Must be set before any helper runs, since in(), cave, debris and torn all read the field.
    squeeze = BlueEnding.squeeze(s, age);
    float core = CORE.getF() * size;
    // Maps block light 0 to 15 onto 0.22 to 1.0, so rubble at light 0 still keeps 22% of its tint
    // instead of going black.
    float lit = 0.22f + 0.78f * f.level.getMaxLocalRawBrightness(BlockPos.containing(s.orb())) / 15f;

    // PAINT: haze, dark strokes and lines, voids, rubble and the sphere body.
    LimitlessMesh paint = f.begin(FxLayer.PAINT);
    float hazeR = HAZE.getF() * size;
    float hazeA = HAZE_ALPHA.getF() / 255f * presence;
    // Three nested haze discs at radii 1, 0.6 and 0.32 of hazeR, each more opaque than the one
    // outside it; their second colours have zero alpha.
    paint.disc(
        c,
        hazeR,
        32,
        LimitlessMesh.fade(LimitlessMesh.argb(255, 14, 60, 200), hazeA * 0.30f),
        LimitlessMesh.argb(0, 10, 40, 170));
    paint.disc(
        c,
        hazeR * 0.6f,
        28,
        LimitlessMesh.fade(LimitlessMesh.argb(255, 16, 78, 220), hazeA * 0.40f),
        LimitlessMesh.argb(0, 14, 60, 200));
    paint.disc(
        c,
        hazeR * 0.32f,
        24,
        LimitlessMesh.fade(LimitlessMesh.argb(255, 20, 95, 235), hazeA * 0.55f),
        LimitlessMesh.argb(0, 20, 80, 220));

    // The painted passes take body = true and draw the wider, darker versions of the strokes and
    // lines.
    strokes(paint, c, age, seed, presence, core, true);
    lines(paint, c, age, seed, presence, core, true);

    // Material behind the orb goes in before the sphere, material in front after it.
    Floor floor = floor(f.level, s.orb());
    // The painted void is scaled by the same LimitlessComfort factor as the light shells and
    // voids.
    cave(paint, true, c, core, age, seed, presence * LimitlessComfort.distortion(f.mc));
    // This first round draws only chunks behind the orb, so the sphere drawn next covers them.
    debris(paint, c, age, seed, presence, size, lit, false);
    torn(paint, c, s.orb(), floor, age, seed, presence, lit, false);
    mass(paint, c, core, age, seed, presence, lit, false);

    // The sphere: bright at the silhouette, deeper blue where it faces the camera.
    int deep = LimitlessMesh.argb(
        Math.round(250f * presence), 16, 70 + Math.round(20f * (1f - hold)), 225);
    int face = LimitlessMesh.argb(Math.round(250f * presence), 70, 185, 255);
    // facing^0.9 blends from the bright face colour where facing is 0 to the deep colour where it
    // is 1; negative facing is clamped to 0.
    paint.sphere(
        c,
        core,
        12,
        20,
        (n, facing) ->
            LimitlessMesh.mix(face, deep, (float) Math.pow(Math.max(0f, facing), 0.9)));
    // The second round, with front = true, comes after the sphere so these chunks overdraw it.
    debris(paint, c, age, seed, presence, size, lit, true);
    torn(paint, c, s.orb(), floor, age, seed, presence, lit, true);
    mass(paint, c, core, age, seed, presence, lit, true);
    // The painted mesh is closed before the light mesh is opened.
    f.end(FxLayer.PAINT);

    // LIGHT: additive bloom, shells, light voids, rim, heart, arcs, and the glowing strokes and lines.
    LimitlessMesh light = f.begin(FxLayer.LIGHT);

    float bloom = BLOOM.getF() * presence;
    // Three additive discs of alpha 48, 90 and 145 times bloom at 6.5, 3.6 and 2 core radii, the
    // inner ones stacking on the outer ones.
    light.disc(c, core * 6.5f, 36, LimitlessMesh.argb(Math.round(48f * bloom), 10, 70, 255), 0);
    light.disc(c, core * 3.6f, 32, LimitlessMesh.argb(Math.round(90f * bloom), 20, 120, 255), 0);
    light.disc(c, core * 2.0f, 28, LimitlessMesh.argb(Math.round(145f * bloom), 40, 150, 255), 0);
    // Shells appear only in the light pass.
    shells(light, c, core, age, seed, presence * LimitlessComfort.distortion(f.mc));
    cave(light, false, c, core, age, seed, presence * LimitlessComfort.distortion(f.mc));

    // Rim: brightest where the surface turns away from the camera.
    float rimA = RIM_ALPHA.getF() * presence;
    // Drawn at 1.06 core so it sits outside the body; with facing 0.5 the edge term is 0.5, its
    // cube 0.125, giving alpha about 29 when rimA is 235.
    light.sphere(c, core * 1.06f, 12, 22, (n, facing) -> {
      float edge = 1f - Math.max(0f, facing);
      return LimitlessMesh.argb(Math.round(rimA * edge * edge * edge), 150, 228, 255);
    });

    // The heart: a bright point at the center.
    float heartA = HEART_ALPHA.getF() * presence;
    // Two stacked discs at 1 and 0.42 core, both fading to zero alpha at their edges, make the hot
    // centre.
    light.disc(c, core * 1.0f, 24, LimitlessMesh.argb(Math.round(heartA), 200, 240, 255), LimitlessMesh.argb(0, 60, 170, 255));
    light.disc(c, core * 0.42f, 16, LimitlessMesh.argb(Math.round(heartA), 240, 250, 255), LimitlessMesh.argb(0, 160, 225, 255));
    // The glowing strokes and lines come last, over the bloom and shells.
    arcs(light, c, core, age, seed, presence);
    strokes(light, c, age, seed, presence, core, false);
    lines(light, c, age, seed, presence, core, false);

    f.end(FxLayer.LIGHT);
  }

  /** Banded light shells that shrink from their reach down to just outside the core, cycling with
   * a random frame each round. */
  private void shells(LimitlessMesh m, Vector3f c, float core, float age, long seed, float presence) {
    // Shells are spaced evenly through one period: with 3 shells and a 12-tick period, their
    // phases are 4 ticks apart.
    int n = SHELLS.getI();
    float period = SHELL_PERIOD.getF();
    float reach = in(SHELL_R.getF(), 0.6f);
    float alpha = SHELL_ALPHA.getF() * presence;
    for (int k = 0; k < n; k++) {
      // Phase within the current cycle, in the range 0 to 1.
      float ph = Ease.frac((age + k * period / n) / period);
      // Starts at the reach and closes in on the core.
      float r = core * 1.3f + (reach - core * 1.3f) * (float) Math.pow(1f - ph, 1.6);
      // sin(π·ph^0.7) is 0 at both ends of the cycle and peaks near phase 0.37, so each shell
      // appears, brightens and vanishes as it closes.
      float a = alpha * (float) Math.sin(Math.PI * Math.pow(ph, 0.7));
      // Shells fainter than one alpha step are skipped entirely.
      if (a < 1f) continue;
      // The seed includes the whole cycle count, so a shell gets a new orientation each time it
      // restarts, exactly when its alpha is zero.
      SpaceBend frame = SpaceBend.random(seed * 59 + k * 7 + (long) Math.floor((age + k * period / n) / period), 1f, 1f, 0f, 0f, 0f, 1f);
      Vector3f ax = frame.axis();
      Vector3f u = frame.start();
      // v = ax × u completes the frame that band() reads longitude from.
      Vector3f v = new Vector3f(ax).cross(u);
      float twist = 5f + 4f * ph;
      // Shells alternate spin direction by index.
      float spin = age * 0.35f * (k % 2 == 0 ? 1f : -1f);
      m.sphere(c, r, 12, 26, (nn, facing) -> {
        // Shells are brightest where they face the camera, dropping to 35% at the silhouette.
        float body = 0.35f + 0.65f * (float) Math.sqrt(Math.max(0f, facing));
        return LimitlessMesh.argb(Math.round(a * band(nn, ax, u, v, twist, spin) * body), 60, 175, 255);
      });
    }
  }

  /** Shrinks a reach toward the orb by the given fraction at full squeeze. */
  private float in(float reach, float by) {
    // At squeeze 1, a reach of 3.2 with by = 0.6 becomes 3.2 × 0.4 = 1.28.
    return reach * (1f - by * squeeze);
  }

  /** Twisted band mask over a sphere: three bands around the axis, cubed so the bands stay narrow. */
  static float band(Vector3f nn, Vector3f ax, Vector3f u, Vector3f v, float twist, float spin) {
    // lat is the component along the axis and lon the angle around it in the u–v plane.
    float lat = nn.dot(ax);
    float lon = (float) Math.atan2(nn.dot(v), nn.dot(u));
    // Three bands wrap around the axis, sheared by twist along lat and turned by spin; the result
    // is mapped to 0 to 1 and cubed, so 0.5 becomes 0.125 and only the crests stay bright.
    float band = 0.5f + 0.5f * (float) Math.sin(3f * lon + twist * lat + spin);
    return band * band * band;
  }

  /** Large banded voids shrinking toward the orb. The painted pass is dark navy, the light pass a
   * brighter blue of the same shape. */
  private void cave(LimitlessMesh m, boolean body, Vector3f c, float core, float age, long seed, float presence) {
    // Same cycling scheme as shells, with a longer period, a wider reach and a floor of 2 core.
    int n = CAVE.getI();
    float period = CAVE_PERIOD.getF();
    float reach = in(CAVE_R.getF(), 0.7f);
    float alpha = CAVE_ALPHA.getF() * presence
        * Ease.ramp(age, 2f, 8f) // fades in over ticks 2 to 8
        * (body ? 0.6f : 1f) // dimmer in the painted pass
        * (1f + 0.6f * squeeze); // stronger as the cue ends
    // Distance from the camera to the orb centre.
    float cam = c.length();
    for (int k = 0; k < n; k++) {
      float cycle = (age + k * period / n) / period;
      float ph = Ease.frac(cycle);
      // Radius goes from reach down to 2 core, with (1 - ph)^1.4 shrinking it fastest early in the
      // cycle.
      float r = core * 2.0f + (reach - core * 2.0f) * (float) Math.pow(1f - ph, 1.4);
      // Fade near the eye so the void never walls the camera.
      float a = alpha * (float) Math.sin(Math.PI * Math.pow(ph, 0.6))
          * Ease.clamp01((cam + 1f - r) / 2f);
      if (a < 1f) continue;
      // As with the shells, the cycle count in the seed changes orientation only at a restart,
      // when the alpha is zero.
      SpaceBend frame = SpaceBend.random(
          seed * 71 + k * 13 + (long) Math.floor(cycle), 1f, 1f, 0f, 0f, 0f, 1f);
      Vector3f ax = frame.axis();
      Vector3f u = frame.start();
      Vector3f v = new Vector3f(ax).cross(u);
      float twist = 3f + 6f * ph;
      float spin = age * 0.2f * (k % 2 == 0 ? -1f : 1f);
      m.sphere(c, r, 14, 32, (nn, facing) -> {
        float face = 0.3f + 0.7f * (float) Math.sqrt(Math.max(0f, facing));
        int here = Math.round(a * band(nn, ax, u, v, twist, spin) * face);
        // Both passes share one shape; only the colour changes, navy when painted and light blue
        // when additive.
        return body ? LimitlessMesh.argb(here, 10, 44, 160) : LimitlessMesh.argb(here, 70, 180, 255);
      });
    }
  }

  /** Bright arcs circling the sphere, each in its own plane, alternating direction. */
  private void arcs(LimitlessMesh m, Vector3f c, float core, float age, long seed, float presence) {
    // Each arc keeps a fixed plane from seed * 31 + k; later arcs sit 0.12 core further out and
    // move faster.
    int n = ARCS.getI();
    for (int k = 0; k < n; k++) {
      SpaceBend plane = SpaceBend.random(seed * 31 + k, 1f, 1f, 1f, 1f, 0f, 1f);
      Vector3f ax = plane.axis();
      Vector3f u = plane.start();
      Vector3f v = new Vector3f(ax).cross(u);
      float r = core * (1.25f + 0.12f * k);
      float dir = (k % 2 == 0) ? 1f : -1f;
      // Head angle in radians, advancing 0.75 + 0.15k per tick and reversing direction on odd
      // arcs.
      float head = age * (0.75f + 0.15f * k) * dir;
      float sweep = 3.0f;
      for (int i = 0; i < SAMPLES; i++) {
        float t = i / (float) (SAMPLES - 1);
        // The tail at t = 0 sits three radians behind the head, along the arc's direction of
        // travel.
        float a = head - (1f - t) * sweep * dir;
        // The tail radius is 1.25 times the head radius, so each arc spirals inward toward its
        // head.
        float rr = r * (1f + 0.25f * (1f - t));
        pts[i].set(u).mul((float) Math.cos(a) * rr).add(new Vector3f(v).mul((float) Math.sin(a) * rr)).add(c);
        // Widths taper from 0.015 at the tail to 0.065 at the head.
        widths[i] = 0.015f + 0.050f * t;
        // Alpha grows as t², so the tail fades to nothing and only the head is bright.
        colors[i] = LimitlessMesh.argb(Math.round(235f * presence * t * t), 170, 235, 255);
      }
      m.ribbon(pts, widths, colors, SAMPLES);
    }
  }

  /** Converging strokes: ribbons whose heads fall along curving paths into the orb, tapered at both
   * ends and brightest at the head. */
  private void strokes(
      LimitlessMesh m, Vector3f c, float age, long seed, float presence, float core, boolean body) {
    int n = STROKES.getI();
    float reach = in(STROKE_R.getF(), 0.5f);
    float w = STROKE_W.getF() * (body ? 1f : 0.45f);
    float len = STROKE_LEN.getF();
    float turns = TURNS.getF();
    float alpha = (body ? STROKE_BODY.getF() : STROKE_GLOW.getF()) / 255f * presence;
    Vector3f tmp = new Vector3f();
    int tailCol = body ? LimitlessMesh.argb(255, 8, 40, 170) : LimitlessMesh.argb(255, 30, 120, 255);
    int headCol = body
        ? LimitlessMesh.argb(255, 25, 110, 250)
        : LimitlessMesh.argb(255, 175, 235, 255);
    for (int i = 0; i < n; i++) {
      // Each element kind multiplies the seed by its own constant, so its per-index hashes don't
      // line up with the other kinds'.
      long si = seed * 733 + i;
      SpaceBend path = SpaceBend.random(si, reach * 0.5f, reach, turns * 0.6f, turns * 1.2f, 0.35f, 1.1f);
      // Period is 10 plus 7 times hash(si, 11) ticks, and the phase offset is hash(si, 12)
      // periods, so strokes restart out of step with each other.
      float period = 10f + 7f * SpaceBend.hash(si, 11);
      float u = Ease.frac((age + SpaceBend.hash(si, 12) * period) / period);
      // headS is the path parameter SpaceBend.fall gives for phase u; 1 is treated as arrival at
      // the orb.
      float headS = SpaceBend.fall(u, 1.6f);
      // With len 0.55 and a hash of 0.5, the tail trails the head by 0.55 × 0.95 ≈ 0.52, clamped
      // at 0.
      float tailS = Math.max(0f, headS - len * (0.7f + 0.5f * SpaceBend.hash(si, 13)));
      // Fade in at spawn, fade out as the head reaches the orb.
      float env = Ease.ramp(u, 0f, 0.15f) * Math.min(1f, (1f - headS) / 0.1f);
      // Strokes that are nearly invisible or have collapsed to zero length are skipped before any
      // sampling.
      if (env <= 0.01f || headS - tailS < 0.001f) continue;
      for (int j = 0; j < SAMPLES; j++) {
        float t = j / (float) (SAMPLES - 1);
        float sj = tailS + (headS - tailS) * t;
        path.at(sj, tmp);
        // Samples falling inside the sphere are pushed just outside it, so ribbons never cut
        // through the orb.
        outside(tmp, core);
        pts[j].set(tmp).add(c);
        // sin(π·t^0.75)^0.8 is zero at both ends and widest near t = 0.4; the last factor narrows
        // the stroke to 55% as it nears the orb.
        widths[j] = w * (float) Math.pow(Math.sin(Math.PI * Math.pow(t, 0.75)), 0.8) * (0.55f + 0.45f * (1f - sj));
        // The colour blend is weighted 35% by position along the ribbon and 65% by path progress;
        // alpha rises from 25% at the tail to full at the head.
        colors[j] =
            LimitlessMesh.fade(
                LimitlessMesh.mix(tailCol, headCol, 0.35f * t + 0.65f * sj),
                alpha * env * (0.25f + 0.75f * t));
      }
      m.ribbon(pts, widths, colors, SAMPLES);
    }
  }

  /** Fine converging lines: many thin, short ribbons falling into the orb, widening toward the head. */
  private void lines(
      LimitlessMesh m, Vector3f c, float age, long seed, float presence, float core, boolean body) {
    // Lines use the stroke scheme with more, thinner and faster elements, and take their tail from
    // phase rather than distance.
    int n = LINES.getI();
    float reach = in(LINE_R.getF(), 0.6f);
    float w = LINE_W.getF() * (body ? 1.5f : 0.7f);
    float alpha = (body ? 150f : LINE_ALPHA.getF()) / 255f * presence;
    float turns = TURNS.getF() * 0.6f;
    Vector3f tmp = new Vector3f();
    for (int i = 0; i < n; i++) {
      long si = seed * 977 + i;
      SpaceBend path = SpaceBend.random(si, reach * 0.4f, reach, turns * 0.4f, turns * 1.3f, 0.5f, 1f);
      float period = 7f + 6f * SpaceBend.hash(si, 11);
      float u = Ease.frac((age + SpaceBend.hash(si, 12) * period) / period);
      float headS = SpaceBend.fall(u, 1.9f);
      // The tail uses the same fall curve 0.35 of a phase earlier, so a line's visible length
      // changes as it accelerates inward.
      float tailS = SpaceBend.fall(Math.max(0f, u - 0.35f), 1.9f); // tail trails the head by a fixed phase
      // Fades in over the first 10% of the phase and out over the last 0.12 of the path.
      float near = Math.min(1f, (1f - headS) / 0.12f) * Ease.ramp(u, 0f, 0.10f);
      if (near <= 0.01f || headS - tailS < 0.001f) continue;
      for (int j = 0; j < SAMPLES; j++) {
        float t = j / (float) (SAMPLES - 1);
        float sj = tailS + (headS - tailS) * t;
        path.at(sj, tmp);
        outside(tmp, core);
        pts[j].set(tmp).add(c);
        // Width goes from 15% at the tail to full at the head, quadratically in t.
        widths[j] = w * (0.15f + 0.85f * t * t);
        int col =
            body
                ? LimitlessMesh.mix(LimitlessMesh.argb(255, 8, 36, 160), LimitlessMesh.argb(255, 24, 100, 245), sj)
                : LimitlessMesh.mix(LimitlessMesh.argb(255, 40, 130, 255), LimitlessMesh.argb(255, 190, 238, 255), sj);
        // Alpha scales with t², so the tail end is nearly transparent.
        colors[j] = LimitlessMesh.fade(col, alpha * near * t * t);
      }
      m.ribbon(pts, widths, colors, SAMPLES);
    }
  }

  /** Rubble tint darkened by the local light, with some of the orb's blue mixed in by glow. */
  private static int rubble(int col, float lit, float glow) {
    // Each channel is scaled by lit and the source alpha is replaced with 255; for example (120,
    // 86, 52) at lit 0.5 becomes (60, 43, 26) before mixing.
    int dim = LimitlessMesh.argb(
        255,
        Math.round(((col >> 16) & 0xFF) * lit),
        Math.round(((col >> 8) & 0xFF) * lit),
        Math.round((col & 0xFF) * lit));
    // glow 0 leaves the darkened tint unchanged, and glow 1 gives pure ORB_LIT.
    return LimitlessMesh.mix(dim, ORB_LIT, glow);
  }

  /** Whether an orb-relative offset lies on the camera's side of the orb; the camera sits at the
   * origin, so this is the sign of its dot with the orb position. */
  private static boolean inFront(Vector3f off, Vector3f c) {
    // Offsets exactly perpendicular to the view line count as behind.
    return off.dot(c) < 0f;
  }

  /** Pushes a point out to just beyond the core so ribbons never cross the orb. */
  private static void outside(Vector3f p, float core) {
    float len = p.length();
    // Only points inside 1.05 core are moved, and near-zero offsets are left alone because they
    // have no direction to scale along.
    if (len < core * 1.05f && len > 1e-4f) p.mul(core * 1.05f / len);
  }

  /** Rubble falling into the orb along curving paths, shrinking as it nears and glowing blue close to
   * the surface. Draws only the chunks on the requested side of the orb. */
  private void debris(LimitlessMesh m, Vector3f c, float age, long seed, float presence, float size, float lit, boolean front) {
    int n = DEBRIS.getI();
    float ds = DEBRIS_SIZE.getF();
    Vector3f tmp = new Vector3f();
    Quaternionf rot = new Quaternionf();
    // Same value as core in draw, recomputed because draw doesn't pass core in.
    float skin = CORE.getF() * size;
    for (int i = 0; i < n; i++) {
      long si = seed * 1291 + i;
      SpaceBend path = SpaceBend.random(si, 2.2f, 6.0f, 0.3f, 0.9f, 0.6f, 1.2f);
      float period = 18f + 12f * SpaceBend.hash(si, 21);
      float u = Ease.frac((age + SpaceBend.hash(si, 22) * period) / period);
      float sj = SpaceBend.fall(u, 2.2f);
      // Chunks grow over the first 10% of the phase, shrink to 25% as sj nears 1, fade out in the
      // last 0.08 of the path, and scale with presence.
      float scale = Math.min(1f, u / 0.10f) * (1f - 0.75f * sj) * Math.min(1f, (1f - sj) / 0.08f) * presence;
      if (scale <= 0.03f) continue;
      path.at(sj, tmp);
      // Most chunks come from below the orb.
      if (SpaceBend.hash(si, 25) < 0.6f && tmp.y > 0f) tmp.y = -tmp.y;
      // Offsets scale from 0.5 up to 1 of the path with orb size and pull in by up to 55% at full
      // squeeze.
      tmp.mul((0.5f + 0.5f * size) * (1f - 0.55f * squeeze));
      // The side test has to use the orb-relative offset, so it comes before the translation by c.
      if (inFront(tmp, c) != front) continue;
      tmp.add(c);
      // Spin speeds up to three times as the chunk nears the orb.
      float spin = age * (0.2f + 0.5f * SpaceBend.hash(si, 23)) * (1f + 2f * sj);
      rot.identity().rotateXYZ(spin, spin * 1.3f + i, spin * 0.7f);
      // glow is 0.6 at the orb surface and reaches 0 once the chunk is 2.5 units beyond it.
      float glow = 0.6f * Ease.clamp01(1f - (tmp.distance(c) - skin) / 2.5f);
      LimitlessShapes.chunk(m, tmp, ds * (0.45f + 1.10f * SpaceBend.hash(si, 24)) * scale, rot, si, rubble(RUBBLE[i % RUBBLE.length], lit, glow));
    }
  }

  /** Chunks orbiting close to the orb on random planes, appearing gradually from tick 8. */
  private static void mass(LimitlessMesh m, Vector3f c, float core, float age, long seed, float presence, float lit, boolean front) {
    // Static because orbiting chunks ignore squeeze; they shrink only with presence.
    int n = MASS.getI();
    float grow = Ease.ramp(age, 8f, 14f);
    if (n <= 0 || grow <= 0f) return;
    Vector3f tmp = new Vector3f();
    Quaternionf rot = new Quaternionf();
    // The visible count rises between ticks 8 and 14; with 22 chunks and grow 0.5, 11 are drawn,
    // and because each chunk's seed depends only on i, earlier chunks stay put as more appear.
    int shown = Math.round(n * grow);
    for (int i = 0; i < shown; i++) {
      long si = seed * 4211 + i;
      SpaceBend orbit = SpaceBend.random(si, 1f, 1f, 0f, 0f, 0f, 1f);
      Vector3f ax = orbit.axis();
      Vector3f u = orbit.start();
      Vector3f v = new Vector3f(ax).cross(u);
      // Angular speed is 0.25 plus 0.25 times a hash, in radians per tick, with a random direction
      // and start angle.
      float a = age * (0.25f + 0.25f * SpaceBend.hash(si, 31)) * (SpaceBend.hash(si, 32) < 0.5f ? 1f : -1f)
          + SpaceBend.hash(si, 33) * 6.283f;
      // Orbit radius runs from 1.15 core up to 1.6 core.
      float r = core * (1.15f + 0.45f * SpaceBend.hash(si, 34));
      tmp.set(u).mul((float) Math.cos(a) * r).add(new Vector3f(v).mul((float) Math.sin(a) * r));
      if (inFront(tmp, c) != front) continue;
      tmp.add(c);
      float spin = age * 0.4f + i;
      rot.identity().rotateXYZ(spin, spin * 0.8f, spin * 1.2f);
      // Size reaches full once grow is two-thirds through its ramp, because of the factor of 1.5.
      LimitlessShapes.chunk(m, tmp, core * (0.30f + 0.35f * SpaceBend.hash(si, 35)) * presence * Math.min(1f, grow * 1.5f), rot, si, rubble(RUBBLE[i * 3 % RUBBLE.length], lit, 0.55f));
    }
  }

  /** The ground below the orb: surface height, the block there, and its map color. */
  private record Floor(double top, BlockState state, int rgb) {}

  /** Scans down from the orb for the first solid, non-fluid block with a collision shape. */
  @Nullable
  private static Floor floor(Level level, Vec3 orb) {
    // Starts at the orb's own block, which counts if it is solid.
    BlockPos.MutableBlockPos pos = BlockPos.containing(orb).mutable();
    // Checks FLOOR_SCAN + 1 positions, moving down one block after each check.
    for (int i = 0; i <= FLOOR_SCAN; i++, pos.move(0, -1, 0)) {
      BlockState st = level.getBlockState(pos);
      if (st.isAir() || !st.getFluidState().isEmpty()) continue;
      VoxelShape shape = st.getCollisionShape(level, pos);
      if (shape.isEmpty()) continue;
      // The top is the block's y plus its collision height, so a half-height shape at y 64 gives
      // 64.5; col is the map colour's RGB.
      return new Floor(pos.getY() + shape.max(Direction.Axis.Y), st, st.getMapColor(level, pos).col);
    }
    return null;
  }

  /** Chunks tinted like the floor, spiralling up from the ground into the orb. */
  private void torn(
      LimitlessMesh m, Vector3f c, Vec3 orb, @Nullable Floor floor, float age, long seed, float presence, float lit, boolean front) {
    int n = TORN.getI();
    if (floor == null || n <= 0) return;
    // The map colour carries no alpha, so the top byte is forced opaque.
    int col = floor.rgb() | 0xFF000000;
    // Height of the orb above the floor surface, usually positive.
    float drop = (float) (orb.y - floor.top());
    float reach = GRIT_R.getF();
    float ds = DEBRIS_SIZE.getF();
    // Ground chunks fade in between ticks 2 and 6.
    float grow = Ease.ramp(age, 2f, 6f);
    Vector3f tmp = new Vector3f();
    Quaternionf rot = new Quaternionf();
    for (int i = 0; i < n; i++) {
      long si = seed * 2833 + i;
      float period = 14f + 10f * SpaceBend.hash(si, 41);
      float u = Ease.frac((age + SpaceBend.hash(si, 42) * period) / period);
      float sj = SpaceBend.fall(u, 2.0f);
      float scale = Math.min(1f, u / 0.12f) * (1f - 0.7f * sj) * Math.min(1f, (1f - sj) / 0.1f) * presence * grow;
      if (scale <= 0.03f) continue;
      // Spiral inward while rising.
      float a0 = SpaceBend.hash(si, 43) * TWO_PI + sj * 2.2f * (SpaceBend.hash(si, 44) < 0.5f ? 1f : -1f);
      // Radius starts between 1.2 and GRIT_R and shrinks to 0 at the orb, pulled in by up to 60%
      // at full squeeze.
      float r = (1.2f + (reach - 1.2f) * SpaceBend.hash(si, 45)) * (float) Math.pow(1f - sj, 1.3) * (1f - 0.6f * squeeze);
      // With drop 3 and sj 0.5, y = -3 × 0.5^0.8 ≈ -1.72; at full squeeze the height is halved.
      float y = -drop * (float) Math.pow(1f - sj, 0.8) * (1f - 0.5f * squeeze); // rises from the floor to the orb's height
      tmp.set((float) Math.cos(a0) * r, y, (float) Math.sin(a0) * r);
      if (inFront(tmp, c) != front) continue;
      tmp.add(c);
      float spin = age * (0.3f + 0.5f * SpaceBend.hash(si, 46)) * (1f + 2f * sj);
      rot.identity().rotateXYZ(spin, spin * 1.2f + i, spin * 0.6f);
      // These chunks pick up orb blue as they rise, up to 0.5 glow at arrival.
      LimitlessShapes.chunk(m, tmp, ds * (0.5f + 1.2f * SpaceBend.hash(si, 47)) * scale, rot, si, rubble(col, lit, 0.5f * sj));
    }
  }

  /**
   * Spawns block particles from the ground around the orb, steered toward it, with occasional dust
   * pillars. Runs from tick 2 until the cue's release, at a third of the rate before tick 7.
   */
  @Override
  public void tick(ClientLevel level, BlueCue cue, int age) {
    int n = GRIT.getI();
    // Grit starts at tick 2 and continues through the release tick itself, but stops during the
    // fade after it.
    if (n <= 0 || age < 2 || age > cue.release()) return;
    Vec3 orb = cue.orb();
    // The floor is looked up again each tick, so moving ground is followed; with no floor, nothing
    // spawns.
    Floor floor = floor(level, orb);
    if (floor == null) return;
    RandomSource r = level.random;
    double reach = GRIT_R.get();
    // Before tick 7 only a third are spawned, at least one; the default 6 becomes 2.
    if (age < 7) n = Math.max(1, n / 3);
    for (int i = 0; i < n; i++) {
      double a = r.nextDouble() * Math.PI * 2;
      // Spawn distance is uniform between 1.2 and GRIT_R.
      double d = 1.2 + r.nextDouble() * (reach - 1.2);
      double x = orb.x + Math.cos(a) * d;
      double z = orb.z + Math.sin(a) * d;
      // Samples the block just under the floor height at each spawn column, which may differ from
      // the block under the orb; air and fluid columns are skipped.
      BlockState st = level.getBlockState(BlockPos.containing(x, floor.top() - 0.5, z));
      if (st.isAir() || !st.getFluidState().isEmpty()) continue;
      Vec3 at = new Vec3(x, floor.top() + 0.05, z);
      // Reaches the orb in 8 to 15 ticks, with an upward lift that grows with the travel time.
      int xt = 8 + r.nextInt(8);
      Vec3 v = orb.subtract(at).scale(1.0 / xt).add(0.0, 0.020 * xt, 0.0);
      SteeredParticle.block(st, at, v);
      // One spawn in three also gets a dust pillar at 60% of the velocity.
      if (r.nextInt(3) == 0)
        SteeredParticle.spawn(
            new BlockParticleOption(ParticleTypes.DUST_PILLAR, st), at, v.scale(0.6));
    }
  }
}
