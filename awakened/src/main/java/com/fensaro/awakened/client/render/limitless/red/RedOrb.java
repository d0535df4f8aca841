/*
 * Paints a glowing red orb into a LimitlessMesh from a few scalar controls, keeping no state
 * between calls: every shape is rebuilt from age and seeds, so the same seed draws the same orb
 * each frame. orb is the entry point. It derives one radius from the ORB tunable and the grow, pre
 * and fly phases. Then, by the body flag, it layers soft discs (glow), the stretched core
 * (orbBody), flame ribbons (wisps), streaks (sparks) and pulsing rings (shimmer). The body flag
 * splits the orb into a dark part and a bright part, so each can be sent to its own mesh.
 */
package com.fensaro.awakened.client.render.limitless.red;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.LimitlessShapes;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Lab;

import org.joml.Vector3f;

/**
 * Red's shared orb: a churning dark core under soft additive halos,
 * with drifting flame wisps, flung sparks and slow shimmer rings.
 * Drive it with ({@code grow}, {@code pre}, {@code fly}, {@code vis}):
 *
 * <ul>
 *   <li>{@code grow} 0→1 scales the orb from small to full size.</li>
 *   <li>{@code pre} 0→1 just before release — it tightens and heats up.</li>
 *   <li>{@code fly} 0→1 while airborne — the core stretches behind into
 *       a comet shape and the loose wisps and sparks calm down.</li>
 *   <li>{@code age} drives every inner flow; all motion is a function of
 *       it and of seeds.</li>
 * </ul>
 */
public final class RedOrb {

    // ---- palette (RGB) ----
    public static final int DEEP = 0x560008;
    public static final int CRIMSON = 0xD0061C;
    public static final int EMBER = 0xFF3A10;
    public static final int HOT = 0xFFB896;
    public static final int GLOW = 0xFF1406;
    public static final int HOT_PAINT = 0xFFEDE2;

    // ---- tunables ----
    public static final Lab.Value ORB = Lab.CLIENT.def("limitless.red.orb", 0.24, 0.05, 1.0, 0.01);
    /**
     * Scales the alpha of both bright blooms in the light part, together with vis.
     */
    public static final Lab.Value BLOOM = Lab.CLIENT.def("limitless.red.bloom", 1.0, 0.0, 3.0, 0.05);
    /**
     * Read through getI on every wisps call, so a changed value affects the next frame; the same
     * holds for SPARKS.
     */
    public static final Lab.Value WISPS = Lab.CLIENT.def("limitless.red.wisps", 7.0, 0.0, 20.0, 1.0);
    public static final Lab.Value SPARKS = Lab.CLIENT.def("limitless.red.sparks", 9.0, 0.0, 30.0, 1.0);
    public static final Lab.Value SHIMMER = Lab.CLIENT.def("limitless.red.shimmer", 0.08, 0.0, 1.0, 0.01);
    /**
     * Multiplied by fly before it reaches orbBody, so the comet tail exists only while airborne.
     */
    public static final Lab.Value STRETCH = Lab.CLIENT.def("limitless.red.stretch", 2.2, 0.0, 6.0, 0.1);
    private static final String K = "limitless.red.";

    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Points per wisp ribbon; s steps from 0 to 1 over them by dividing by RIBBON - 1, so this
     * must stay at least 2.
     */
    private static final int RIBBON = 12;

    private RedOrb() {
    }

    // ---- 1. deterministic per-primitive noise ----

    /** Stable hash of ({@code seed},{@code salt}) in [0,1). */
    public static float h(long seed, int salt) {
        // Each user takes its own salts on a seed (glow 1-3, shimmer 4-5, wisps and sparks their
        // own ranges), so draws for one seed do not repeat each other.
        return SpaceBend.hash(seed, salt);
    }

