package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.velocity.VelocityFx;
import com.fensaro.awakened.content.velocity.VelocityPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The Time Field: a band painted on the ground inside the rim, a glowing rim with a short vertical lip,
 * short lightning tongues reaching out past the rim and ribs rising over the field. Drawn while the field
 * stands ({@link VelocityTimeFieldRenderer}) and as it closes.
 */
final class VelocityTimeFieldDrawer {

    // fade in / fade out length in ticks
    static final int FADE_IN_TICKS = 6;
    /**
     * The renderer adds this to the release tick to get the closing lifetime, and drops a released
     * field once more than this many ticks have passed.
     */
    static final int FADE_OUT_TICKS = 6;

    // The field is painted on the ground around the player: a floor band, a skirt and a rim.
    private static final float BAND_WIDTH = 1.4f;       // width of the floor band inside the rim (blocks)
    private static final float BAND_ALPHA = 0.42f;      // band opacity: present, but subordinate to the rim
    private static final float SKIRT_HEIGHT = 0.5f;     // height of the faint vertical skirt at the rim
    private static final float SKIRT_ALPHA = 0.36f;     // skirt opacity

    // Travelling crawl wave: how many lobes creep round the rim, how deep the dips are,
    // how fast they move (rad/tick), and how much random per-patch character the wave keeps underneath.
    private static final int CRAWL_WAVES = 5;
    private static final float CRAWL_DEPTH = 0.45f;
    private static final float CRAWL_RAD_PER_TICK = 0.004f;
    private static final float GRAIN = 0.15f;           // per paint-patch brightness variation (signed, ±)
    private static final int GRAIN_BUCKETS = 120;       // ~3° angular patches instead of per-vertex static

    private static final float GROUND_Y = 0.03f;
    private static final float SEGMENT_LENGTH = 1.25f;
    private static final int SEGMENTS_MIN = 24;
    private static final int SEGMENTS_MAX = 192;
    private static final float MIN_RADIUS = 0.5f;

    // crisp framing line riding just outside the rim
    private static final float HAIRLINE_WIDTH = 0.12f;
    /**
     * On the 0–255 alpha scale, unlike BAND_ALPHA and SKIRT_ALPHA, which are fractions multiplied
     * by 255.
     */
    private static final float HAIRLINE_ALPHA = 90f;

    // bright vertical membrane at the rim — a short wall of light standing on the ground
    private static final float LIP_HEIGHT = 0.14f;
    private static final float LIP_ALPHA = 55f;

    // Lightning tongues: short bolts flicking out from the rim, outward and upward.
    private static final int TONGUE_SLOTS = 3;            // staggered slots → several alive at once
    private static final int TONGUE_PERIOD_TICKS = 60;    // each slot restarts every ~3s with fresh geometry
    private static final float TONGUE_LIFE_TICKS = 5f;    // snappy flicker, not a lingering bolt
    private static final float TONGUE_LEN_MIN = 1.6f;
    private static final float TONGUE_LEN_MAX = 3.2f;
    private static final float TONGUE_RISE_MIN = 0.25f;
    private static final float TONGUE_RISE_MAX = 0.70f;
    private static final int TONGUE_SEGS = 5;
    private static final float TONGUE_JITTER = 0.20f;
    private static final float TONGUE_ROOT_HALF = 0.07f;
    private static final float TONGUE_ALPHA = 220f;

    // Ribs: jittered bolts rising from the rim and arcing inward over the field,
    // re-picked in recurring generations so they pulse rather than stand still.
    private static final int RIB_MIN = 6;                  // widely spread — surrounds the player
    private static final int RIB_MAX = 9;
    // elevation (degrees above the ground plane) reached at the top of each rib
    private static final float RIB_TOP_ELEV_DEG = 58f;
    private static final int RIB_SEGS = 10;                // fine steps → glowing-streak bolts
    private static final float RIB_JITTER_FRAC = 0.03f;    // near-straight with a slight flicker
    private static final float RIB_CORE_HALF = 0.05f;      // thin hot core
    private static final float RIB_CORE_ALPHA = 95f;
    private static final float RIB_HALO_HALF = 0.15f;      // wide envelope
    private static final float RIB_HALO_ALPHA = 42f;       // dim envelope
    private static final int RIB_REPICK_TICKS = 14;        // ticks per rib generation
    private static final float RIB_EDGE_TICKS = 3f;
    private static final float RIB_FLICKER_FLOOR = 0.55f;
    private static final int JITTER_WINDOW = 2;            // ticks between jitter reseeds

