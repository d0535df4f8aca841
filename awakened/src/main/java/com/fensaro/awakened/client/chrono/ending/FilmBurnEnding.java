/*
 * Draws an ending in which a spherical shell fades from glass into a film that blisters, scorches,
 * chars and burns away, then sheds drifting scraps. Per field, an async Noise job computes rag,
 * lobe and mottle values on an icosphere. burn() waits for that job and bakes a Burn of per-vertex
 * arrival values, blister distances and scrap seeds, cached until the origin or the settings stamp
 * changes. Each frame, clock() and front() turn the stop moment into a front position, and film()
 * compares every vertex's arrival with it, clipping faces that straddle band edges. prepare() can
 * start the noise early so drawing need not block.
 */
package com.fensaro.awakened.client.chrono.ending;

import com.fensaro.awakened.client.chrono.ChronoFxClient;
import com.fensaro.awakened.client.chrono.ChronoTimeStop;
import com.fensaro.awakened.client.render.ChronoGlass;
import com.fensaro.awakened.client.render.CrackWeb;
import com.fensaro.awakened.content.chronokinetic.ChronoSounds;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The film-burn ending: the glass dome tones into a translucent film that
 * blisters, chars behind a ragged burn front and sheds drifting scraps.
 */
public final class FilmBurnEnding {

    /** Clock time over which the glass dome cross-fades into the film. */
    static final Lab.Value TONE = Lab.CLIENT.def("chrono.stop.burn.tone", 3.0, 0.5, 15.0, 0.5);

    /** Clock time at which the blisters start darkening. */
    static final Lab.Value BLISTER = Lab.CLIENT.def("chrono.stop.burn.blister_from", 5.0, 0.0, 15.0, 0.5);

    /** Clock time at which the burn front starts moving. */
    static final Lab.Value OPEN = Lab.CLIENT.def("chrono.stop.burn.open_at", 9.0, 0.0, 15.0, 0.5);

    /** Clock time at which the film is fully burnt away. */
    static final Lab.Value GONE = Lab.CLIENT.def("chrono.stop.burn.gone_at", 15.0, 1.0, 30.0, 0.5);

    /** The front's progress: ((c − OPEN) / (GONE − OPEN)) ^ EASE. */
    static final Lab.Value EASE = Lab.CLIENT.def("chrono.stop.burn.ease", 1.6, 0.5, 4.0, 0.05);

    /** Base alpha of the unburnt film. */
    static final Lab.Value PRINT = Lab.CLIENT.def("chrono.stop.burn.print", 0.18, 0.0, 1.0, 0.01);

    /** Extra film alpha at grazing angles, so the shell reads as curved. */
    static final Lab.Value PRINT_EDGE = Lab.CLIENT.def("chrono.stop.burn.print_edge", 0.16, 0.0, 1.0, 0.01);

    /** Per-point print mottle: how much one stretch of unburnt film modulates another. */
    static final Lab.Value MOTTLE = Lab.CLIENT.def("chrono.stop.burn.mottle", 0.14, 0.0, 0.6, 0.01);

    /** Width of the charred band behind the front, in blocks of surface. */
    static final Lab.Value CHAR = Lab.CLIENT.def("chrono.stop.burn.char", 0.4, 0.02, 3.0, 0.02);

    /** Width of the scorch ramp ahead of the charred band, in blocks of surface. */
    static final Lab.Value SCORCH = Lab.CLIENT.def("chrono.stop.burn.scorch", 1.0, 0.0, 6.0, 0.05);

    /** Width of the glowing rim along the burn edge. */
    static final Lab.Value RIM = Lab.CLIENT.def("chrono.stop.burn.rim", 0.05, 0.005, 0.5, 0.005);

    /** Alpha of the glowing rim. See {@link #RIM}. */
    static final Lab.Value RIM_ALPHA = Lab.CLIENT.def("chrono.stop.burn.rim_alpha", 0.9, 0.0, 1.0, 0.01);

    /** Amplitude of the ragged noise on the burn front. */
    static final Lab.Value JAG = Lab.CLIENT.def("chrono.stop.burn.jag", 1.1, 0.0, 5.0, 0.05);

    /** Noise feature size; larger values give coarser rags. */
    static final Lab.Value FEATURE = Lab.CLIENT.def("chrono.stop.burn.feature", 1.3, 0.2, 10.0, 0.1);

    /** Amplitude of the large-scale lobes in the arrival field. */
    static final Lab.Value LOBE = Lab.CLIENT.def("chrono.stop.burn.lobe", 0.25, 0.0, 1.5, 0.01);

    /** Number of ignition points on the shell. */
    static final Lab.Value BLISTERS = Lab.CLIENT.def("chrono.stop.burn.blisters", 3.0, 1.0, 6.0, 1.0);

    /** Blister radius scale, in blocks of surface. */
    static final Lab.Value BLISTER_SIZE = Lab.CLIENT.def("chrono.stop.burn.blister_size", 1.9, 0.2, 6.0, 0.05);

    /** Arrival delay added per successive ignition point. */
    static final Lab.Value STAGGER = Lab.CLIENT.def("chrono.stop.burn.stagger", 0.1, 0.0, 1.0, 0.01);

    /** Target mesh edge length; picks the icosphere detail. */
    static final Lab.Value MESH_EDGE = Lab.CLIENT.def("chrono.stop.burn.mesh_edge", 0.6, 0.2, 4.0, 0.05);

    /** Number of scraps shed by the film. */
    static final Lab.Value SCRAPS = Lab.CLIENT.def("chrono.stop.burn.scraps", 22.0, 0.0, 60.0, 1.0);

    /** Scrap lifetime, in clock time. */
    static final Lab.Value SCRAP_LIFE = Lab.CLIENT.def("chrono.stop.burn.scrap_life", 9.0, 2.0, 40.0, 0.5);

    /** Scrap length, scaled with the shell radius. */
    static final Lab.Value SCRAP_SIZE = Lab.CLIENT.def("chrono.stop.burn.scrap_size", 0.7, 0.05, 2.0, 0.01);

    /** Scrap fall rate once it has picked up speed. */
    static final Lab.Value SCRAP_FALL = Lab.CLIENT.def("chrono.stop.burn.scrap_fall", 0.09, 0.0, 1.0, 0.005);

    /** Sideways sway amplitude of scraps. */
    static final Lab.Value SCRAP_SWAY = Lab.CLIENT.def("chrono.stop.burn.scrap_sway", 0.35, 0.0, 3.0, 0.05);