    /** Ramp {@code a}->{@code b} by {@code t}, RGB only. */
    public static int rgb(int a, int b, float t) {
        // Both ends get alpha 1 so the mix only blends colour, and the mask keeps the low 24 bits,
        // giving a plain RGB value that rgba can pair with a new alpha.
        return LimitlessMesh.mix(LimitlessMesh.rgba(a, 1f), LimitlessMesh.rgba(b, 1f), t) & 0xFFFFFF;
    }

    /** Rotates {@code v} about {@code axis} by {@code ang}; exact when
     *  {@code v} is perpendicular to the unit {@code axis}. */
    private static Vector3f turn(Vector3f v, Vector3f axis, float ang, Vector3f out) {
        // Uses v·cos + (axis × v)·sin, which is Rodrigues' rotation without its axis·(axis·v)
        // term; that term is zero when v is perpendicular to axis, and wisps always builds its
        // axis perpendicular to the start direction.
        float c = (float) Math.cos(ang);
        float s = (float) Math.sin(ang);
        // Components of axis × v.
        float cx = axis.y * v.z - axis.z * v.y;
        float cy = axis.z * v.x - axis.x * v.z;
        float cz = axis.x * v.y - axis.y * v.x;
        return out.set(v.x * c + cx * s, v.y * c + cy * s, v.z * c + cz * s);
    }

    /** A random unit direction on the sphere ({@code salt}, {@code salt}+1):
     *  equal-area. Written into {@code out}. */
    public static Vector3f randomDir(long seed, int salt, Vector3f out) {
        // A uniform height plus a uniform angle gives an even spread over the sphere; for example
        // h = 0.5 gives z = 0, a point on the equator with ring radius 1.
        float z = 2 * h(seed, salt) - 1;
        float a = TAU * h(seed, salt + 1);
        // max(0, ...) keeps rounding from passing a tiny negative number to sqrt when z is near
        // ±1.
        float r = (float) Math.sqrt(Math.max(0, 1 - z * z));
        return out.set(r * (float) Math.cos(a), z, r * (float) Math.sin(a));
    }

    // ---- 2. glow: the shared soft disc ----

    /**
     * A camera-facing soft disc: color runs {@code rgbIn} → {@code rgbOut}
     * from the centre outwards and alpha falls off as
     * {@code (1 - t)^power}. Four rings; {@code lump} adds seeded,
     * slowly moving bumps to the outline.
     */
    public static void glow(LimitlessMesh m, Vector3f c, float r, int rgbIn, int rgbOut,
            float a, float power, float lump, long seed, float age) {
        // Near-invisible or near-zero-size discs emit no geometry at all.
        if (a <= 0.004f || r <= 0.001f) {
            return;
        }
        Vector3f[] ax = LimitlessMesh.billboardAxes(c);
        int rings = 4;
        int segs = 20;
        // Per-seed phases, so two discs with different seeds get differently placed bumps.
        float p1 = TAU * h(seed, 1);
        float p2 = TAU * h(seed, 2);
        float p3 = TAU * h(seed, 3);
        Vector3f[] prev = new Vector3f[segs + 1];
        Vector3f[] cur = new Vector3f[segs + 1];
        float[] cs = new float[segs + 1];
        float[] sn = new float[segs + 1];
        float[] rr = new float[segs + 1];
        for (int j = 0; j <= segs; j++) {
            float th = TAU * j / segs;
            cs[j] = (float) Math.cos(th);
            sn[j] = (float) Math.sin(th);
            // The weights sum to 1, so n stays in [-1, 1] and the outline stays within r·(1 ±
            // lump); with lump 0.15 that is 0.85r to 1.15r. At j = segs the angle is TAU, and
            // whole-number multiples of TAU give the same sines as j = 0, so the outline closes
            // without a seam.
            float n = 0.55f * (float) Math.sin(3 * th + p1 + age * 0.15f)
                    + 0.30f * (float) Math.sin(5 * th + p2 - age * 0.22f)
                    + 0.15f * (float) Math.sin(9 * th + p3 + age * 0.30f);
            rr[j] = r * (1 + lump * n);
            prev[j] = c; // fan from the centre
        }
        // The centre takes the inner colour at the full alpha a.
        int prevC = LimitlessMesh.rgba(rgbIn, a);
        for (int k = 1; k <= rings; k++) {
            // The rings sit at 0.25, 0.5, 0.75 and 1.0 of each spoke's radius.
            float t = (float) k / rings;
            // At the last ring t = 1, so its alpha is 0 and the edge fades out completely; with
            // power 1.6 the half-way ring keeps about a third of a.
            int col = LimitlessMesh.rgba(rgb(rgbIn, rgbOut, t), a * (float) Math.pow(1 - t, power));
            for (int j = 0; j <= segs; j++) {
                float d = rr[j] * t;
                cur[j] = new Vector3f(c).add(
                        (ax[0].x * cs[j] + ax[1].x * sn[j]) * d,
                        (ax[0].y * cs[j] + ax[1].y * sn[j]) * d,
                        (ax[0].z * cs[j] + ax[1].z * sn[j]) * d);
            }
            for (int j = 0; j < segs; j++) {
                // The first ring has no inner ring yet, so it is a triangle fan from the centre;
                // each later ring is a band of quads joined to the ring before it.
                if (k == 1) {
                    m.tri(c, prevC, cur[j], col, cur[j + 1], col);
                } else {
                    m.quad(prev[j], prevC, prev[j + 1], prevC, cur[j + 1], col, cur[j], col);
                }
            }
            // Swapping the two arrays lets this ring become the next ring's inner edge, and the
            // old array is overwritten on the next pass.
            Vector3f[] tp = prev;
            prev = cur;
            cur = tp;
            prevC = col;
        }
    }