    private VelocityTimeFieldDrawer() {}

    /** Size ramp for the in/out edges (a 0..1 ease on the radius). */
    static float rampedRadius(float scale, float ageInTicks, float lifetime) {
        // The grow-in runs on an 8-tick scale from age 0.
        float in = VelocityFx.ringFront(ageInTicks / 8.0f);
        // The shrink starts 6 ticks before the end but is also scaled by 8, so on the last tick
        // its argument has only fallen to 1 - 6/8 = 0.25.
        float fromEnd = ageInTicks - (lifetime - 6f);
        float out = fromEnd > 0 ? VelocityFx.ringFront(1.0f - fromEnd / 8.0f) : 1.0f;
        return scale * in * out;
    }

    static void draw(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float partialTick) {
        // Age and lifetime are counted from the end of the delay, so both ramps start when the
        // field first shows.
        float age = st.ageInTicks - st.delay;
        float life = st.lifetime - st.delay;
        drawAt(ps, sink, st, rampedRadius(st.scale, age, life));
    }

    /** The held field while it stands: radius is the live mode value (set per frame by {@link VelocityTimeFieldRenderer}),
     *  age keeps advancing. */
    static void drawLive(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st) {
        // No size ramp here: the field shows at its live radius at once, and only the alpha fades
        // in and out.
        drawAt(ps, sink, st, st.scale);
    }

    private static void drawAt(PoseStack ps, VfxDraw.Sink sink, VfxRenderState st, float radius) {
        float age = st.ageInTicks - st.delay;
        float life = st.lifetime - st.delay;
        float fadeIn = VelocityStreaks.ramp(age, FADE_IN_TICKS);
        // A held field has a huge lifetime, so life - age keeps this at 1. Lifetimes of 12 ticks
        // or less get no fade-out at all.
        float fadeOut = life > FADE_IN_TICKS * 2 ? VelocityStreaks.ramp(life - age, FADE_OUT_TICKS) : 1.0f;
        float fade = Math.min(fadeIn, fadeOut);
        if (fade <= 0.01f) return;
        // Below half a block the band and rim would collapse, so nothing is drawn.
        if (radius < MIN_RADIUS) return;

        float in = st.intensity;
        int seed = st.seed;
        VelocityPalette p = VelocityPalette.fromBody(st.color);
        int hot = p.hot();

        // About one segment per 1.25 blocks of circumference. For radius 8, 50.27 / 1.25 rounds to
        // 40. Any radius under about 4.8 gets 24 segments, and radii above about 38.2 cap at 192.
        int segs = Mth.clamp(Math.round(2.0f * Mth.PI * radius / SEGMENT_LENGTH), SEGMENTS_MIN, SEGMENTS_MAX);
        // Steps every 2 ticks; the ribs use it to reseed their shape and flicker.
        int lineWindow = (int) (age / JITTER_WINDOW);

        // paint the ground band and skirt
        VfxDraw.custom(ps, sink, FxLayer.PAINT, (pose, vc) ->
                groundRing(pose, vc, radius, segs, age, fade, in, seed, p.body()));
        // rim + lightning (additive)
        VfxDraw.additive(ps, sink, (pose, vc) -> {
            rim(pose, vc, radius, segs, age, fade, in, seed, p.body(), hot);
            tongues(pose, vc, radius, age, fade, in, seed, p.body(), hot);
            // recurring ribs rising above the rim
            ribs(pose, vc, radius, age, fade, in, seed, lineWindow, p.body(), hot);
        });
    }

    // ---- the travelling crawl: soft brightness dips gliding round the rim, with per-patch grain
    //      layered on top. Bounded and always positive. ----

    private static float crawl(int seed, float angle, float age) {
        // Equals 5·(angle - 0.004·age), so the five lobes rotate at 0.004 rad per tick, a full lap
        // in about 1571 ticks.
        float lobes = 0.5f + 0.5f * Mth.sin(angle * CRAWL_WAVES - age * CRAWL_RAD_PER_TICK * CRAWL_WAVES);
        // Each bucket spans 2π/120 = 3°. The modulo folds angle 2π back into bucket 0, so the
        // ring's seam matches.
        float grain = VelocityStreaks.signed(seed, (int) (angle / (2.0f * Mth.PI) * GRAIN_BUCKETS) % GRAIN_BUCKETS, 71);
        // The lobe term stays in 0.55..1, and with grain in ±1 the product stays within about
        // 0.47..1.15, never zero or negative.
        return (1.0f - CRAWL_DEPTH * lobes) * (1.0f + GRAIN * grain);
    }