    /**
     * Colours as 0xRRGGBB without alpha; argb() adds the alpha at draw time.
     */
    private static final int PRINT_RGB = 0xD9B98A;
    private static final int SCORCH_RGB = 0x7C4E26;
    private static final int CHAR_RGB = 0x24160B;
    private static final int RIM_RGB = 0xFFAA45;
    /**
     * Alpha the film moves toward as it chars or scorches; see filmColor.
     */
    private static final float CHAR_ALPHA = 0.92f;
    private static final float SCORCH_ALPHA = 0.7f;

    /** Lowest vertex height counted when normalizing the arrival field. */
    private static final float VISIBLE_FROM = -0.05f;

    /**
     * Baked burn per field, keyed weakly so an entry drops once its effect is collected; a Burn
     * holds no reference back to the field.
     */
    private static final Map<ChronoFxClient.Effect, Burn> BURNS = new WeakHashMap<>();

    /** Noise computations per field, see {@link #pending}. */
    private static final Map<ChronoFxClient.Effect, Pending> NOISE = new WeakHashMap<>();

    /** A noise computation in flight, tagged with the settings stamp it was made for. */
    private record Pending(long stamp, CompletableFuture<Noise> noise) {
    }

    /**
     * No instances; everything is static.
     */
    private FilmBurnEnding() {
    }

    public static void preloadLabKeys() {
        HeldImpactLook.tailTicks();
    }

    /**
     * Ticks the ending needs after release: the burn from OPEN to GONE plus
     * the scrap run, with some margin.
     */
    public static int tailTicks() {
        // The burn window GONE − OPEN (zero if OPEN lies past GONE) plus 1.3 times the scrap life,
        // which covers the longest scrap (up to 1.25× life) born at GONE. With defaults: 6 + 11.7
        // = 17.7, rounded up to 18, plus 2 gives 20.
        return Mth.ceil(Math.max(0f, GONE.getF() - OPEN.getF()) + SCRAP_LIFE.getF() * 1.3f) + 2;
    }

    /**
     * The ending's clock: the stop's progress while held, then at least OPEN
     * plus the time since release.
     */
    static float clock(StopMoment m) {
        // While held, the clock follows the stop's own progress r, floored at zero, so the tone
        // and the blisters can advance before release.
        if (!m.released()) {
            return Math.max(0f, m.r());
        }
        // After release the clock jumps to at least OPEN, so the front starts moving at once, and
        // then adds the time since release; for example r = 4, OPEN = 9, since = 2 gives 11.
        return Math.max(m.r(), OPEN.getF()) + m.since();
    }

    /** The burn front's position in the normalized arrival field, eased. */
    private static float front(float c, float charU) {
        float open = OPEN.getF();
        // t runs from 0 to 1 across OPEN..GONE; the window is floored at 0.5 so a GONE at or
        // before OPEN cannot divide by zero or flip the sign.
        float t = (c - open) / Math.max(0.5f, GONE.getF() - open);
        if (t < 0f) {
            return -1e9f; // not yet burning: everything is print
        }
        if (t >= 1f) {
            return 1e9f; // fully spent: everything is burnt away
        }
        // The eased progress is stretched by 1 + charU so that near t = 1 the front passes the
        // last vertex (u = 1) by a whole char band and nothing is left in char. For example OPEN
        // 9, GONE 15, c = 12 gives t = 0.5, and with EASE 1.6 about 0.33·(1 + charU).
        return (float) Math.pow(t, Math.max(0.1f, EASE.getF())) * (1f + charU);
    }

    /**
     * Draws the ending for one field: the glass dome fading into the burning
     * film, then the scraps.
     */
    public static void world(StopDraw d, ChronoFxClient.Effect field) {
        StopMoment m = StopMoment.of(field, d.partialTick());
        float c = clock(m);
        Vec3 centre = d.rel(field.pos);
        // Dome strength uses endAge once the field has ended and the partial-tick age before that;
        // zero or less returns before anything is drawn, scraps included.
        float formed = ChronoTimeStop.dome(field.ended() ? field.endAge() : field.age(d.partialTick()));
        if (formed <= 0f) {
            return;
        }
        // Fetches or rebuilds the baked burn; this can block on the noise job if prepare() did not
        // start it early enough.
        Burn burn = burn(field);

        // Once the clock reaches GONE, neither glass nor film is drawn, only scraps.
        if (c < GONE.getF()) {
            // k eases from 0 to 1 over TONE units of clock by smoothstep. The glass gets formed·(1
            // − k) and the film formed·k, so at TONE 3 and c = 1.5 each is drawn at half strength.
            float k = smooth(c / Math.max(0.5f, TONE.getF()));
            if (k < 1f) {
                ChronoGlass.dome(d.pose(), d.vc(), d.layer(), centre, field.radius, formed * (1f - k));
            }
            if (k > 0f) {
                film(d, burn, centre, field.radius, c, formed * k);
            }
        }
        // Scraps keep drifting after the film is gone.
        scraps(d, burn, centre, field.radius, c);
    }

    /** True until the stop is released. */
    public static boolean photograph(StopMoment m) {
        return !m.released();
    }

    /** Plays the burn sound when the stop is released. */
    public static void released(ClientLevel level, ChronoFxClient.Effect field) {
        ChronoSounds.stopBurn().playLocal(level, field.pos, 1.0f, 1.0f);
    }