    /** One thin, wavy, camera-facing ring of radius {@code r} and
     *  half-width {@code half}, bright in the middle and clear at both
     *  edges. The seed gives each ring its own wobble. */
    public static void shimmer(LimitlessMesh m, Vector3f c, float r, float half,
            int rgb, float a, long seed, float age) {
        if (a <= 0.004f) {
            return;
        }
        Vector3f[] ax = LimitlessMesh.billboardAxes(c);
        int segs = 40;
        float p1 = TAU * h(seed, 4);
        float p2 = TAU * h(seed, 5);
        // The previous spoke's inner, middle and outer points; they stay null on the first spoke,
        // which only seeds them.
        Vector3f pi = null;
        Vector3f pm = null;
        Vector3f po = null;
        // The middle line is opaque and both edges have zero alpha, so each of the two quads per
        // step blends into a soft line.
        int mid = LimitlessMesh.rgba(rgb, a);
        int edge = LimitlessMesh.rgba(rgb, 0f);
        for (int j = 0; j <= segs; j++) {
            float th = TAU * j / segs;
            // The wobble terms add up to at most ±14% of r; half is not scaled by the wobble.
            float rr = r * (1 + 0.09f * (float) Math.sin(4 * th + p1 + age * 0.4f)
                    + 0.05f * (float) Math.sin(7 * th + p2 - age * 0.6f));
            float cx = (float) Math.cos(th);
            float sx = (float) Math.sin(th);
            Vector3f u = new Vector3f(ax[0]).mul(cx).add(ax[1].x * sx, ax[1].y * sx, ax[1].z * sx);
            Vector3f ni = new Vector3f(u).mul(rr - half).add(c);
            Vector3f nm = new Vector3f(u).mul(rr).add(c);
            Vector3f no = new Vector3f(u).mul(rr + half).add(c);
            if (pi != null) {
                m.quad(pi, edge, ni, edge, nm, mid, pm, mid);
                m.quad(pm, mid, nm, mid, no, edge, po, edge);
            }
            pi = ni;
            pm = nm;
            po = no;
        }
    }

    // ---- 3. THE shared orb ----