    // the field painted on the ground: an annular band just inside the rim, brightest at the rim,
    // plus a low vertical skirt, both rippling with the crawl.
    private static void groundRing(PoseStack.Pose pose, VertexConsumer vc, float radius, int segs,
                                   float age, float fade, float in, int seed, int body) {
        // At full fade the band's rim alpha is about 107 of 255, and the skirt's is about 92.
        float core = BAND_ALPHA * 255f * fade;
        float skirtBase = SKIRT_ALPHA * 255f * fade;
        // Clamped at 0, so for radii under 1.4 the band becomes a full disc.
        float innerR = Math.max(0f, radius - BAND_WIDTH);
        Vector3f i0 = new Vector3f(), i1 = new Vector3f(), o0 = new Vector3f(), o1 = new Vector3f(), u0 = new Vector3f(), u1 = new Vector3f();
        // Same colour with zero alpha, so the gradients interpolate only opacity, not hue.
        int notAtIn = VfxColor.argb(0, body);
        for (int i = 0; i < segs; i++) {
            float a0 = (float) i / segs * 2.0f * Mth.PI;
            // Computed by the same expression as the next segment's a0, so shared edges get
            // identical positions and crawl values and no seams appear.
            float a1 = (float) (i + 1) / segs * 2.0f * Mth.PI;
            float c0 = crawl(seed, a0, age), c1 = crawl(seed, a1, age);
            float x0 = Mth.cos(a0), z0 = Mth.sin(a0), x1 = Mth.cos(a1), z1 = Mth.sin(a1);
            i0.set(x0 * innerR, GROUND_Y, z0 * innerR);
            i1.set(x1 * innerR, GROUND_Y, z1 * innerR);
            o0.set(x0 * radius, GROUND_Y, z0 * radius);
            o1.set(x1 * radius, GROUND_Y, z1 * radius);
            u0.set(x0 * radius, SKIRT_HEIGHT, z0 * radius);
            u1.set(x1 * radius, SKIRT_HEIGHT, z1 * radius);
            int aIn0 = VfxColor.argb(alpha(core * c0, in), body);
            int aIn1 = VfxColor.argb(alpha(core * c1, in), body);
            int skirt0 = VfxColor.argb(alpha(skirtBase * c0, in), body);
            int skirt1 = VfxColor.argb(alpha(skirtBase * c1, in), body);
            // floor band: transparent at the inner edge, fading up to the body colour at the rim
            VelocityStreaks.quad(pose, vc, i0, notAtIn, i1, notAtIn, o1, aIn1, o0, aIn0, false);
            // skirt: bright where it meets the floor, transparent at the top
            VelocityStreaks.quad(pose, vc, o0, skirt0, o1, skirt1, u1, notAtIn, u0, notAtIn, false);
        }
    }

    // rim: bright hairline on the floor just outside the radius + thin vertical lip wall.
    private static void rim(PoseStack.Pose pose, VertexConsumer vc, float radius, int segs,
                            float age, float fade, float in, int seed, int body, int hot) {
        // The hairline sits 0.12 blocks outside the band and fades to nothing at its outer edge.
        float rOut = radius + HAIRLINE_WIDTH;
        Vector3f i0 = new Vector3f(), i1 = new Vector3f(), o0 = new Vector3f(), o1 = new Vector3f(), u0 = new Vector3f(), u1 = new Vector3f();
        int hotIn = VfxColor.argb(0, hot);
        int bodyIn = VfxColor.argb(0, body);
        for (int i = 0; i < segs; i++) {
            float a0 = (float) i / segs * 2.0f * Mth.PI;
            float a1 = (float) (i + 1) / segs * 2.0f * Mth.PI;
            float b0 = crawl(seed, a0, age), b1 = crawl(seed, a1, age);
            float x0 = Mth.cos(a0), z0 = Mth.sin(a0), x1 = Mth.cos(a1), z1 = Mth.sin(a1);
            i0.set(x0 * radius, GROUND_Y, z0 * radius);
            i1.set(x1 * radius, GROUND_Y, z1 * radius);
            o0.set(x0 * rOut, GROUND_Y, z0 * rOut);
            o1.set(x1 * rOut, GROUND_Y, z1 * rOut);
            u0.set(x0 * radius, LIP_HEIGHT, z0 * radius);
            u1.set(x1 * radius, LIP_HEIGHT, z1 * radius);
            int outBright = VfxColor.argb(alpha(HAIRLINE_ALPHA * fade * b0, in), hot);
            int outBright2 = VfxColor.argb(alpha(HAIRLINE_ALPHA * fade * b1, in), hot);
            int lipBright = VfxColor.argb(alpha(LIP_ALPHA * fade * b0, in), body);
            int lipBright2 = VfxColor.argb(alpha(LIP_ALPHA * fade * b1, in), body);
            VelocityStreaks.quad(pose, vc, i0, outBright, i1, outBright2, o1, hotIn, o0, hotIn, true);     // floor hairline
            VelocityStreaks.quad(pose, vc, i0, lipBright, i1, lipBright2, u1, bodyIn, u0, bodyIn, true);  // vertical lip glow
        }
    }