    private static void film(StopDraw d, Burn b, Vec3 centre, float radius, float c, float alpha) {
        ChronoGlass.Icosphere mesh = b.mesh;
        // Vertices are stored flat as x,y,z triples, so the vertex count is a third of the array.
        int nv = mesh.verts.length / 3;
        // CHAR is a surface width in blocks; dividing by span converts it to normalized arrival
        // units, for example 0.4 / 18 ≈ 0.022 for a span of 18.
        float charU = CHAR.getF() / b.span; // char band width in arrival units
        // A vertex with gap = u − p below 0 is burnt away. Between 0 and charU it is in the char
        // band, and at charU or above it is still film.
        float p = front(c, charU);
        float cx = (float) centre.x;
        float cy = (float) centre.y;
        float cz = (float) centre.z;

        // The shared scratch buffers are overwritten here, so what they hold is valid only during
        // this call.
        Scratch sc = Scratch.of(nv);
        // Floored so that a SCORCH of 0 still divides safely and simply gives a hard edge.
        float scorchU = Math.max(0.0001f, SCORCH.getF() / b.span);
        // Computed once per frame for all blisters, not once per vertex.
        float[] blisterDark = blisterDarkness(b, c);
        // Film, scorch and char are drawn only in the body layer, and the other layer draws only
        // the rim line. Both layers need the positions and gaps filled in below.
        boolean body = d.layer() == ChronoGlass.Layer.BODY;

        for (int v = 0; v < nv; v++) {
            int i = v * 3;
            float nx = mesh.verts[i];
            float ny = mesh.verts[i + 1];
            float nz = mesh.verts[i + 2];
            float px = cx + nx * radius;
            float py = cy + ny * radius;
            float pz = cz + nz * radius;
            sc.pos[i] = px;
            sc.pos[i + 1] = py;
            sc.pos[i + 2] = pz;

            // gap is filled for every vertex in both layers because the rim pass reads it to find
            // the front's crossings.
            float gap = b.u[v] - p;
            sc.gap[v] = gap;

            if (body) {
                // Scorch darkens the film just ahead of the char band.
                float ahead = Mth.clamp(1f - (gap - charU) / scorchU, 0f, 1f);
                // Squared ramp: ahead is 1 at the char edge and 0 at charU + scorchU. Halfway out
                // it is 0.5, giving dark 0.25.
                float dark = ahead * ahead;
                // Each active blister can only deepen the darkness; the strongest of the scorch
                // and all blisters wins.
                for (int k = 0; k < b.blisters; k++) {
                    float dist = b.blisterDist[k][v];
                    float rad = blisterDark[k * 2 + 1];
                    if (rad > 0f && dist < rad) {
                        // s is 1 at the blister centre and 0 at its radius; s·(2 − s) eases out,
                        // so at half the radius s = 0.5 gives 0.75 of the blister's darkness.
                        float s = 1f - dist / rad;
                        dark = Math.max(dark, blisterDark[k * 2] * s * (2f - s));
                    }
                }
                sc.dark[v] = dark;
                // Grazing factor from the camera-relative position against the surface normal.
                float pl = Mth.sqrt(px * px + py * py + pz * pz);
                // A near-zero distance means the vertex sits at the viewpoint; it is treated as
                // facing, with no grazing boost.
                float face = pl < 1e-5f ? 1f
                        : Math.abs((px * nx + py * ny + pz * nz) / pl);
                // Squared so only the grazing edge brightens; a face value of 0.5 gives 0.25.
                float rim = 1f - face;
                sc.fres[v] = rim * rim;
                // Colours for the fast path of wholly unburnt faces are baked per vertex here;
                // clipped faces recompute theirs from interpolated attributes.
                sc.color[v] = filmColor(alpha, dark, sc.fres[v], b.mottle[v], false);
            }
        }

        if (body) {
            Clipper clip = sc.clip;
            // Faces are index triples, each classified by the smallest and largest gap of its
            // corners.
            for (int f = 0; f < mesh.faces.length; f += 3) {
                int ia = mesh.faces[f];
                int ib = mesh.faces[f + 1];
                int ic = mesh.faces[f + 2];
                float ga = sc.gap[ia];
                float gb = sc.gap[ib];
                float gc = sc.gap[ic];
                float lo = Math.min(ga, Math.min(gb, gc));
                float hi = Math.max(ga, Math.max(gb, gc));

                if (hi < 0f) {
                    continue; // wholly burnt away
                }
                if (lo >= charU) {
                    // wholly unburnt film
                    point(d.pose(), d.vc(), sc, ia);
                    point(d.pose(), d.vc(), sc, ib);
                    point(d.pose(), d.vc(), sc, ic);
                    continue;
                }
                // Straddling faces are loaded with their full attributes so that cut corners get
                // interpolated gap, dark, grazing and mottle.
                clip.load(sc, b, ia, ib, ic);
                // Saved because keep() consumes the polygon, and the char pass needs the original
                // triangle again.
                clip.save();
                // Keeps the part with gap ≥ charU.
                if (clip.keep(charU, 1f)) {
                    // Film part ahead of the char band.
                    clip.emit(d.pose(), d.vc(), alpha, false);
                }
                clip.restore();
                // Char part between the front and the char band's edge.
                if (clip.keep(0f, 1f) && clip.keep(charU, -1f)) {
                    clip.emit(d.pose(), d.vc(), alpha, true);
                }
            }
        }

        // The rim pass runs in the non-body layer, reusing the positions and gaps filled in above.
        if (!body) {
            // Glowing line where the burn front crosses each face.
            float width = RIM.getF();
            // Scaled by the same strength as the film, so the rim fades in with the tone.
            int rimColor = argb(alpha * RIM_ALPHA.getF(), RIM_RGB);
            // Holds the two crossing points of one face, three floats each.
            float[] q = new float[6];
            for (int f = 0; f < mesh.faces.length; f += 3) {
                int n = 0;
                // A front crosses a triangle on zero or two edges, so the search stops at two.
                for (int e = 0; e < 3 && n < 2; e++) {
                    int i = mesh.faces[f + e];
                    int j = mesh.faces[f + (e + 1) % 3];
                    float gi = sc.gap[i];
                    float gj = sc.gap[j];
                    // An edge crosses the front where its corners lie on opposite sides of gap 0.
                    if ((gi < 0f) != (gj < 0f)) {
                        // Linear root of gap along the edge; for gaps 0.2 and −0.6, t = 0.25.
                        float t = gi / (gi - gj);
                        q[n * 3] = Mth.lerp(t, sc.pos[i * 3], sc.pos[j * 3]);
                        q[n * 3 + 1] = Mth.lerp(t, sc.pos[i * 3 + 1], sc.pos[j * 3 + 1]);
                        q[n * 3 + 2] = Mth.lerp(t, sc.pos[i * 3 + 2], sc.pos[j * 3 + 2]);
                        n++;
                    }
                }
                // Faces the front touches only at a vertex, or not at all, give fewer than two
                // points and draw nothing.
                if (n == 2) {
                    ChronoGlass.billboard(d.pose(), d.vc(), q[0], q[1], q[2], q[3], q[4], q[5], width, rimColor, true);
                }
            }
        }
    }

    /** One mesh vertex with its precomputed film colour. */
    private static void point(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc, Scratch sc, int v) {
        // Uses the colour baked in film(); the three calls per face add one triangle.
        vc.addVertex(pose, sc.pos[v * 3], sc.pos[v * 3 + 1], sc.pos[v * 3 + 2]).setColor(sc.color[v]);
    }