    /**
     * The orb, posed at {@code c}. {@code body} selects the part to
     * paint: body = dark halo, core, core disc and the dark wisps and
     * sparks; otherwise the bright blooms, hot disc, bright wisps, sparks
     * and shimmer rings. {@code vis} is the whole orb's opacity.
     */
    public static void orb(LimitlessMesh m, boolean body, Vector3f c, Vector3f fwd,
            float age, float grow, float pre, float fly, float vis, long seed) {
        if (vis <= 0.01f) {
            // An orb at or below 1% opacity draws nothing.
            return; // an invisible orb paints nothing
        }
        // With ORB at 0.24: grow 0 gives 0.072, grow 1 gives 0.24, full pre shrinks that to 0.204,
        // and full fly (without pre) enlarges it to 0.288.
        float r = ORB.getF() * (0.30f + 0.70f * grow) * (1 - 0.15f * pre)
                * (1 + 0.20f * fly);
        // heat rises with pre and stays high through the flight.
        float heat = Math.max(pre, fly);
        // At fly = 1, calm is 0, so wisps and sparks return early and the shimmer alpha is 0.
        float calm = vis * (1 - fly);    // loose spark fields rest once flying
        if (body) {
            // Uses seed * 3 + 1 so the lumps of the dark halo differ from those of the bright
            // blooms, which use seed.
            glow(m, c, r * (2.4f + 0.6f * heat), CRIMSON, DEEP, 0.55f * vis,
                    1.6f, 0.15f, seed * 3 + 1, age);
            wisps(m, true, c, r, age, pre, calm, seed);
            orbBody(m, c, r, fwd, STRETCH.getF() * fly, age, vis);
            // The hot centre disc is added after the core in the same mesh, fading from
            // near-opaque to fully transparent at its edge.
            m.disc(c, r * (0.5f + 0.15f * heat), 16,
                    LimitlessMesh.rgba(HOT_PAINT, 0.95f * vis),
                    LimitlessMesh.rgba(EMBER, 0f));
            sparks(m, true, c, r, age, calm, seed);
        } else {
            float bloom = BLOOM.getF() * vis;
            // one wide faint bloom, then a brighter tighter one under it
            glow(m, c, r * (7.0f + 2.0f * heat), GLOW, GLOW, 0.28f * bloom, 2.2f, 0f, seed, age);
            glow(m, c, r * 3.0f, GLOW, EMBER, 0.50f * bloom, 1.4f, 0f, seed, age);
            m.disc(c, r * (0.85f + 0.3f * heat), 16,
                    LimitlessMesh.rgba(HOT, (0.35f + 0.30f * heat) * vis),
                    LimitlessMesh.rgba(GLOW, 0f));
            wisps(m, false, c, r, age, pre, calm, seed);
            sparks(m, false, c, r, age, calm, seed);
            // the shimmer: 2 expanding ring pulses, half a cycle apart
            float sh = SHIMMER.getF() * calm * grow;
            for (int k = 0; k < 2; k++) {
                // u cycles over every 9 units of age, with the second ring half a cycle behind.
                // Its radius grows from 2r to 6r, and sin(πu) makes it appear and vanish smoothly;
                // at age 4.5 ring 0 is at 4r at full strength while ring 1 is at its start with
                // zero alpha.
                float u = Ease.frac(age / 9f + k * 0.5f);
                shimmer(m, c, r * (2f + 4f * u) * (1f - 0.3f * pre), r * 0.25f,
                        GLOW, sh * (float) Math.sin(Math.PI * u), seed + k, age);
            }
        }
    }

    // ---- 4. the blob: the churning core ----