    // ---- lightning tongues: each slot fires one short bolt per period, at a random time and angle,
    //      reaching outward and upward from the rim before dying out ----
    private static void tongues(PoseStack.Pose pose, VertexConsumer vc, float radius, float age,
                                float fade, float in, int seed, int body, int hot) {
        Vector3f r = new Vector3f(), t = new Vector3f();
        for (int slot = 0; slot < TONGUE_SLOTS; slot++) {
            // each slot restarts every PERIOD with fresh randomly-picked geometry
            float raw = age + slot * (TONGUE_PERIOD_TICKS / (float) TONGUE_SLOTS);
            int generation = (int) (raw / TONGUE_PERIOD_TICKS);
            // Mixes seed, generation and slot, so every slot and every generation picks fresh
            // timing, angle, length and rise.
            int g = seed * 17 + generation * 131 + slot;
            // Scaled by 60 - 5 ticks, so with noise in 0..1 the 5-tick bolt ends inside its own
            // period.
            float fireAt = VelocityStreaks.noise(g, 0, 81) * (TONGUE_PERIOD_TICKS - TONGUE_LIFE_TICKS);
            // Ticks since this generation's bolt fired; the bolt shows only while this is in 0..5.
            float phase = raw - generation * TONGUE_PERIOD_TICKS - fireAt;
            if (phase < 0 || phase >= TONGUE_LIFE_TICKS) continue;
            float t01 = phase / TONGUE_LIFE_TICKS;
            // The argument reaches 1 a third of the way through the life, about 1.7 ticks.
            float grow = VelocityStreaks.easeOut(t01 * 3.0f);    // burst out immediately
            // Quadratic die-off: half-way through the life the alpha is down to 0.25.
            float wane = (1.0f - t01) * (1.0f - t01) * fade;
            float ang = VelocityStreaks.noise(g, 1, 82) * 2.0f * Mth.PI;
            float len = (TONGUE_LEN_MIN + (TONGUE_LEN_MAX - TONGUE_LEN_MIN) * VelocityStreaks.noise(g, 2, 83)) * grow;
            // A slope, not a height: the tip rises len × rise, e.g. 2.4 × 0.5 = 1.2 blocks.
            float rise = TONGUE_RISE_MIN + (TONGUE_RISE_MAX - TONGUE_RISE_MIN) * VelocityStreaks.noise(g, 3, 84);
            float x = Mth.cos(ang), z = Mth.sin(ang);
            r.set(x * radius, GROUND_Y, z * radius);
            t.set(x * (radius + len), GROUND_Y + len * rise, z * (radius + len));
            // Reseeds every 2 ticks, so a bolt changes shape two or three times in its 5-tick
            // life.
            int window = (int) (age / JITTER_WINDOW);
            VelocityStreaks.lightning(pose, vc, r, t, TONGUE_ROOT_HALF, TONGUE_SEGS, TONGUE_JITTER,
                    g * 7919 + window,
                    VfxColor.argb(alpha(TONGUE_ALPHA * wane, in), hot),
                    VfxColor.argb(alpha(TONGUE_ALPHA * 0.35f * wane, in), body));
        }
    }