    /**
     * Per blister at clock {@code c}: its darkness and its current radius in
     * blocks of surface, as pairs {@code {dark, radius}}.
     */
    private static float[] blisterDarkness(Burn b, float c) {
        // One pair per blister: the even slot holds darkness, the odd slot holds radius.
        float[] out = new float[b.blisters * 2];
        float from = BLISTER.getF();
        // Blisters grow over the span from BLISTER to OPEN, floored at 0.5.
        float span = Math.max(0.5f, OPEN.getF() - from);
        float size = BLISTER_SIZE.getF();
        for (int k = 0; k < b.blisters; k++) {
            // Each later blister starts 0.15 of that span after the one before. With BLISTER 5 and
            // OPEN 9, blister 1 begins at 5.6 and reaches g = 0.5 at 7.6.
            float g = Mth.clamp((c - from - k * 0.15f * span) / span, 0f, 1f);
            // The square root darkens quickly at first: g = 0.25 already gives 0.5.
            out[k * 2] = Mth.sqrt(g);
            // The radius starts at 0.4 of full size and grows linearly. Before its start a blister
            // has radius 0, which film() skips.
            out[k * 2 + 1] = g <= 0f ? 0f : size * b.blisterSize[k] * (0.4f + 0.6f * g);
        }
        return out;
    }

    /**
     * Film colour. {@code dark} is the burning depth [0 print … 1 char];
     * {@code fres} the grazing factor; {@code mottle} the per-point grain.
     * Char ignores the grazing factor.
     */
    private static int filmColor(float alpha, float dark, float fres, float mottle, boolean inChar) {
        if (inChar) {
            // Mottle from 0 to 1 shades the char from 0.85 to 1.15 of its colour.
            float shade = 0.85f + 0.3f * mottle;
            return argb(alpha * CHAR_ALPHA, scale(CHAR_RGB, shade));
        }
        // Film alpha rises from PRINT where the shell faces the viewer to PRINT + PRINT_EDGE at a
        // full grazing angle.
        float print = PRINT.getF() + PRINT_EDGE.getF() * fres;
        // Mottle maps to a brightness factor of 1 ± MOTTLE; with 0.14 that is 0.86 to 1.14.
        float tone = 1f + MOTTLE.getF() * (mottle - 0.5f) * 2f;
        int base = scale(PRINT_RGB, tone);
        int rgb;
        // Colour runs from print to scorch over dark 0..0.6, then from scorch to char over 0.6..1;
        // dark 0.3 is halfway from print to scorch.
        if (dark <= 0f) {
            rgb = base;
        } else if (dark < 0.6f) {
            rgb = mix(base, SCORCH_RGB, dark / 0.6f);
        } else {
            rgb = mix(SCORCH_RGB, CHAR_RGB, (dark - 0.6f) / 0.4f);
        }
        // Alpha moves from the print alpha toward the scorch alpha, or toward the char alpha from
        // dark 0.6 on, by dark^0.7; dark 0.3 goes about 0.43 of the way.
        float a = Mth.lerp((float) Math.pow(dark, 0.7), print, dark < 0.6f ? SCORCH_ALPHA : CHAR_ALPHA);
        return argb(alpha * a, rgb);
    }

    /**
     * Scraps shed by the burning film: each leaves once the front reaches its
     * spot, drifts outward, falls, sways and spins. The body layer draws dark
     * curled strips; the other layer draws glowing strokes for their first
     * moments.
     */
    private static void scraps(StopDraw d, Burn b, Vec3 centre, float radius, float c) {
        float life = SCRAP_LIFE.getF();
        float open = OPEN.getF();
        // Uses the same OPEN, GONE and EASE as front(), so scrap births line up with the front.
        float window = Math.max(0.5f, GONE.getF() - open);
        float ease = Math.max(0.1f, EASE.getF());
        float fall = SCRAP_FALL.getF();
        float sway = SCRAP_SWAY.getF();
        // Scrap size grows with the square root of radius over 9, never below 0.6 of SCRAP_SIZE; a
        // radius of 36 doubles it.
        float size = SCRAP_SIZE.getF() * Math.max(0.6f, Mth.sqrt(radius / 9f));
        boolean body = d.layer() == ChronoGlass.Layer.BODY;
        // Reused for the two ends of every segment.
        float[] pts = new float[12];
        for (int k = 0; k < b.scrapCount; k++) {
            int o = k * Burn.SCRAP_STRIDE;
            float u = b.scraps[o + 3];
            // Born when the eased front reaches the scrap's arrival value.
            float born = open + window * (float) Math.pow(Mth.clamp(u, 0f, 1f), 1f / ease);
            // The birth above inverts the front's easing: u = 0.5 with EASE 1.6 and the default
            // window gives born ≈ 9 + 6·0.648 ≈ 12.9. Life varies from 0.75 to 1.25 of SCRAP_LIFE
            // with the scrap's lifetime seed.
            float myLife = life * (0.75f + 0.5f * b.scraps[o + 4]);
            float t = c - born;
            // Not yet shed, or already expired.
            if (t < 0f || t > myLife) {
                continue;
            }
            // Alpha stays full until the last 35% of life (at least one unit), then ramps to 0.
            float fade = Mth.clamp((myLife - t) / Math.max(1f, myLife * 0.35f), 0f, 1f);
            // The fall speed, fall·(1 − e^(−t/3)), is zero at birth and about 63% of SCRAP_FALL by
            // t = 3.
            float drop = fall * (t - 3f * (1f - (float) Math.exp(-t / 3f))); // eases into a steady fall
            float phase = b.scraps[o + 5] * Mth.PI * 2f;
            // Drifts outward from the shell at 0.04 per unit of clock.
            float out = 0.04f * t;
            // The sway amplitude ramps in over the first 3 units, so a scrap leaves its spot
            // smoothly.
            float swayNow = sway * Mth.sin(0.45f * t + phase) * Mth.clamp(t / 3f, 0f, 1f);
            float dx = b.scraps[o];
            float dy = b.scraps[o + 1];
            float dz = b.scraps[o + 2];
            // Lateral basis = normalize(n × ŷ), degenerating to x̂ at the poles.
            float hx = -dz;
            float hz = dx;
            float hl = Mth.sqrt(hx * hx + hz * hz);
            if (hl < 1e-4f) {
                hx = 1f;
                hz = 0f;
                hl = 1f;
            }
            hx /= hl;
            hz /= hl;
            float x = (float) centre.x + dx * (radius + out) + hx * swayNow;
            float y = (float) centre.y + dy * (radius + out) - drop;
            float z = (float) centre.z + dz * (radius + out) + hz * swayNow;
            // Strip length varies from 0.6 to 1.2 of the scaled size.
            float s = size * (0.6f + 0.6f * b.scraps[o + 6]);
            // Long axis spins; the cross axis tilts back and forth.
            float spin = b.scraps[o + 7] * Mth.PI * 2f + (0.25f + 0.35f * b.scraps[o + 4]) * t;
            // Tilt shares the sway's frequency and phase, offset by 1.3, so rocking and swaying
            // stay linked.
            float tilt = 0.6f * Mth.sin(0.45f * t + phase + 1.3f);
            // Long axis a lies mostly horizontal and turns with spin, with a small vertical wobble
            // in ay.
            float ax = Mth.cos(spin);
            float az = Mth.sin(spin);
            float ay = 0.3f * Mth.sin(spin * 0.7f + phase);
            // Cross axis b starts horizontal and perpendicular to a's horizontal part, then is
            // tilted up by tilt.
            float bxXZ = -az;
            float bz = ax;
            float bx = bxXZ * Mth.cos(tilt);
            float by = Mth.sin(tilt);
            bz *= Mth.cos(tilt);
            // n = a × b; the strip's ends are bent along it.
            float nx = ay * bz - az * by; // strip normal, used for the curl
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            // Curl depth grows with l², so each end (l = ±0.5) lifts by 0.55·s·0.25 while the
            // middle stays put.
            float curl = 0.55f * s;
            // Body scraps are dark strips fading with fade; glowing strokes also fade linearly
            // over their first 2.5 units.
            int color = body ? argb(fade * 0.9f, CHAR_RGB)
                    : argb(fade * RIM_ALPHA.getF() * Mth.clamp(1f - t / 2.5f, 0f, 1f), RIM_RGB);
            if (!body && t > 2.5f) {
                continue; // the glow is gone
            }
            // Three segments along the long axis, curled into a quadratic arc.
            for (int seg = 0; seg < 3; seg++) {
                // l runs from −0.5 to 0.5 in thirds along the strip.
                float l0 = seg / 3f - 0.5f;
                float l1 = (seg + 1) / 3f - 0.5f;
                // Width varies ±30% around 0.28·s along the strip, shifted per scrap by its phase.
                float w0 = s * 0.28f * (0.7f + 0.3f * Mth.cos(l0 * 2.4f + phase));
                float w1 = s * 0.28f * (0.7f + 0.3f * Mth.cos(l1 * 2.4f + phase));
                float c0 = curl * l0 * l0;
                float c1 = curl * l1 * l1;
                // Writes this segment's two curled end points into pts.
                for (int e = 0; e < 2; e++) {
                    float l = e == 0 ? l0 : l1;
                    float cu = e == 0 ? c0 : c1;
                    pts[e * 3] = x + ax * l * s + nx * cu;
                    pts[e * 3 + 1] = y + ay * l * s + ny * cu;
                    pts[e * 3 + 2] = z + az * l * s + nz * cu;
                }
                // The body layer draws a filled quad; the other layer draws a thin billboard
                // stroke offset along b by the width.
                if (body) {
                    quadAcross(d.pose(), d.vc(), pts, bx, by, bz, w0, w1, color);
                } else {
                    ChronoGlass.billboard(d.pose(), d.vc(), pts[0] + bx * w0, pts[1] + by * w0,
                            pts[2] + bz * w0, pts[3] + bx * w1, pts[4] + by * w1, pts[5] + bz * w1,
                            RIM.getF() * 0.8f, color, true);
                }
            }
        }
    }