    /** The orb's core: a wobbling sphere whose trailing side stretches
     *  along {@code -fwd} (the leading side only slightly) by
     *  {@code stretch}. Color runs deep maroon at the rim to crimson where
     *  it faces the viewer, with drifting ember lobes churning over it. */
    private static void orbBody(LimitlessMesh m, Vector3f c, float r, Vector3f fwd,
            float stretch, float age, float vis) {
        // The two axes around fwd give each surface normal an azimuth for the churn pattern.
        Vector3f[] ax = LimitlessMesh.planeAxes(fwd);
        LimitlessShapes.blob(m, c, fwd, (float) Math.PI, 10, 18, true, n -> {
            // along is n·fwd: -1 at the trailing pole, +1 at the leading pole, 0 around the sides.
            float along = n.dot(fwd);
            // the skin crawls
            float wob = 1 + 0.10f * (float) Math.sin(n.x * 7 + age * 1.3f)
                    * (float) Math.sin(n.y * 6 - age * 1.1f);
            // trailing side stretches fully, leading side at 15%
            float s = along < 0 ? stretch * along * along
                    : 0.15f * stretch * along * along;
            return r * wob * (1 + s);
        }, (n, facing) -> {
            // churn: lobes drifting around the flight axis
            float az = (float) Math.atan2(n.dot(ax[1]), n.dot(ax[0]));
            // The dot product is clamped so rounding cannot push acos out of its [-1, 1] domain.
            float polar = (float) Math.acos(Math.max(-1f, Math.min(1f, n.dot(fwd))));
            float churn = 0.5f + 0.5f * (float) Math.sin(
                    az * 3 + polar * 5 - age * 1.1f);
            // facing=1 → faces the viewer, 0 → rim
            float f = Math.max(0, facing);
            // f^0.6 lifts the midtones: f = 0.5 gives about 0.66, a 71% crimson mix, while the rim
            // (f = 0) keeps only 15% crimson.
            int col = LimitlessMesh.mix(LimitlessMesh.rgba(DEEP, 1f),
                    LimitlessMesh.rgba(CRIMSON, 1f), 0.15f + 0.85f
                            * (float) Math.pow(f, 0.6));
            // Multiplying by f makes the ember lobes vanish toward the rim, so they show only on
            // the side facing the viewer.
            col = LimitlessMesh.mix(col, LimitlessMesh.rgba(EMBER, 1f), churn * f * 0.55f);
            return LimitlessMesh.fade(col, 0.97f * vis);
        });
    }

    // ---- 5. wisps: flame tongues drifting off the surface ----

    /** Seeded arcs of flame curling off the shell, one ribbon each: every
     *  wisp leaves the orb, sweeps around and out, and fades on its own
     *  cycle; {@code tight} speeds the cycles up and pulls them in. In the
     *  body part the flame runs crimson to deep maroon along its length. */
    private static void wisps(LimitlessMesh m, boolean body, Vector3f c,
            float r, float age, float tight, float vis, long seed) {
        if (vis <= 0.01f) {
            return;
        }
        // These scratch arrays are refilled for every wisp and handed to ribbon before the next
        // wisp overwrites them.
        Vector3f[] pts = new Vector3f[RIBBON];
        float[] w = new float[RIBBON];
        int[] col = new int[RIBBON];
        Vector3f d0 = new Vector3f();
        Vector3f axis = new Vector3f();
        Vector3f tmp = new Vector3f();
        int n = WISPS.getI();
        for (int k = 0; k < n; k++) {
            // Per-wisp seed; its salts 1 and 2 fix the period and phase, which stay the same
            // across cycles.
            long sk = seed * 131 + k;
            float period = 6f + 4f * h(sk, 1); // 6-10 cycle
            // tight (pre) runs the clock up to 1.6× faster, and the seeded offset keeps the wisps
            // out of step with each other.
            float clock = age * (1 + 0.6f * tight) + h(sk, 2) * period;
            // cyc counts whole cycles and local is the time within the current one; for example
            // period 8 and clock 19 give cyc 2, local 3, u 0.375.
            long cyc = (long) Math.floor(clock / period);
            float local = clock - cyc * period;
            float u = local / period;
            float env = Ease.envelope(local, 1.5f, period, 2.5f) * vis;
            if (env <= 0.01f) {
                continue;
            }
            // fresh direction every cycle
            long sc = sk * 7919 + cyc;
            Vector3f d = randomDir(sc, 3, d0);
            // rotation axis perpendicular to the start direction, so the
            // arc keeps skimming around the sphere
            Vector3f jit = randomDir(sc, 6, tmp);
            // d × jit is perpendicular to d, so turn stays exact; if jit is nearly parallel to d,
            // the cross with the world up axis is used instead.
            Vector3f nrm = axis.set(d).cross(jit);
            if (nrm.lengthSquared() < 1e-4f) {
                nrm.set(0, 1, 0).cross(d);
            }
            nrm.normalize();
            // The curl turns 1.4 to 2.6 radians with a random sign.
            float sweep = (1.4f + 1.2f * h(sc, 8)) * (h(sc, 9) > 0.5f ? 1 : -1);
            float reach = r * (1.2f + 1.6f * h(sc, 10)) * (1f - 0.45f * tight);
            for (int i = 0; i < RIBBON; i++) {
                float s = (float) i / (RIBBON - 1);
                // The angle grows along the ribbon and over the cycle, so the whole arc keeps
                // curling while it lives.
                float ang = sweep * (s * 0.8f + u * 0.9f);
                // The base starts just outside the shell at 1.02r, and the distance grows with s²,
                // so the tip flares out; at s = 1, u = 1 it sits reach beyond the base.
                float rho = r * 1.02f + reach * s * s * (0.4f + 0.6f * u);
                pts[i] = turn(d, nrm, ang, new Vector3f()).mul(rho).add(c);
                // Width falls to 0 at the tip and narrows to 70% by the end of the cycle.
                float taper = (1 - s) * (0.7f + 0.3f * (1 - u));
                if (body) {
                    w[i] = r * 0.30f * taper;
                    col[i] = LimitlessMesh.rgba(rgb(CRIMSON, DEEP, s),
                            env * 0.95f * (1 - 0.4f * s));
                } else {
                    w[i] = r * 0.09f * taper;
                    col[i] = LimitlessMesh.rgba(EMBER, env * 0.85f * (1 - s));
                }
            }
            m.ribbon(pts, w, col, RIBBON);
        }
    }