    private static void ribs(PoseStack.Pose pose, VertexConsumer vc, float radius, float age,
                             float fade, float in, int seed, int window, int body, int hot) {
        int gen = (int) (age / RIB_REPICK_TICKS);
        float phase = age - gen * RIB_REPICK_TICKS;
        // Each 14-tick generation fades in over 3 ticks and out over the last 3, so the ribs blink
        // off between picks.
        float genFade = Math.min(VelocityStreaks.ramp(phase, RIB_EDGE_TICKS),
                VelocityStreaks.ramp(RIB_REPICK_TICKS - phase, RIB_EDGE_TICKS)) * fade;
        if (genFade <= 0.01f) return;
        int g = seed * 23 + gen * 977;
        // 4 × noise floors to 0..3, giving 6..9 ribs.
        int count = RIB_MIN + (int) (VelocityStreaks.noise(g, 0, 91) * (RIB_MAX - RIB_MIN + 1));
        // 58° in radians, about 1.012.
        float elev = Mth.HALF_PI * (RIB_TOP_ELEV_DEG / 90f);
        // Jitter scales with the field: at radius 8 it is 0.24 blocks.
        float jAmp = radius * RIB_JITTER_FRAC;
        Vector3f prev = new Vector3f(), cur = new Vector3f();
        for (int s = 0; s < count; s++) {
            float ang = VelocityStreaks.noise(g, s, 92) * 2.0f * Mth.PI;
            // Reseeded every window, keeping each rib between 55% and 100% brightness.
            float flicker = RIB_FLICKER_FLOOR + (1f - RIB_FLICKER_FLOOR) * VelocityStreaks.noise(g, s, 100 + window);
            float bolt = genFade * flicker;
            float x = Mth.cos(ang), z = Mth.sin(ang);
            // Includes the window, so each rib's shape reshuffles every 2 ticks within its
            // generation.
            int jSeed = g * 31 + s * 7 + window * 3;
            ribPoint(prev, 0, x, z, radius, elev, jAmp, jSeed);
            for (int k = 1; k <= RIB_SEGS; k++) {
                ribPoint(cur, k, x, z, radius, elev, jAmp, jSeed);
                // Fade is evaluated at both segment ends, so adjacent segments meet with matching
                // alpha.
                float t0 = ribFade(((float) (k - 1)) / RIB_SEGS);
                float t1 = ribFade(((float) k) / RIB_SEGS);
                // dim wide envelope first, then the bright core streak on top
                VelocityStreaks.streak(pose, vc, prev, cur,
                        RIB_HALO_HALF, RIB_HALO_HALF,
                        VfxColor.argb(alpha(RIB_HALO_ALPHA * bolt * t0, in), body),
                        VfxColor.argb(alpha(RIB_HALO_ALPHA * bolt * t1, in), body));
                VelocityStreaks.streak(pose, vc, prev, cur,
                        RIB_CORE_HALF, RIB_CORE_HALF,
                        VfxColor.argb(alpha(RIB_CORE_ALPHA * bolt * t0, in), hot),
                        VfxColor.argb(alpha(RIB_CORE_ALPHA * bolt * t1, in), hot));
                prev.set(cur);
            }
        }
    }

    /** Alpha falloff along a rib (0 root → 1 tip): full at the root, fading to nothing at the tip. */
    private static float ribFade(float u) {
        // Halfway up a rib the alpha is 0.25, and at the tip it is 0.
        float taper = 1f - u;
        return taper * taper;
    }

    /** One point along a rib: climbs in elevation from the rim up to {@code topElev} on a sphere of the
     *  field's radius, with tangential and radial jitter that is zero at the root. */
    private static void ribPoint(Vector3f out, int step, float ux, float uz, float radius,
                                 float topElev, float jAmp, int seed) {
        float u = (float) step / RIB_SEGS;
        float elev = u * topElev;
        // The points lie on a sphere of the field's radius. At the 58° top the height is about
        // 0.85r and the horizontal distance about 0.53r, e.g. 6.8 and 4.2 for radius 8.
        float ringR = radius * Mth.cos(elev);          // horizontal distance shrinks as the rib climbs
        float y = radius * Mth.sin(elev);
        // Zero at the root, so the rib starts exactly on the rim. Above it the envelope runs from
        // about 0.39 up to 1 near three quarters of the way, then to about 0.92 at the tip.
        float env = step == 0 ? 0f : Mth.sin(u * Mth.PI * 0.5f + 0.4f);
        float jx = VelocityStreaks.signed(seed, step, 11) * jAmp * env;   // tangential flicker
        float jy = VelocityStreaks.signed(seed, step, 23) * jAmp * env;   // radial flicker
        float rr = ringR + jy;
        // (ux, uz) is the outward direction and (-uz, ux) the tangent, so jx moves sideways and jy
        // moves in and out.
        out.set(ux * rr - uz * jx, y, uz * rr + ux * jx);
    }

    private static int alpha(float a, float intensity) {
        // Clamped so the colour's alpha byte stays in 0..255 after intensity scaling.
        return Mth.clamp(VfxDraw.ia(a, intensity), 0, 255);
    }
}