    /** Two triangles spanning one segment, widened along the cross axis. */
    private static void quadAcross(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer vc,
                                   float[] p, float bx, float by, float bz, float w0, float w1, int color) {
        // Each end is widened along b by its own half-width, so segments taper to match their
        // neighbours.
        float ax0 = p[0] - bx * w0, ay0 = p[1] - by * w0, az0 = p[2] - bz * w0;
        float ax1 = p[0] + bx * w0, ay1 = p[1] + by * w0, az1 = p[2] + bz * w0;
        float bx0 = p[3] - bx * w1, by0 = p[4] - by * w1, bz0 = p[5] - bz * w1;
        float bx1 = p[3] + bx * w1, by1 = p[4] + by * w1, bz1 = p[5] + bz * w1;
        // The two triangles share the diagonal from a0 to b1.
        vc.addVertex(pose, ax0, ay0, az0).setColor(color);
        vc.addVertex(pose, ax1, ay1, az1).setColor(color);
        vc.addVertex(pose, bx1, by1, bz1).setColor(color);
        vc.addVertex(pose, ax0, ay0, az0).setColor(color);
        vc.addVertex(pose, bx1, by1, bz1).setColor(color);
        vc.addVertex(pose, bx0, by0, bz0).setColor(color);
    }

    private static Burn burn(ChronoFxClient.Effect field) {
        // Detail and stamp are recomputed every frame, so setting changes are noticed at once.
        int detail = detailFor(field.radius);
        long stamp = stamp(detail);
        Vec3 from = field.burnFrom();
        Burn b = BURNS.get(field);
        // Rebuilt when no burn is cached, when burnFrom returns a different Vec3 object (compared
        // by identity), or when the settings stamp changes.
        if (b == null || b.from != from || b.stamp != stamp) {
            // Waits for the noise if it isn't ready yet.
            b = new Burn(field, from, stamp, pending(field, detail, stamp).noise().join());
            // Kept in the weak map, so it goes away once the field is no longer referenced
            // elsewhere.
            BURNS.put(field, b);
        }
        return b;
    }

    /** Starts this field's noise computation ahead of drawing. */
    public static void prepare(ChronoFxClient.Effect field) {
        // Uses the same detail and stamp that burn() computes, so the job started here is the one
        // burn() later finds.
        int detail = detailFor(field.radius);
        pending(field, detail, stamp(detail));
    }

    private static Pending pending(ChronoFxClient.Effect field, int detail, long stamp) {
        // One job per field; a stale stamp replaces the job, and the old future is just dropped
        // from the map.
        Pending p = NOISE.get(field);
        if (p == null || p.stamp() != stamp) {
            int seed = field.seed;
            // Frequency on the unit sphere is radius over FEATURE, so a rag stays about FEATURE
            // blocks across whatever the radius; radius 9 and FEATURE 1.3 give about 6.9.
            float feature = Math.max(1f, field.radius) / Math.max(0.2f, FEATURE.getF());
            // Runs on the default async executor; the lambda captures only seed, feature and
            // detail values, not the field.
            p = new Pending(stamp, CompletableFuture.supplyAsync(
                    () -> new Noise(ChronoGlass.icosphere(detail), seed, feature)));
            NOISE.put(field, p);
        }
        return p;
    }

    /** Rag, lobe and mottle per vertex of the unit sphere, computed off the main thread. */
    private static final class Noise {
        /**
         * The unit-sphere mesh these values were computed for; Burn takes it over, so the mesh and
         * the values always match.
         */
        final ChronoGlass.Icosphere mesh;
        final float[] rag;
        final float[] lobe;
        final float[] mottle;

