package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Sonic-boom burst: a conical shockwave shell ({@link FxLayer#PAINT}) opening along {@code -z}, with an additive
 * rim glow at the cone mouth, a fading disc filling the mouth, a ten-streak starburst and a few forked
 * lightning bolts from the origin.
 *
 * <p>Timeline: cone length grows {@code 2.0 -> 3.2} over the effect's span. Everything is a function of the
 * effect's age and scales with the state's scale.
 */
final class VelocitySonicBoomDrawer {
    private VelocitySonicBoomDrawer() {}

    private static final float CONE_LEN_START = 2.0f;   // apex-to-disc length, blocks
    private static final float CONE_LEN_END = 3.2f;
    private static final float CONE_HALF_ANGLE_DEG = 37f;
    /**
     * Mouth radius per block of cone length: tan 37° ≈ 0.754, so a 2.0-block cone opens to a mouth
     * radius of about 1.51.
     */
    private static final float CONE_TAN = (float) Math.tan(Math.toRadians(CONE_HALF_ANGLE_DEG));
    private static final float SHELL_GAP = 0.15f;       // blocks gap between outer and inner shell
    private static final float INNER_SHELL_ALPHA_FRAC = 0.70f; // inner wall dimmer than the outer
    private static final int CONE_SEGMENTS = 32;        // segments around each ring
    private static final int CONE_RINGS = 7;            // rings apex->disc
    private static final float CONE_ALPHA = 0.55f;      // base shell alpha before grain/rim factors
    private static final float CONE_APEX_ALPHA_FRAC = 0.25f; // apex ring's share of the shell alpha
    private static final float RIM_BAND_START = 0.82f;  // ring fraction where the dense leading rim begins
    private static final float RIM_BAND_BOOST = 1.35f;  // alpha multiplier at the rim end of the band
    private static final float GRAIN = 0.35f;           // cone per-vertex alpha grain amplitude
    private static final float RIM_WOBBLE = 0.04f;      // cone ring-radius drift amplitude

    private static final float FORM_TICKS = 2.0f;       // ticks for the cone to grow to full length
    private static final float FORM_START_FRAC = 0.35f; // ...from this fraction of it

    private static final float ALPHA_IN_TICKS = 1f;     // near-instant fade-in
    private static final float HOLD_TICKS = 4.0f;       // full-alpha hold, then ease-out fade to end

    private static final float RIM_GLOW_HALF_W = 0.07f; // additive rim band half-width (blocks)
    private static final float RIM_GLOW_ALPHA = 70f;
    private static final float DISC_ALPHA = 0.20f;      // peak disc fill alpha (fraction of 255)
    private static final float DISC_CENTRE_ALPHA_FRAC = 0.5f; // centre vertex alpha vs rim
    private static final float DISC_LIFE = 7f;          // ticks until the disc has faded out

    private static final int BURST_STREAKS = 10;         // streaks in the starburst
    private static final float BURST_LIFE = 6f;          // ticks until the burst is spent
    private static final float SNAP_TICKS = 2f;          // ticks for the streaks to reach full length
    private static final float BURST_LEN_MIN = 0.6f;    // blocks, scaled
    private static final float BURST_LEN_MAX = 1.2f;
    private static final float BURST_BACK_LEAN = 0.45f; // streak lean along -z
    private static final float BURST_W = 0.07f;          // spine half-width (blocks)
    private static final float TIP_FRACTION = 0.45f;    // where the tapering tip begins
    private static final float BURST_JITTER = 0.6f;      // angular jitter as a fraction of the streak spacing

    // Forked lightning bolts radiating from the burst origin.
    private static final int FORK_MIN = 2;               // bolts per re-seed window: 2-3
    private static final int FORK_MAX = 3;               // inclusive
    private static final float FORK_WINDOW_TICKS = 2f;   // a fresh bolt set every 2 ticks
    private static final float FORK_LIFE = BURST_LIFE;   // inherits the burst's lifetime and fade
    private static final float FORK_LEN_MIN = 0.6f;      // bolt length, scaled
    private static final float FORK_LEN_MAX = 1.0f;
    private static final float FORK_BACK_LEAN = 0.5f;    // tip lean along -z as a fraction of the bolt length
    private static final int FORK_SEGS = 5;              // jagged segments per bolt
    private static final float FORK_JITTER = 0.16f;      // lightning jitter
    private static final float FORK_ROOT_HALF = 0.06f;   // root half-width, scaled

    /**
     * Shared zero point used as the root of every streak and bolt; nothing in this class writes to
     * it.
     */
    private static final Vector3f ORIGIN = new Vector3f();

    static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState state, float life) {
        // Age counts from the end of the delay; a negative age means the effect has not started
        // and nothing is drawn.
        float age = state.ageInTicks - state.delay;
        if (age < 0f) return;
        // At least one tick, so the divisions by span stay finite even when lifetime does not
        // exceed delay.
        float span = Math.max(1f, state.lifetime - state.delay);
        float k = state.scale;
        float in = state.intensity;
        int seed = state.seed;
        int hot = state.color2;
        int body = state.color;
        int vapourRgb = VelocityPalette.fromBody(body).vapour();

        // Formation: length eases from a partial cone to full size over FORM_TICKS.
        float form = Mth.lerp(AnimEnvelopes.easeOutCubic(age / FORM_TICKS), FORM_START_FRAC, 1f);
        float t01 = Mth.clamp(age / span, 0f, 1f);
        // Length grows with the span fraction and is cut by the formation ease; e.g. k=1, t01=0.5,
        // form=1 gives 2.6 blocks and a mouth radius of about 1.96.
        float length = Mth.lerp(t01, CONE_LEN_START, CONE_LEN_END) * k * form;
        float mouth = length * CONE_TAN;
        float fade = fadeAt(age, span);

        // Cone shell pair + wave disc on the PAINT layer.
        if (fade > 0f) {
            float coneAlpha = CONE_ALPHA * 255f * fade;
            VfxDraw.custom(ps, sink, FxLayer.PAINT, (pose, vc) -> {
                shell(pose, vc, length, mouth, 0f, coneAlpha, in, seed, hot, vapourRgb);
                // Inner shell: the same cone pulled in by SHELL_GAP·k at every ring, seeded with
                // seed+97 so its wobble and grain differ from the outer wall.
                shell(pose, vc, length, mouth, SHELL_GAP * k, coneAlpha * INNER_SHELL_ALPHA_FRAC, in, seed + 97, hot, vapourRgb);
                disc(pose, vc, length, mouth, age, in, seed, vapourRgb);
            });
        }

        // Additive pass: the rim band, the starburst, and the forked bolts.
        VfxDraw.additive(ps, sink, (pose, vc) -> {
            // Only the rim follows the shell fade; the starburst and bolts end on their own
            // six-tick clocks, whatever the span.
            if (fade > 0f)
                rimGlow(pose, vc, length, mouth, RIM_GLOW_HALF_W * k, RIM_GLOW_ALPHA * fade, in, hot);
            starburst(pose, vc, age, BURST_LEN_MIN * k, BURST_LEN_MAX * k, BURST_W * k, in, seed, hot, body);
            forks(pose, vc, age, k, in, seed, hot, body);
        });
    }

    /** Fade factor: fade in over ALPHA_IN_TICKS, hold, then ease-out to 0 at lifetime. */
    private static float fadeAt(float age, float span) {
        // Full alpha lasts until FORM_TICKS + HOLD_TICKS = 6 ticks, reached after a one-tick ramp
        // from age 0.
        float holdEnd = FORM_TICKS + HOLD_TICKS;
        if (age < holdEnd) return Mth.clamp(age / ALPHA_IN_TICKS, 0f, 1f);
        // The fade-out covers the rest of the span but never less than one tick; e.g. span 20, age
        // 13 gives t01 = 7/14 = 0.5 and a factor of 0.25.
        float t01 = (age - holdEnd) / Math.max(1f, span - holdEnd);
        if (t01 >= 1f) return 0f;
        return (1f - t01) * (1f - t01);
    }

    /**
     * One shell tube: {@link #CONE_RINGS} rings from the apex (r=0) out to the mouth (r=mouth-inset), joined by
     * {@link #CONE_SEGMENTS} quads between consecutive rings. The mouth end is left open.
     */
    private static void shell(PoseStack.Pose pose, VertexConsumer vc, float length, float mouth, float inset,
            float alpha, float in, int seed, int rimRgb, int vapourRgb) {
        // Apex ring is a point (r=0).
        Vector3f[] prev = ring(0, length, mouth, inset, seed);
        int[] prevCol = ringColors(0, alpha, in, seed, rimRgb, vapourRgb);
        // Rings 0..CONE_RINGS give CONE_RINGS bands; the first band starts from the point apex
        // (radius 0), so its quads collapse to triangles.
        for (int i = 1; i <= CONE_RINGS; i++) {
            Vector3f[] cur = ring(i, length, mouth, inset, seed);
            int[] curCol = ringColors(i, alpha, in, seed, rimRgb, vapourRgb);
            for (int j = 0; j < CONE_SEGMENTS; j++) {
                // Wraps the last segment back to 0 so the tube closes around.
                int j1 = (j + 1) % CONE_SEGMENTS;
                VelocityStreaks.quad(pose, vc, prev[j], prevCol[j], cur[j], curCol[j], cur[j1], curCol[j1], prev[j1], prevCol[j1], false);
            }
            // Each ring's points and colours are built once and reused as the next band's inner
            // edge.
            prev = cur;
            prevCol = curCol;
        }
    }

    /** One shell ring at parameter {@code i}: a circle of radius {@code mouth·u-inset}, drift-rimmed. */
    private static Vector3f[] ring(int i, float length, float mouth, float inset, int seed) {
        float u = i / (float) CONE_RINGS;
        // The inset is subtracted after scaling, so the gap stays constant along the wall; near
        // the apex the radius clamps to 0.
        float r = Math.max(0f, mouth * u - inset);
        float z = -length * u; // apex at origin, disc plane at z=-length
        Vector3f[] pts = new Vector3f[CONE_SEGMENTS];
        for (int j = 0; j < CONE_SEGMENTS; j++) {
            float a = j / (float) CONE_SEGMENTS * Mth.TWO_PI;
            // Wobble is keyed by segment, not ring, so each spoke keeps the same radial drift from
            // apex to mouth.
            float wobble = 1f + RIM_WOBBLE * (VelocityStreaks.noise(seed, j, 91) * 2f - 1f);
            pts[j] = new Vector3f(Mth.cos(a) * r * wobble, Mth.sin(a) * r * wobble, z);
        }
        return pts;
    }

    /** Per-vertex shell colors for ring {@code i}: vapour body -> rim-hot band near the mouth, grain-noised. */
    private static int[] ringColors(int i, float alpha, float in, int seed, int rimRgb, int vapourRgb) {
        float u = i / (float) CONE_RINGS;
        // Apex ring keeps only CONE_APEX_ALPHA_FRAC of the alpha; past RIM_BAND_START the wall runs hotter
        // toward the rim colour.
        float along = Mth.lerp(u, CONE_APEX_ALPHA_FRAC, 1f);
        // Band is 0 until u passes 0.82; with 7 rings only ring 6 (u≈0.857, band≈0.21) and ring 7
        // (band 1) fall inside it.
        float band = Mth.clamp((u - RIM_BAND_START) / (1f - RIM_BAND_START), 0f, 1f);
        along *= Mth.lerp(band, 1f, RIM_BAND_BOOST);
        int rgb = VelocityStreaks.lerpRgb(vapourRgb, rimRgb, band);
        int[] cols = new int[CONE_SEGMENTS];
        for (int j = 0; j < CONE_SEGMENTS; j++) {
            float grain = 1f + GRAIN * (VelocityStreaks.noise(seed, i, j) * 2f - 1f);
            // Peak case: 0.55·255 = 140.25, ×1.35 rim boost ≈ 189.3, ×1.35 grain ≈ 255.6 before
            // intensity, so the packed alpha is clamped to 0..255.
            cols[j] = VfxColor.argb(clampAlpha(VfxDraw.ia(alpha * along * grain, in)), rgb);
        }
        return cols;
    }

    private static int clampAlpha(int a) {
        return Mth.clamp(a, 0, 255);
    }

    /**
     * The wave disc: a triangle fan filling the cone mouth at {@code z=-length}, dimmer at the centre,
     * grain-noised at the rim, gone within {@link #DISC_LIFE} ticks.
     */
    private static void disc(PoseStack.Pose pose, VertexConsumer vc, float length, float mouth, float age,
                             float in, int seed, int vapourRgb) {
        if (age >= DISC_LIFE) return;
        float t01 = age / DISC_LIFE;
        // The disc keeps its own clock: a one-tick ramp in, then a quadratic fade to 0 at
        // DISC_LIFE, regardless of span.
        float fade = Mth.clamp(age / ALPHA_IN_TICKS, 0f, 1f) * (1f - t01) * (1f - t01);
        float alpha = DISC_ALPHA * 255f * fade;
        Vector3f centre = new Vector3f(0f, 0f, -length);
        int centreCol = VfxColor.argb(VfxDraw.ia(alpha * DISC_CENTRE_ALPHA_FRAC, in), vapourRgb);
        // Same ring index, seed and zero inset as the outer shell's mouth ring, so the disc edge
        // meets that shell exactly.
        Vector3f[] rim = ring(CONE_RINGS, length, mouth, 0f, seed);
        for (int j = 0; j < CONE_SEGMENTS; j++) {
            int j1 = (j + 1) % CONE_SEGMENTS;
            float g0 = 1f + GRAIN * (VelocityStreaks.noise(seed, 5, j) * 2f - 1f);
            float g1 = 1f + GRAIN * (VelocityStreaks.noise(seed, 5, j1) * 2f - 1f);
            VelocityStreaks.tri(pose, vc, centre, centreCol,
                    rim[j], VfxColor.argb(clampAlpha(VfxDraw.ia(alpha * g0, in)), vapourRgb),
                    rim[j1], VfxColor.argb(clampAlpha(VfxDraw.ia(alpha * g1, in)), vapourRgb), false);
        }
    }

    /**
     * Additive rim: an annulus band straddling the mouth rim, brightest at the rim and fading to clear over
     * {@code ±halfW}.
     */
    private static void rimGlow(PoseStack.Pose pose, VertexConsumer vc, float length, float mouth,
                                float halfW, float alpha, float in, int rgb) {
        int bright = VfxColor.argb(VfxDraw.ia(alpha, in), rgb);
        // Same colour at zero alpha, so the additive band ramps smoothly to nothing.
        int clear = VfxColor.argb(0, rgb);
        float z = -length;
        // Two annuli meet at the mouth radius: the inner ramps clear to bright, the outer bright
        // to clear. The inner radius clamps at 0 for very small mouths.
        VfxGeometry.annulusXY(pose, vc, z, Math.max(0f, mouth - halfW), mouth, CONE_SEGMENTS, 1f, 0f, 0f, clear, bright);
        VfxGeometry.annulusXY(pose, vc, z, mouth, mouth + halfW, CONE_SEGMENTS, 1f, 0f, 0f, bright, clear);
    }

    /**
     * The spike burst: {@link #BURST_STREAKS} tapered additive spines from the centre with slight angular
     * jitter, reaching full length over {@link #SNAP_TICKS} and fading out over {@link #BURST_LIFE}. Each
     * streak leans {@link #BURST_BACK_LEAN} along {@code -z}.
     */
    private static void starburst(PoseStack.Pose pose, VertexConsumer vc, float age, float lenMin, float lenMax,
                                  float width, float in, int seed, int hotRgb, int bodyRgb) {
        if (age < 0f || age >= BURST_LIFE) return;
        float t01 = age / BURST_LIFE;
        float fade = (1f - t01) * (1f - t01);
        // Reach eases in over SNAP_TICKS while the fade runs over BURST_LIFE, so streaks start
        // dimming while still growing.
        float reach = AnimEnvelopes.easeOutCubic(age / SNAP_TICKS);
        int rootCol = VfxColor.argb(VfxDraw.ia(230f * fade, in), hotRgb);
        int midCol = VfxColor.argb(VfxDraw.ia(170f * fade, in), bodyRgb);
        int tipCol = VfxColor.argb(0, bodyRgb);
        for (int i = 0; i < BURST_STREAKS; i++) {
            // With noise in 0..1 each streak shifts by at most ±0.3 of the 36° spacing (±10.8°),
            // leaving at least 14.4° between neighbours.
            float a = ((i + BURST_JITTER * (VelocityStreaks.noise(seed, i, 71) - 0.5f))
                    / BURST_STREAKS) * Mth.TWO_PI;
            // Normalised, so len is the real streak length; the -0.45 lean tilts each streak about
            // 24° back from the x-y plane.
            Vector3f out = new Vector3f(Mth.cos(a), Mth.sin(a), -BURST_BACK_LEAN).normalize();
            float len = (lenMin + (lenMax - lenMin) * VelocityStreaks.noise(seed, i, 72)) * reach;
            Vector3f tip = new Vector3f(out).mul(len);
            // The root segment tapers width to 0.7·width and hot to body; the tip segment tapers
            // to zero width and zero alpha.
            Vector3f mid = new Vector3f(tip).mul(TIP_FRACTION);
            VelocityStreaks.streak(pose, vc, ORIGIN, mid, width, width * 0.7f, rootCol, midCol);
            VelocityStreaks.streak(pose, vc, mid, tip, width * 0.7f, 0f, midCol, tipCol);
        }
    }

    /**
     * Forked lightning: a fresh seeded set of {@link #FORK_MIN}-{@link #FORK_MAX} jagged
     * {@link VelocityStreaks#lightning bolts} from the origin every {@link #FORK_WINDOW_TICKS} ticks, each
     * leaning {@link #FORK_BACK_LEAN} along {@code -z}, fading out over {@link #FORK_LIFE}.
     */
    private static void forks(PoseStack.Pose pose, VertexConsumer vc, float age, float k, float in, int seed,
                              int hotRgb, int bodyRgb) {
        if (age >= FORK_LIFE) return;
        float t01 = age / FORK_LIFE;
        float fade = (1f - t01) * (1f - t01);
        // The window index steps every FORK_WINDOW_TICKS, so count, angles, lengths and jitter all
        // change together and hold in between.
        int window = seed * 31 + (int) (age / FORK_WINDOW_TICKS);
        // For noise in [0,1) this gives 2 or 3 bolts.
        int count = FORK_MIN + (int) (VelocityStreaks.noise(window, 0, 81) * (FORK_MAX - FORK_MIN + 1));
        int rootCol = VfxColor.argb(VfxDraw.ia(235f * fade, in), hotRgb);
        int tipCol = VfxColor.argb(VfxDraw.ia(120f * fade, in), bodyRgb);
        for (int f = 0; f < count; f++) {
            // Angles are drawn independently per bolt, not evenly spaced, so bolts can bunch.
            float a = VelocityStreaks.noise(window, f, 82) * Mth.TWO_PI;
            float len = (FORK_LEN_MIN + (FORK_LEN_MAX - FORK_LEN_MIN) * VelocityStreaks.noise(window, f, 83)) * k;
            // The tip is not normalised: the true bolt length is len·√1.25 ≈ 1.12·len, e.g. 0.8
            // gives about 0.89 blocks.
            Vector3f tip = new Vector3f(Mth.cos(a) * len, Mth.sin(a) * len, -len * FORK_BACK_LEAN);
            // window·7919 + f gives each bolt its own jitter seed; int overflow just wraps.
            VelocityStreaks.lightning(pose, vc, ORIGIN, tip, FORK_ROOT_HALF * k, FORK_SEGS, FORK_JITTER,
                    window * 7919 + f, rootCol, tipCol);
        }
    }
}