    // ---- 6. sparks: little streaks flung off the surface ----

    /** Small streaks flying straight out from the shell along seeded
     *  directions, each on its own cycle, fading in and out. */
    private static void sparks(LimitlessMesh m, boolean body, Vector3f c,
            float r, float age, float vis, long seed) {
        if (vis <= 0.01f) {
            return;
        }
        Vector3f d = new Vector3f();
        int n = SPARKS.getI();
        for (int k = 0; k < n; k++) {
            // A multiplier different from the one in wisps, so sparks draw other values than wisps
            // from the same seed.
            long sk = seed * 977 + k;
            float period = 5f + 4f * h(sk, 1);
            // Unlike wisps, the clock is not sped up by pre.
            float clock = age + h(sk, 2) * period;
            long cyc = (long) Math.floor(clock / period);
            float u = (clock - cyc * period) / period;
            float env = Ease.envelope(clock - cyc * period, 1f, period, 2f) * vis;
            if (env <= 0.01f) {
                continue;
            }
            // Each cycle uses a fresh seed, so a spark leaves in a new direction every time.
            randomDir(sk * 31 + cyc, 3, d);
            // The head starts at 1.1r and moves out by 3.5r times Ease.out(u, 1.6).
            float d0 = r * (1.1f + 3.5f * Ease.out(u, 1.6f));
            // The tail is 0.8r to 1.6r long and halves by the end of the cycle.
            float d1 = d0 + r * (0.8f + 0.8f * h(sk, 5)) * (1 - 0.5f * u);
            Vector3f a = new Vector3f(d).mul(d0).add(c);
            Vector3f b = new Vector3f(d).mul(d1).add(c);
            if (body) {
                // The inner end a gets zero alpha and the outer end b the colour, so each streak
                // fades toward the orb.
                m.streak(a, b, 0.004f, 0.028f,
                        LimitlessMesh.rgba(DEEP, 0f), LimitlessMesh.rgba(CRIMSON, env * 0.9f));
            } else {
                m.streak(a, b, 0.002f, 0.012f,
                        LimitlessMesh.rgba(EMBER, 0f), LimitlessMesh.rgba(HOT, env * 0.8f));
            }
        }
    }
}