        /**
         * Depends only on mesh, seed and feature and reads no Lab setting, which is what lets it
         * run off the main thread.
         */
        Noise(ChronoGlass.Icosphere mesh, int seed, float feature) {
            this.mesh = mesh;
            int nv = mesh.verts.length / 3;
            rag = new float[nv];
            lobe = new float[nv];
            mottle = new float[nv];
            for (int v = 0; v < nv; v++) {
                float x = mesh.verts[v * 3];
                float y = mesh.verts[v * 3 + 1];
                float z = mesh.verts[v * 3 + 2];
                rag[v] = FilmBurnEnding.rag(x, y, z, feature, seed);
                lobe[v] = FilmBurnEnding.lobe(x, y, z, seed);
                // Mottle uses its own seed offset and a shifted, tripled input so it does not
                // repeat rag or lobe, and it is mapped from [−1,1] to [0,1].
                mottle[v] = 0.5f + 0.5f * fbm(x * 3f + 5f, y * 3f, z * 3f, seed + 11);
            }
        }
    }

    /** Icosphere detail level giving edges near {@link #MESH_EDGE}, clamped to 3..5. */
    private static int detailFor(float radius) {
        // log2 of 1.1·radius / MESH_EDGE: radius 9 and MESH_EDGE 0.6 give log2 16.5 ≈ 4.04,
        // rounding to 4. A radius of 3 gives about 2.46, rounding to 2, which is clamped up to 3.
        float level = (float) (Math.log(1.1f * radius / Math.max(0.1f, MESH_EDGE.getF())) / Math.log(2.0));
        return Mth.clamp(Math.round(level), 3, 5);
    }

    /** Hash of the detail and every setting the baked burn depends on. */
    private static long stamp(int detail) {
        // Polynomial hash over the raw double bits. Settings read fresh every frame, such as CHAR,
        // SCORCH and EASE, are left out because they need no rebuild.
        long h = detail;
        for (Lab.Value v : new Lab.Value[]{JAG, FEATURE, LOBE, BLISTERS, BLISTER_SIZE, STAGGER, SCRAPS}) {
            h = h * 31L + Double.doubleToLongBits(v.get());
        }
        return h;
    }

    /**
     * One shell's burn: the per-vertex arrival value of the front, normalized
     * over the visible part of the shell, plus blisters and scraps.
     */
    private static final class Burn {
        /** Floats per scrap: direction (3), arrival, lifetime, phase, size, spin angle. */
        static final int SCRAP_STRIDE = 8;

        final ChronoGlass.Icosphere mesh;
        /**
         * The burnFrom object this burn was baked for; burn() compares it by identity.
         */
        final Vec3 from;
        final long stamp;
        /** Per-vertex normalized arrival, first burnt 0 → last 1. */
        final float[] u;
        /** Per-vertex stable mottle in [0,1]. */
        final float[] mottle;
        /** Arrival range in blocks of surface; scales CHAR and SCORCH into arrival units. */
        final float span;
        /** Number of ignition points; blister 0 faces the burn origin. */
        final int blisters;
        /** Per-vertex distance to each blister centre, in blocks of surface, frayed by the rag noise. */
        final float[][] blisterDist;
        /** Per-blister size multipliers. */
        final float[] blisterSize;
        /** Scrap data, {@link #SCRAP_STRIDE} floats each. */
        final float[] scraps;
        final int scrapCount;

        /**
         * Bakes from the finished noise inside burn(), once the join returns.
         */
        Burn(ChronoFxClient.Effect field, Vec3 from, long stamp, Noise noise) {
            this.mesh = noise.mesh;
            this.from = from;
            this.stamp = stamp;
            int seed = field.seed;
            // The radius is floored at 1 for scaling, so tiny fields do not blow up jag and
            // feature.
            float radius = Math.max(1f, field.radius);
            this.blisters = BLISTERS.getI();
            // Ignition directions are unit vectors; blister 0 points toward the burn origin.
            float[][] dirs = blisterDirs(seed, from, blisters);
            this.blisterSize = new float[blisters];
            for (int k = 0; k < blisters; k++) {
                // Blister 0 keeps full size; the others get 0.7 to 1.1 from the seed.
                blisterSize[k] = k == 0 ? 1f : 0.7f + 0.4f * hash01(seed * 97 + k * 13);
            }
            // JAG is in blocks; dividing by radius puts it in the same angle units as the arrival.
            float jag = JAG.getF() / radius;
            // The same frequency the noise job used, so scrap arrivals match the vertex field.
            float feature = radius / Math.max(0.2f, FEATURE.getF());
            float lobe = LOBE.getF();
            float stagger = STAGGER.getF();

            int nv = mesh.verts.length / 3;
            float[] u = new float[nv];
            this.mottle = noise.mottle;
            this.blisterDist = new float[blisters][nv];
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (int v = 0; v < nv; v++) {
                float x = mesh.verts[v * 3];
                float y = mesh.verts[v * 3 + 1];
                float z = mesh.verts[v * 3 + 2];
                float rag = noise.rag[v];
                // Arrival from the nearest ignition point, as a great-circle angle in radians,
                // with each later blister delayed by k·stagger.
                float near = Float.MAX_VALUE;
                for (int k = 0; k < blisters; k++) {
                    float ang = angle(dirs[k], x, y, z);
                    near = Math.min(near, k * stagger + ang);
                    // Arc length in blocks plus half a JAG of ragged fray, floored at 0.
                    blisterDist[k][v] = Math.max(0f, ang * radius + 0.5f * JAG.getF() * rag);
                }
                // Broad lobes and then fine rags perturb the arrival, so the front is uneven.
                float burnAt = near + lobe * noise.lobe[v] + jag * rag;
                u[v] = burnAt;
                // Only vertices at or above VISIBLE_FROM set the range, so the front covers the
                // shown part of the shell from 0 to 1.
                if (y >= VISIBLE_FROM) {
                    min = Math.min(min, burnAt);
                    max = Math.max(max, burnAt);
                }
            }
            float range = Math.max(1e-4f, max - min);
            for (int v = 0; v < nv; v++) {
                // Values are capped at 1 but not floored; a hidden vertex arriving before min
                // keeps a negative u and is burnt as soon as the front starts.
                u[v] = Math.min(1f, (u[v] - min) / range);
            }
            this.u = u;
            // Converts the range back to blocks of surface; radius 9 with a range of 2 radians
            // gives a span of 18.
            this.span = radius * range;

            // Scraps sit on the upper shell; their arrival value decides when they leave.
            int want = SCRAPS.getI();
            // Sized for the wanted count; scrapCount records how many were actually placed.
            float[] out = new float[want * Burn.SCRAP_STRIDE];
            int count = 0;
            // Up to six hashed candidates per wanted scrap; if too many are rejected, fewer scraps
            // are placed.
            for (int tries = 0; tries < want * 6 && count < want; tries++) {
                int h = seed * 7919 + tries * 104729;
                // Height is uniform in 0.1..0.95 and azimuth is uniform, which spreads candidates
                // evenly over the area of that upper band.
                float yy = 0.1f + 0.85f * hash01(h);
                float az = Mth.PI * 2f * hash01(h + 1);
                float ring = Mth.sqrt(1f - yy * yy);
                float x = ring * Mth.cos(az);
                float z = ring * Mth.sin(az);
                float near = Float.MAX_VALUE;
                for (int k = 0; k < blisters; k++) {
                    near = Math.min(near, k * stagger + angle(dirs[k], x, yy, z));
                }
                float at = near + lobe * lobe(x, yy, z, seed)
                        + jag * rag(x, yy, z, feature, seed);
                // Arrival is computed as for the vertices, normalized with the same min and range,
                // then clamped to 0..1.
                float uu = Mth.clamp((at - min) / range, 0f, 1f);
                // About three in four candidates from the first quarter of the burn are skipped.
                if (uu < 0.25f && hash01(h + 2) > 0.25f) {
                    continue; // early-burning spots shed fewer scraps
                }
                int o = count * Burn.SCRAP_STRIDE;
                out[o] = x;
                out[o + 1] = yy;
                out[o + 2] = z;
                out[o + 3] = uu;
                out[o + 4] = hash01(h + 3); // lifetime and spin speed
                out[o + 5] = hash01(h + 4); // phase
                out[o + 6] = hash01(h + 5); // size
                out[o + 7] = hash01(h + 6); // spin angle
                count++;
            }
            this.scraps = out;
            this.scrapCount = count;
        }

        /** Ignition directions: the first towards the burn origin, the rest spread around it. */
        private static float[][] blisterDirs(int seed, Vec3 from, int count) {
            float[][] out = new float[count][];
            // Without a burn origin, a fixed default direction is used.
            Vec3 first = from == null ? new Vec3(0.0, 0.4, 1.0) : from;
            // Only the origin's azimuth and its clamped y are used, so it need not be unit length;
            // y stays in 0.15..0.8 on the upper shell.
            float fy = Mth.clamp((float) first.y, 0.15f, 0.8f);
            float fa = (float) Math.atan2(first.z, first.x);
            out[0] = dir(fa, fy);
            for (int k = 1; k < count; k++) {
                // The remaining points are spaced evenly in azimuth around the first, each
                // jittered by up to ±0.45 radians.
                float a = fa + Mth.PI * 2f * k / count
                        + (hash01(seed * 31 + k) - 0.5f) * 0.9f;
                // Heights range from 0.15 to 0.75.
                float y = 0.15f + 0.6f * hash01(seed * 53 + k * 7);
                out[k] = dir(a, y);
            }
            return out;
        }

        private static float[] dir(float azimuth, float y) {
            // Builds a unit vector from azimuth and height; the max guards against y slightly
            // above 1.
            float ring = Mth.sqrt(Math.max(0f, 1f - y * y));
            return new float[]{ring * Mth.cos(azimuth), y, ring * Mth.sin(azimuth)};
        }
    }

    /** Shared per-frame work buffers, grown as needed. */
    private static final class Scratch {
        /**
         * One buffer set serves all fields; it is replaced by a larger one when a mesh with more
         * vertices appears, and it never shrinks.
         */
        private static Scratch shared;

        float[] pos;       // x,y,z per vertex
        float[] gap;       // arrival minus front
        float[] dark;      // burning depth
        float[] fres;      // grazing factor
        int[] color;       // film colour per vertex
        final Clipper clip = new Clipper();

        static Scratch of(int points) {
            // Sized by the length of gap; pos is three times that.
            if (shared == null || shared.gap.length < points) {
                shared = new Scratch();
                shared.pos = new float[points * 3];
                shared.gap = new float[points];
                shared.dark = new float[points];
                shared.fres = new float[points];
                shared.color = new int[points];
            }
            return shared;
        }
    }

    /** Clips a triangle against levels of its gap attribute to split it at the burn front. */
    private static final class Clipper {
        /**
         * Attributes carried by every polygon corner and interpolated at every cut.
         */
        private static final int ATTR = 7; // x, y, z, gap, dark, fres, mottle
        /**
         * Clipping a triangle at two levels leaves at most five corners, so nine leaves headroom.
         */
        private static final int MAX = 9;  // most vertices a clipped polygon keeps
        /**
         * poly and next are swapped after each clip, so no arrays are allocated per face.
         */
        private float[] poly = new float[MAX * ATTR];

        /** Loads a mesh triangle as the polygon to clip. */
        void load(Scratch sc, Burn b, int ia, int ib, int ic) {
            // Resets the count; corners are appended in face order, so the winding is kept.
            n = 0;
            put(sc, b, ia);
            put(sc, b, ib);
            put(sc, b, ic);
        }

        private void put(Scratch sc, Burn b, int v) {
            // Each corner takes ATTR consecutive floats.
            int o = n * ATTR;
            poly[o] = sc.pos[v * 3];
            poly[o + 1] = sc.pos[v * 3 + 1];
            poly[o + 2] = sc.pos[v * 3 + 2];
            poly[o + 3] = sc.gap[v];
            poly[o + 4] = sc.dark[v];
            poly[o + 5] = sc.fres[v];
            poly[o + 6] = b.mottle[v];
            n++;
        }

        private float[] next = new float[MAX * ATTR];
        private int n;

        /** Copy of the loaded polygon, so it can be clipped a second way. */
        private final float[] saved = new float[MAX * ATTR];
        private int savedN;

        void save() {
            // Copies only the live corners.
            System.arraycopy(poly, 0, saved, 0, n * ATTR);
            savedN = n;
        }

        void restore() {
            System.arraycopy(saved, 0, poly, 0, savedN * ATTR);
            n = savedN;
        }

        /**
         * Keeps the part where {@code sign·(gap − level) ≥ 0}; returns whether
         * a polygon is left.
         */
        boolean keep(float level, float sign) {
            // Walks each edge i→j once, wrapping from the last corner back to the first.
            int m = 0;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                float di = sign * (poly[i * ATTR + 3] - level);
                float dj = sign * (poly[j * ATTR + 3] - level);
                // Corners on the kept side, including those exactly on the level, are copied.
                if (di >= 0f) {
                    System.arraycopy(poly, i * ATTR, next, m * ATTR, ATTR);
                    m++;
                }
                // A sign change adds the crossing point.
                if ((di >= 0f) != (dj >= 0f) && m < MAX) {
                    // Example: gaps 0.1, −0.1, 0.3 with level 0 and sign 1 keep corner 0, add cuts
                    // at t = 0.5 and t = 0.25 on the two edges around corner 1, and keep corner 2,
                    // giving a quad.
                    float t = di / (di - dj);
                    for (int k = 0; k < ATTR; k++) {
                        next[m * ATTR + k] = Mth.lerp(t, poly[i * ATTR + k], poly[j * ATTR + k]);
                    }
                    m++;
                }
            }
            float[] swap = poly;
            poly = next;
            next = swap;
            n = m;
            // Fewer than three corners means nothing of the polygon lies on the kept side.
            return n >= 3;
        }

        /** Emits the polygon as a triangle fan. */
        void emit(PoseStack.Pose pose, VertexConsumer vc, float alpha, boolean inChar) {
            // A convex polygon with n corners gives n − 2 triangles, all sharing corner 0.
            for (int i = 1; i + 1 < n; i++) {
                vertex(pose, vc, 0, alpha, inChar);
                vertex(pose, vc, i, alpha, inChar);
                vertex(pose, vc, i + 1, alpha, inChar);
            }
        }

        private void vertex(PoseStack.Pose pose, VertexConsumer vc, int i, float alpha, boolean inChar) {
            int o = i * ATTR;
            // Colour is recomputed from the interpolated dark, grazing and mottle; inChar switches
            // to the char colour.
            int color = filmColor(alpha, poly[o + 4], poly[o + 5], poly[o + 6], inChar);
            vc.addVertex(pose, poly[o], poly[o + 1], poly[o + 2]).setColor(color);
        }

    }

    private static float smooth(float t) {
        float s = Mth.clamp(t, 0f, 1f);
        // Smoothstep: 0.25 gives 0.15625, and 0.5 stays 0.5.
        return s * s * (3f - 2f * s);
    }

    private static float hash01(int h) {
        return CrackWeb.hash01(h);
    }

    /** Large-scale lobes of the arrival field. */
    private static float lobe(float x, float y, float z, int seed) {
        // A fixed low frequency of 1.7 on the unit sphere gives a few broad lobes.
        return fbm(x * 1.7f, y * 1.7f, z * 1.7f, seed + 3);
    }

    /** Ragged detail of the arrival field at the given frequency. */
    private static float rag(float x, float y, float z, float feature, int seed) {
        // Seed offsets 3, 7 and 11 keep lobe, rag and mottle from sharing one pattern.
        return fbm(x * feature, y * feature, z * feature, seed + 7);
    }

    private static float angle(float[] b, float x, float y, float z) {
        // Great-circle angle between two unit vectors; the clamp keeps rounding past ±1 from
        // making acos return NaN.
        return (float) Math.acos(Mth.clamp(x * b[0] + y * b[1] + z * b[2], -1f, 1f));
    }

    // ---- value noise --------------------------------------------------------

    /** 3-octave value fbm in [−1,1]; lattice hash per integer corner, smoothstep interpolation. */
    static float fbm(float x, float y, float z, int seed) {
        float sum = 0f;
        float amp = 0.5f;
        float norm = 0f;
        for (int o = 0; o < 3; o++) {
            // Each octave uses its own seed, maps noise from [0,1) to [−1,1), and raises the
            // frequency by 2.03 while halving the amplitude.
            sum += amp * (noise(x, y, z, seed + o * 1013) * 2f - 1f);
            norm += amp;
            x *= 2.03f;
            y *= 2.03f;
            z *= 2.03f;
            amp *= 0.5f;
        }
        // Dividing by the summed amplitudes (0.875) keeps the result within [−1,1].
        return sum / norm;
    }

    private static float noise(float x, float y, float z, int seed) {
        int xi = Mth.floor(x);
        int yi = Mth.floor(y);
        int zi = Mth.floor(z);
        // Fractions within the cell, eased by smoothstep so the value stays smooth across cell
        // borders.
        float fx = x - xi;
        float fy = y - yi;
        float fz = z - zi;
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        fz = fz * fz * (3f - 2f * fz);
        // The eight corner values of the cell.
        float c000 = lattice(xi, yi, zi, seed);
        float c100 = lattice(xi + 1, yi, zi, seed);
        float c010 = lattice(xi, yi + 1, zi, seed);
        float c110 = lattice(xi + 1, yi + 1, zi, seed);
        float c001 = lattice(xi, yi, zi + 1, seed);
        float c101 = lattice(xi + 1, yi, zi + 1, seed);
        float c011 = lattice(xi, yi + 1, zi + 1, seed);
        float c111 = lattice(xi + 1, yi + 1, zi + 1, seed);
        float x00 = Mth.lerp(fx, c000, c100);
        float x10 = Mth.lerp(fx, c010, c110);
        float x01 = Mth.lerp(fx, c001, c101);
        float x11 = Mth.lerp(fx, c011, c111);
        // Blends along x, then y, then z.
        return Mth.lerp(fz, Mth.lerp(fy, x00, x10), Mth.lerp(fy, x01, x11));
    }

    /** Hash of an integer lattice corner to [0,1), seed folded in. */
    private static float lattice(int x, int y, int z, int seed) {
        // Mixes the corner coordinates and the seed with integer multiplies and shifts; int
        // overflow wraps as Java defines.
        int h = x * 0x165667B1 + y * 0x27D4EB2F + z * 0x4BF19F61 + seed * 144665;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        h ^= h >>> 16;
        // The low 24 bits divided by 2^24 give a value in [0,1).
        return (h & 0xffffff) / 16777216f;
    }

    private static int argb(float alpha, int rgb) {
        // Alpha outside 0..1 is clamped; 0.5 rounds to 128.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        // Any alpha bits already in rgb are dropped.
        return (a << 24) | (rgb & 0xffffff);
    }

    /** Scale a 0xRRGGBB by k, clamped. */
    private static int scale(int rgb, float k) {
        // Each channel is multiplied, rounded and clamped; a channel of 200 times 1.14 gives 228.
        int r = Mth.clamp(Math.round(((rgb >> 16) & 0xff) * k), 0, 255);
        int g = Mth.clamp(Math.round(((rgb >> 8) & 0xff) * k), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 0xff) * k), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Linear blend between two 0xRRGGBB colors. */
    private static int mix(int a, int b, float t) {
        // t is clamped, so the colour never overshoots either end.
        float s = Mth.clamp(t, 0f, 1f);
        int r = Math.round(Mth.lerp(s, (a >> 16) & 0xff, (b >> 16) & 0xff));
        int g = Math.round(Mth.lerp(s, (a >> 8) & 0xff, (b >> 8) & 0xff));
        int bl = Math.round(Mth.lerp(s, a & 0xff, b & 0xff));
        return (r << 16) | (g << 8) | bl;
    }
}
