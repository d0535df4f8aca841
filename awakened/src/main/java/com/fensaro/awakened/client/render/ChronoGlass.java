/*
 * Builds glass-like effect geometry as raw coloured triangles pushed onto a caller-supplied vertex
 * consumer: a subdivided sphere shell with outlined cells, seeded crack webs on a plane, single
 * crack strokes, and bursts of tumbling shards. Every public effect takes a Layer and emits a
 * different pass for BODY and GLOW, so a caller renders each effect once per channel with the same
 * arguments. All strokes go through billboard or ribbon into quad and tri, which emit vertex
 * triples. Shading treats the direction from the origin to a point as the view ray. Tunables are
 * Lab values read on every call, meshes are shared per detail level, and crack webs live in an
 * access-ordered cache keyed by seed and shape.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Prismatic-glass primitives: icosphere domes, crack webs, shard bursts and
 * cuts, all emitted as triangles onto one vertex consumer. Edges and cracks
 * are billboarded segments. Shading comes from one fixed light direction;
 * "sparkle" is a specular glint off that same direction.
 */
public final class ChronoGlass {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private ChronoGlass() {}

    /** The two paint channels each effect emits. */
    public enum Layer {
        BODY, GLOW;

        /** The {@link FxLayer} a layer draws on. */
        public FxLayer fx() {
            // BODY maps to PAINT and every other layer to LIGHT, so GLOW passes always land on the
            // LIGHT layer.
            return this == BODY ? FxLayer.PAINT : FxLayer.LIGHT;
        }
    }

    /**
     * Colours are plain 0xRRGGBB; argb adds the alpha byte, so these constants must never carry
     * bits above the low 24.
     */
    public static final int GOLD = 0xE6C34A;
    public static final int HOT = 0xFFF3C8;
    private static final int INK = 0x6E5018;
    private static final int FILL = 0xFFF1D2;

    /**
     * Every tunable is read through getF or getI inside the drawing methods rather than copied
     * into locals at class load, so each call sees the current Lab value.
     */
    static final Lab.Value DETAIL = Lab.CLIENT.def("chrono.glass.detail", 2, 1, 4, 1);
    static final Lab.Value FILL_ALPHA = Lab.CLIENT.def("chrono.glass.fill", 0.035, 0, 0.5, 0.005);
    static final Lab.Value FILL_FRESNEL = Lab.CLIENT.def("chrono.glass.fill_fresnel", 0.12, 0, 1, 0.01);
    static final Lab.Value FILL_GLINT = Lab.CLIENT.def("chrono.glass.fill_glint", 0.30, 0, 1, 0.01);
    static final Lab.Value FACET_VARY = Lab.CLIENT.def("chrono.glass.facet_vary", 0.025, 0, 0.2, 0.005);
    static final Lab.Value EDGE_WIDTH = Lab.CLIENT.def("chrono.glass.edge_width", 0.035, 0.005, 0.2, 0.005);
    static final Lab.Value EDGE_GLOW = Lab.CLIENT.def("chrono.glass.edge_glow", 0.08, 0, 1, 0.01);
    static final Lab.Value EDGE_FRESNEL = Lab.CLIENT.def("chrono.glass.edge_fresnel", 0.30, 0, 1, 0.01);
    static final Lab.Value EDGE_GLINT = Lab.CLIENT.def("chrono.glass.edge_glint", 0.70, 0, 1, 0.01);
    static final Lab.Value EDGE_INK = Lab.CLIENT.def("chrono.glass.edge_ink", 0.16, 0, 1, 0.01);
    static final Lab.Value GLINT_POWER = Lab.CLIENT.def("chrono.glass.glint_power", 18.0, 1, 128, 1);
    static final Lab.Value FRESNEL_POWER = Lab.CLIENT.def("chrono.glass.fresnel_power", 2.5, 0.5, 8, 0.1);
    static final Lab.Value CRACK_FRINGE = Lab.CLIENT.def("chrono.glass.crack_fringe", 3.0, 1, 8, 0.1);
    static final Lab.Value CRACK_ALPHA = Lab.CLIENT.def("chrono.glass.crack_alpha", 0.9, 0, 1, 0.01);
    static final Lab.Value CRACK_INK = Lab.CLIENT.def("chrono.glass.crack_ink", 0.45, 0, 1, 0.01);
    static final Lab.Value SHARD_SPEED = Lab.CLIENT.def("chrono.glass.shard_speed", 0.22, 0, 2, 0.01);
    static final Lab.Value SHARD_GRAVITY = Lab.CLIENT.def("chrono.glass.shard_gravity", 0.035, 0, 0.3, 0.005);
    static final Lab.Value SHARD_SPIN = Lab.CLIENT.def("chrono.glass.shard_spin", 0.25, 0, 2, 0.01);
    static final Lab.Value SHARD_FILL = Lab.CLIENT.def("chrono.glass.shard_fill", 0.20, 0, 1, 0.01);
    static final Lab.Value PLANAR_WIDTH = Lab.CLIENT.def("chrono.glass.planar_width", 0.035, 0.002, 0.2, 0.002);
    static final Lab.Value BURST_SHARDS = Lab.CLIENT.def("chrono.glass.burst_shards", 7, 0, 24, 1);

    /**
     * Normalized once here; glint dots a reflected unit vector against it and relies on its unit
     * length to keep the result at most 1 before raising it to a power.
     */
    private static final Vector3f LIGHT = new Vector3f(0.35f, 0.85f, 0.40f).normalize();
    /**
     * Edge wires are drawn at radius times this factor, e.g. 10.04 for a radius of 10, so they sit
     * just outside the fill triangles instead of lying in the same surface.
     */
    private static final float LIFT = 1.004f;
    private static final float EDGE_ON = 0.35f; // |n̂·view| below this = seen edge-on
    /**
     * Edge width grows in proportion once the radius passes this value: with width 0.035 and
     * radius 18, baseWidth is 0.035 * 2 = 0.07, while any radius up to 9 keeps 0.035.
     */
    private static final float EDGE_RADIUS = 9f;

    // ---- crack web cache ----

    // Crack shapes are a property of the object, not of the instant: the same
    // sigil must look like the same sigil every tick. Webs are cached per
    // (seed, shape); growth is rendered as a per-line visible fraction, so a
    // crack only ever extends, never reshuffles.

    private static final int WEB_CACHE = 96;
    /**
     * The third constructor argument turns on access order, so each get or computeIfAbsent moves
     * an entry to the back and removeEldestEntry drops the least recently used web once more than
     * WEB_CACHE are held.
     */
    private static final Map<Long, CrackWeb> WEBS = new LinkedHashMap<Long, CrackWeb>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, CrackWeb> e) {
            return size() > WEB_CACHE;
        }
    };

    // ------------------------------------------------------------------
    // Icosphere — one source of truth; every effect reads the same mesh so
    // edge wires can never disagree with a shell.
    // ------------------------------------------------------------------

    public static final class Icosphere {
        /** Unit-sphere vertices, xyz triples. */
        public final float[] verts;
        /** Triangle indices into {@link #verts}. */
        public final int[] faces;
        /** Unique edges as index pairs. */
        public final int[] edges;
        /** One outward unit normal per face, xyz triples (== centroid, unit). */
        public final float[] normals;

        /**
         * Starts from twelve golden-ratio vertices and twenty faces, then splits each triangle
         * into four per detail level, so faces number 20 * 4^detail: 80 at detail 1, 320 at detail
         * 2. Shared midpoints keep vertices unique, giving 42 and 162 vertices and 120 and 480
         * edges at those levels.
         */
        Icosphere(int detail) {
            List<float[]> v = new ArrayList<>();
            float t = (1 + Mth.sqrt(5f)) / 2f;
            float[][] base = {
                    {-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0},
                    {0, -1, t}, {0, 1, t}, {0, -1, -t}, {0, 1, -t},
                    {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}};
            for (float[] b : base) {
                // Base vertices are pushed onto the unit sphere first, because mid and the face
                // normals both assume every vertex has length 1.
                v.add(unit(b[0], b[1], b[2]));
            }
            int[] tris = {
                    0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
                    1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
                    3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
                    4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1};
            // A new midpoint map per pass is enough, since each pass only splits the edges of the
            // previous pass's triangles.
            for (int d = 0; d < detail; d++) {
                Map<Long, Integer> mid = new HashMap<>();
                int[] next = new int[tris.length * 4];
                int n = 0;
                for (int i = 0; i < tris.length; i += 3) {
                    int a = tris[i], b = tris[i + 1], c = tris[i + 2];
                    int ab = mid(v, mid, a, b), bc = mid(v, mid, b, c), ca = mid(v, mid, c, a);
                    // The four children are the three corner triangles plus the middle one, each
                    // listed in the parent's winding order, so orientation is preserved through
                    // every level.
                    int[] q = {a, ab, ca, b, bc, ab, c, ca, bc, ab, bc, ca};
                    System.arraycopy(q, 0, next, n, q.length);
                    n += q.length;
                }
                tris = next;
            }
            verts = new float[v.size() * 3];
            for (int i = 0; i < v.size(); i++) {
                System.arraycopy(v.get(i), 0, verts, i * 3, 3);
            }
            faces = tris;
            // Three floats per face stored at the face's first index offset, so face number f has
            // its normal at f * 3, which is how dome reads it.
            normals = new float[faces.length];
            Map<Long, Boolean> seen = new HashMap<>();
            List<Integer> edgeOut = new ArrayList<>();
            for (int f = 0; f < faces.length; f += 3) {
                // The normalized sum of the three unit vertices equals the normalized centroid,
                // which points outward for a face of a sphere centred at the origin.
                float[] nn = unit(
                        verts[faces[f] * 3] + verts[faces[f + 1] * 3] + verts[faces[f + 2] * 3],
                        verts[faces[f] * 3 + 1] + verts[faces[f + 1] * 3 + 1] + verts[faces[f + 2] * 3 + 1],
                        verts[faces[f] * 3 + 2] + verts[faces[f + 1] * 3 + 2] + verts[faces[f + 2] * 3 + 2]);
                System.arraycopy(nn, 0, normals, f, 3);
                for (int e = 0; e < 3; e++) {
                    int x = faces[f + e], y = faces[f + (e + 1) % 3];
                    // The smaller index goes in the high 32 bits and the larger in the low, so
                    // edge (5, 9) and edge (9, 5) give the same key and each shared edge is listed
                    // once.
                    long key = ((long) Math.min(x, y) << 32) | Math.max(x, y);
                    if (seen.putIfAbsent(key, Boolean.TRUE) == null) {
                        edgeOut.add(x);
                        edgeOut.add(y);
                    }
                }
            }
            edges = edgeOut.stream().mapToInt(Integer::intValue).toArray();
        }

        /**
         * Returns the index of the midpoint of edge a-b, creating it on the first request and
         * reusing it when the neighbouring triangle asks for the same edge; the new vertex is
         * renormalized so it lies on the sphere rather than on the chord.
         */
        private static int mid(List<float[]> verts, Map<Long, Integer> cache, int a, int b) {
            long key = ((long) Math.min(a, b) << 32) | Math.max(a, b);
            Integer hit = cache.get(key);
            if (hit != null) {
                return hit;
            }
            float[] pa = verts.get(a), pb = verts.get(b);
            verts.add(unit(pa[0] + pb[0], pa[1] + pb[1], pa[2] + pb[2]));
            cache.put(key, verts.size() - 1);
            return verts.size() - 1;
        }

        private static float[] unit(float x, float y, float z) {
            float len = Mth.sqrt(x * x + y * y + z * z);
            return new float[]{x / len, y / len, z / len};
        }
    }

    private static final Map<Integer, Icosphere> SPHERES = new ConcurrentHashMap<>();

    /** The shared mesh for a detail level (1..6). */
    public static Icosphere icosphere(int detail) {
        // The detail is clamped first, so 0 builds level 1 and 9 builds level 6, and
        // computeIfAbsent builds each level at most once and then hands out that same instance.
        return SPHERES.computeIfAbsent(Mth.clamp(detail, 1, 6), Icosphere::new);
    }

    private static Icosphere sphere() {
        return icosphere(DETAIL.getI());
    }

    // ------------------------------------------------------------------
    // Dome — faceted low-alpha fill, ink cell edges, warm fresnel glints
    // on the edges.
    // ------------------------------------------------------------------

    /**
     * Draw the dome. {@link Layer#BODY} = faceted fill + ink cell edges,
     * {@link Layer#GLOW} = warm fresnel glints on the edges.
     */
    public static void dome(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                            Vec3 center, float radius, float alpha) {
        // Near-zero alpha exits before any vertex is emitted, so an invisible dome costs nothing
        // in either layer.
        if (alpha <= 0.001f) {
            return;
        }
        Icosphere ico = sphere();
        Vector3f view = new Vector3f();
        float cx = (float) center.x, cy = (float) center.y, cz = (float) center.z;

        if (layer == Layer.BODY) {
            float fillAlpha = FILL_ALPHA.getF();
            float fillFres = FILL_FRESNEL.getF();
            float fillGlint = FILL_GLINT.getF();
            float vary = FACET_VARY.getF();
            float fres = FRESNEL_POWER.getF();
            float spec = GLINT_POWER.getF();
            for (int f = 0; f < ico.faces.length / 3; f++) {
                float nx = ico.normals[f * 3], ny = ico.normals[f * 3 + 1], nz = ico.normals[f * 3 + 2];
                // The direction from the origin to the face's centre point is used as the view
                // ray, which assumes the pose places the eye at the origin.
                view.set(cx + nx * radius, cy + ny * radius, cz + nz * radius).normalize();
                // Per-face alpha is a base level plus rim brightening plus a light glint plus a
                // fixed jitter. With the default 0.035 base, a face-on face with no glint and a
                // jitter term of +0.02 gets 0.055 * alpha. A negative sum is clamped to zero by
                // argb.
                float a = alpha * (fillAlpha
                        + fillFres * fresnel(view, nx, ny, nz, fres)
                        + fillGlint * glint(view, nx, ny, nz, spec)
                        + vary * (hash01(f * 7919) - 0.5f) * 2f);
                int color = argb(a, FILL);
                for (int k = 0; k < 3; k++) {
                    int v = ico.faces[f * 3 + k] * 3;
                    vc.addVertex(pose, cx + ico.verts[v] * radius, cy + ico.verts[v + 1] * radius,
                                    cz + ico.verts[v + 2] * radius).setColor(color);
                }
            }
        }

        // Edges: ink in the BODY channel (reads as the dome's cell outline),
        // warm fresnel/glint highlights in the GLOW channel.
        float baseWidth = EDGE_WIDTH.getF() * Math.max(1f, radius / EDGE_RADIUS);
        float glow = EDGE_GLOW.getF();
        float eFres = EDGE_FRESNEL.getF();
        float eGlint = EDGE_GLINT.getF();
        float eInk = EDGE_INK.getF();
        float eFresPow = FRESNEL_POWER.getF();
        float eSpec = GLINT_POWER.getF();
        float liftR = radius * LIFT;
        for (int e = 0; e < ico.edges.length / 2; e++) {
            int v1 = ico.edges[e * 2] * 3, v2 = ico.edges[e * 2 + 1] * 3;
            float x1 = cx + ico.verts[v1] * liftR, y1 = cy + ico.verts[v1 + 1] * liftR, z1 = cz + ico.verts[v1 + 2] * liftR;
            float x2 = cx + ico.verts[v2] * liftR, y2 = cy + ico.verts[v2 + 1] * liftR, z2 = cz + ico.verts[v2 + 2] * liftR;
            // The normalized midpoint of two unit vertices serves as the edge's outward normal for
            // the fresnel and glint terms; it is nonzero because the two ends of an edge are never
            // opposite points.
            float mx = ico.verts[v1] + ico.verts[v2];
            float my = ico.verts[v1 + 1] + ico.verts[v2 + 1];
            float mz = ico.verts[v1 + 2] + ico.verts[v2 + 2];
            float inv = Mth.sqrt(mx * mx + my * my + mz * mz);
            mx /= inv;
            my /= inv;
            mz /= inv;
            view.set((x1 + x2) * 0.5f, (y1 + y2) * 0.5f, (z1 + z2) * 0.5f).normalize();
            if (layer == Layer.BODY) {
                // Ink edges are one-sided, while the glow edges below pass true to also emit the
                // back-facing triangles.
                billboard(pose, vc, x1, y1, z1, x2, y2, z2, baseWidth, argb(alpha * eInk, INK), false);
            } else {
                float a = alpha * (glow
                        + eFres * fresnel(view, mx, my, mz, eFresPow)
                        + eGlint * glint(view, mx, my, mz, eSpec));
                billboard(pose, vc, x1, y1, z1, x2, y2, z2, baseWidth, argb(a, HOT), true);
            }
        }
    }

    // ------------------------------------------------------------------
    // Planar crack — crack web growing outward from a centre point on a
    // plane. BODY = wide dark ink underlay; GLOW = thin hot core plus a
    // wider gold fringe pass.
    // ------------------------------------------------------------------

    /** Crack web with six main rays, cached by (seed, shape). */
    public static void planarCrack(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                                   Vec3 center, Vec3 normal, float size, int seed,
                                   float growth, float alpha) {
        planarCrack(pose, vc, layer, center, normal, size, 6, seed, growth, alpha);
    }

    public static void planarCrack(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                                   Vec3 center, Vec3 normal, float size, int rays,
                                   int seed, float growth, float alpha) {
        // Nothing is drawn until growth is positive, so a crack starting at zero appears only
        // after its first step.
        if (growth <= 0 || alpha <= 0.001f) {
            return;
        }
        // rays is raised to at least 1 before building the shape, and the web comes from the
        // cache, so repeated calls with the same seed and shape reuse one set of lines.
        CrackWeb web = web(seed, new CrackWeb.Shape(Math.max(1, rays), size,
                (float) (Math.PI * 2), 0.35f, 3, 0.35f, 1));
        Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
        // A zero-length normal falls back to +Z so normalize and basis always get a usable
        // direction.
        if (n.lengthSquared() < 1.0E-6f) {
            n.set(0, 0, 1);
        }
        n.normalize();
        Vector3f uAxis = new Vector3f(), vAxis = new Vector3f();
        basis(n, uAxis, vAxis);
        Vector3f a = new Vector3f(), b = new Vector3f();
        float cx = (float) center.x, cy = (float) center.y, cz = (float) center.z;
        float width = PLANAR_WIDTH.getF();
        for (int i = 0; i < web.count; i++) {
            // shown is the visible fraction of line i at this growth; lines still at zero are
            // skipped, and the end point below is moved from start toward end by that fraction, so
            // a line only ever lengthens along its fixed path.
            float shown = web.shown(i, growth);
            if (shown <= 0) {
                continue;
            }
            // Seven floats per line: start x/y, end x/y, ..., width scale at 6.
            int o = i * 7;
            float ex = Mth.lerp(shown, web.data[o], web.data[o + 2]);
            float ey = Mth.lerp(shown, web.data[o + 1], web.data[o + 3]);
            // Plane coordinates map to world space as u times x plus v times y plus the centre,
            // with u and v from basis, which are perpendicular to the normal.
            a.set(uAxis).mul(web.data[o]).fma(web.data[o + 1], vAxis).add(cx, cy, cz);
            b.set(uAxis).mul(ex).fma(ey, vAxis).add(cx, cy, cz);
            crackLine(pose, vc, layer, a, b, n, width * web.data[o + 6], alpha);
        }
    }

    /** One fracture line as a ribbon lying in the crack plane, turned toward the view when seen edge-on. */
    private static void crackLine(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                                  Vector3f a, Vector3f b, Vector3f n, float width, float alpha) {
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        // The side axis is n cross d, which lies in the crack plane and is perpendicular to the
        // line; if the line runs along the normal this is zero and the line is skipped.
        float sx = n.y * dz - n.z * dy, sy = n.z * dx - n.x * dz, sz = n.x * dy - n.y * dx;
        float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1.0E-6f) {
            return;
        }
        sx /= len;
        sy /= len;
        sz /= len;
        // Side axis so far: perpendicular to the ray within the crack plane.
        float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f, mz = (a.z + b.z) * 0.5f;
        float ml = Mth.sqrt(mx * mx + my * my + mz * mz), nl = n.length();
        // facing is the absolute cosine between the plane normal and the ray from the origin to
        // the line's midpoint: 1 when the plane is seen head-on, 0 when it is seen exactly
        // edge-on.
        float facing = (ml < 1.0E-6f || nl < 1.0E-6f)
                ? 1f : Math.abs(n.x * mx + n.y * my + n.z * mz) / (ml * nl);
        if (facing < EDGE_ON) {
            // Plane seen nearly edge-on: blend the side axis toward the
            // view-facing one so the line keeps its width instead of
            // flattening out.
            float cx = dy * mz - dz * my, cy = dz * mx - dx * mz, cz = dx * my - dy * mx;
            float cl = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            if (cl > 1.0E-6f) {
                // The view-facing axis is flipped into the same half-space as the in-plane axis so
                // that blending between them cannot pass through zero length.
                if (cx * sx + cy * sy + cz * sz < 0) {
                    cl = -cl;
                }
                // The blend weight is a smoothstep of how far facing falls below EDGE_ON: facing
                // 0.175 gives t = 0.5 and a half blend, and facing 0 gives t = 1 and a fully
                // view-facing ribbon.
                float t = 1f - facing / EDGE_ON;
                t = t * t * (3f - 2f * t);
                sx = Mth.lerp(t, sx, cx / cl);
                sy = Mth.lerp(t, sy, cy / cl);
                sz = Mth.lerp(t, sz, cz / cl);
                float rl = Mth.sqrt(sx * sx + sy * sy + sz * sz);
                if (rl > 1.0E-6f) {
                    sx /= rl;
                    sy /= rl;
                    sz /= rl;
                }
            }
        }
        float coreAlpha = alpha * CRACK_ALPHA.getF();
        if (layer == Layer.BODY) {
            // The ink underlay is drawn 1.6 times wider than the core, and it is one-sided while
            // both glow ribbons are two-sided.
            ribbon(pose, vc, a, b, sx, sy, sz, width * 1.6f, argb(alpha * CRACK_INK.getF(), INK), false);
        } else {
            // The faint wide gold fringe is emitted before the thin hot core, so within the same
            // batch the core triangles follow the fringe.
            ribbon(pose, vc, a, b, sx, sy, sz, width * CRACK_FRINGE.getF(), argb(coreAlpha * 0.3f, GOLD), true);
            ribbon(pose, vc, a, b, sx, sy, sz, width, argb(coreAlpha, HOT), true);
        }
    }

    // ------------------------------------------------------------------
    // Shattered burst — shards flying out from a point, shrinking and
    // fading as the effect ages.
    // ------------------------------------------------------------------

    /**
     * Fan of triangular shards exploding from {@code center} along
     * {@code dir}, falling under gravity and tumbling. {@link Layer#BODY}
     * carries the filled glass triangles with a glint, {@link Layer#GLOW}
     * their hot outlines.
     *
     * @param t    age of the effect
     * @param life total lifetime; the burst is gone once {@code t} reaches it
     */
    public static void burst(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                             Vec3 center, Vec3 dir, float size, int seed, float t, float life) {
        // phase is age over lifetime, with the lifetime raised to at least 1 and the result
        // clamped to 0..1: t = 10, life = 20 gives 0.5, which makes alpha 0.5^1.5 ≈ 0.354 and
        // shrinks shards to 0.8 of their size.
        float phase = Mth.clamp(t / Math.max(1f, life), 0f, 1f);
        int count = BURST_SHARDS.getI();
        if (phase >= 1f || count <= 0) {
            return;
        }
        // Build an orthonormal frame around the launch direction once.
        Vector3f n = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        if (n.lengthSquared() < 1.0E-6f) {
            n.set(0, 0, 1);
        }
        n.normalize();
        Vector3f uAxis = new Vector3f(), vAxis = new Vector3f();
        basis(n, uAxis, vAxis);

        float alpha = (float) Math.pow(1f - phase, 1.5);
        float speed = SHARD_SPEED.getF() * 0.6f;
        // One Shard is reused for every piece; each iteration overwrites its velocity, axis, spin
        // and corners before place, so no state carries over between shards.
        Shard shard = new Shard();
        for (int i = 0; i < count; i++) {
            // Every random term comes from hash01 of this seed-and-index key, so a given seed lays
            // out the same shards on every frame and only t moves them.
            int h = seed * 31 + i * 7919;
            // Evenly spaced around the launch axis, jittered.
            float around = 6.2831855f * (i + hash01(h)) / count;
            float tilt = Mth.cos(around), lat = Mth.sin(around);
            float piece = size * (0.18f + 0.18f * hash01(h + 1));
            float s = speed * (0.4f + hash01(h + 2));
            // Velocity combines an outward push within the u-v plane and a forward push along the
            // launch direction, all scaled by the same per-shard speed.
            shard.velocity.set(uAxis).mul(tilt * s).fma(lat * s, vAxis)
                    .fma(s * (0.6f + hash01(h + 3)), n);
            // Tumble about a random axis; the angle scales with time alive,
            // so the spin stays continuous.
            shard.axis.set(hash01(h + 4) - 0.5f, hash01(h + 5) - 0.5f, hash01(h + 6) - 0.5f);
            shard.spin = SHARD_SPIN.getF() * 2f * (0.4f + hash01(h + 7)) * t;
            // Three-corner sliver: the middle corner reaches further out than
            // the other two, and a small per-corner jitter keeps adjacent
            // shards from looking stamped.
            float r0 = size * 0.25f;
            for (int k = 0; k < 3; k++) {
                // The three corners sit at angles one step back, on and one step ahead of the
                // shard's direction, each nudged by its own hash term, and only the middle corner
                // is pushed out by piece.
                float ang = around + (k - 1) * 0.9f + (hash01(h + 8 + k) - 0.5f) * 0.4f;
                float rr = (k == 1) ? r0 + piece : r0;
                shard.corners[k].set(uAxis).mul(Mth.cos(ang) * rr).fma(Mth.sin(ang) * rr, vAxis);
            }
            // Size shrinks linearly with phase, from full at birth to 0.6 just before the end.
            shard.place(t, SHARD_GRAVITY.getF(), 1f - 0.4f * phase,
                    (float) center.x, (float) center.y, (float) center.z);
            drawShard(pose, vc, layer, shard, alpha, SHARD_FILL.getF(),
                    PLANAR_WIDTH.getF(), GLINT_POWER.getF());
        }
    }

    private static void drawShard(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                                  Shard shard, float alpha, float fill, float width, float spec) {
        Vector3f[] p = shard.placed;
        if (layer == Layer.BODY) {
            Vector3f normal = shard.normal();
            Vector3f centroid = new Vector3f(p[0]).add(p[1]).add(p[2]).div(3f);
            // The direction to the placed centroid stands in for the view ray, so the glint
            // changes as the shard tumbles and falls.
            float glint = glint(centroid.normalize(), normal.x, normal.y, normal.z, spec);
            int color = argb(alpha * (fill + 0.5f * glint), FILL);
            for (Vector3f c : p) {
                vc.addVertex(pose, c.x, c.y, c.z).setColor(color);
            }
        } else {
            // Outlines use a fixed 0.8 of the fading alpha and draw all three edges as two-sided
            // billboards.
            int color = argb(alpha * 0.8f, HOT);
            for (int k = 0; k < 3; k++) {
                Vector3f c1 = p[k], c2 = p[(k + 1) % 3];
                billboard(pose, vc, c1.x, c1.y, c1.z, c2.x, c2.y, c2.z, width, color, true);
            }
        }
    }

    /**
     * One rigid shard instance. {@link #place} poses a three-corner sliver
     * about its own centroid, rotated about its tumble axis and carried by
     * velocity with quadratic gravity using {@code t} straight from the
     * effect's age — no integration state anywhere.
     */
    private static final class Shard {
        final Vector3f velocity = new Vector3f();
        /** Tumble axis; normalized in place by {@link #place}. */
        final Vector3f axis = new Vector3f();
        /** Tumble angle in radians. */
        float spin;
        final Vector3f[] corners = {new Vector3f(), new Vector3f(), new Vector3f()};
        /** The world triangle after {@link #place}. */
        final Vector3f[] placed = {new Vector3f(), new Vector3f(), new Vector3f()};
        private final Quaternionf turn = new Quaternionf();
        private final Vector3f centre = new Vector3f();

        /**
         * Position is computed in closed form from t: the centroid moves by velocity times t, only
         * y drops by half gravity times t squared, and the corners are scaled about the centroid
         * and rotated by spin around the tumble axis. Calling it twice with the same inputs gives
         * the same triangle.
         */
        void place(float t, float gravity, float scale, float ox, float oy, float oz) {
            centre.set(corners[0]).add(corners[1]).add(corners[2]).div(3f);
            // A zero tumble axis falls back to +Y; normalize then rewrites axis itself, as its
            // field note says.
            if (axis.lengthSquared() < 1.0E-6f) {
                axis.set(0, 1, 0);
            }
            turn.identity().rotateAxis(spin, axis.normalize());
            float cx = centre.x + velocity.x * t + ox;
            float cy = centre.y + velocity.y * t - 0.5f * gravity * t * t + oy;
            float cz = centre.z + velocity.z * t + oz;
            for (int i = 0; i < 3; i++) {
                placed[i].set(corners[i]).sub(centre).mul(scale);
                turn.transform(placed[i]);
                placed[i].add(cx, cy, cz);
            }
        }

        Vector3f normal() {
            Vector3f e1 = new Vector3f(placed[1]).sub(placed[0]);
            Vector3f e2 = new Vector3f(placed[2]).sub(placed[0]);
            Vector3f n = e1.cross(e2);
            // The cross product of two edges gives the face normal; a collapsed triangle returns
            // +Y instead of dividing by a zero length.
            return n.lengthSquared() < 1.0E-12f ? n.set(0, 1, 0) : n.normalize();
        }
    }

    // ------------------------------------------------------------------
    // Cut — one bright stroke cracking between two points.
    // ------------------------------------------------------------------

    /** One billboarded crack from {@code a} to {@code b}; same channel contract as the planar crack. */
    public static void cut(PoseStack.Pose pose, VertexConsumer vc, Layer layer,
                           Vec3 a, Vec3 b, float width, float alpha) {
        // Segments shorter than 0.01 or with near-zero alpha are skipped.
        if (alpha <= 0.001f || a.distanceToSqr(b) < 1.0E-4) {
            return;
        }
        float ax = (float) a.x, ay = (float) a.y, az = (float) a.z;
        float bx = (float) b.x, by = (float) b.y, bz = (float) b.z;
        float coreAlpha = alpha * CRACK_ALPHA.getF();
        if (layer == Layer.BODY) {
            // Unlike the planar crack's one-sided underlay, the ink stroke here is two-sided.
            billboard(pose, vc, ax, ay, az, bx, by, bz, width * 1.6f, argb(alpha * CRACK_INK.getF(), INK), true);
        } else {
            // Wide gold fringe under a thin hot core.
            billboard(pose, vc, ax, ay, az, bx, by, bz, width * CRACK_FRINGE.getF(), argb(coreAlpha * 0.3f, GOLD), true);
            billboard(pose, vc, ax, ay, az, bx, by, bz, width, argb(coreAlpha, HOT), true);
        }
    }

    // ------------------------------------------------------------------
    // Geometry helpers
    // ------------------------------------------------------------------

    /** Emit a screen-facing quad along segment a→b with the given width. */
    public static void billboard(PoseStack.Pose pose, VertexConsumer vc,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float width, int color, boolean twoSided) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float mx = (ax + bx) * 0.5f, my = (ay + by) * 0.5f, mz = (az + bz) * 0.5f;
        // The side vector is d cross m, perpendicular both to the segment and to the ray from the
        // origin to its midpoint, so the quad faces a viewer at the origin; a segment pointing
        // straight at the origin has no side and is dropped.
        float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
        float len = Mth.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1.0E-6f) {
            return;
        }
        // The side vector is not of unit length, so dividing by len rescales it to half the width
        // in world units.
        float h = width * 0.5f / len;
        quad(pose, vc, ax, ay, az, bx, by, bz, sx * h, sy * h, sz * h, color, twoSided);
    }

    private static void ribbon(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b,
                               float sx, float sy, float sz, float width, int color, boolean twoSided) {
        // Unlike billboard, this expects a unit side axis and only halves the width.
        float h = width * 0.5f;
        quad(pose, vc, a.x, a.y, a.z, b.x, b.y, b.z, sx * h, sy * h, sz * h, color, twoSided);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float sx, float sy, float sz, int color, boolean twoSided) {
        // The quad spans a - s, a + s, b + s and b - s as two triangles; the two-sided case
        // repeats both with reversed winding, so the strip stays visible with back-face culling
        // on.
        tri(pose, vc, ax - sx, ay - sy, az - sz, ax + sx, ay + sy, az + sz, bx + sx, by + sy, bz + sz, color);
        tri(pose, vc, ax - sx, ay - sy, az - sz, bx + sx, by + sy, bz + sz, bx - sx, by - sy, bz - sz, color);
        if (twoSided) {
            tri(pose, vc, ax - sx, ay - sy, az - sz, bx + sx, by + sy, bz + sz, ax + sx, ay + sy, az + sz, color);
            tri(pose, vc, ax - sx, ay - sy, az - sz, bx - sx, by - sy, bz - sz, bx + sx, by + sy, bz + sz, color);
        }
    }

    private static void tri(PoseStack.Pose pose, VertexConsumer vc, float ax, float ay, float az,
                            float bx, float by, float bz, float cx, float cy, float cz, int color) {
        // Every call emits exactly three vertices, so everything this class draws stays in whole
        // triangles on the consumer.
        vc.addVertex(pose, ax, ay, az).setColor(color);
        vc.addVertex(pose, bx, by, bz).setColor(color);
        vc.addVertex(pose, cx, cy, cz).setColor(color);
    }

    /** (1 - |n̂·dir|)^power: 1 at glancing angle, 0 face-on. */
    private static float fresnel(Vector3f dir, float nx, float ny, float nz, float power) {
        float d = Math.abs(dir.x * nx + dir.y * ny + dir.z * nz);
        // d is capped at 1 so rounding cannot make the base negative; with power 2.5, d = 0.5
        // gives 0.5^2.5 ≈ 0.177.
        return (float) Math.pow(1f - Math.min(1f, d), power);
    }

    /** Specular glint: reflect the view about the normal, compare to the fixed light. */
    private static float glint(Vector3f view, float nx, float ny, float nz, float power) {
        float d = view.x * nx + view.y * ny + view.z * nz;
        // The view is mirrored about the normal as v - 2(v·n)n, which assumes a unit normal; every
        // caller passes one.
        float ry = view.x - 2f * d * nx, ui = view.y - 2f * d * ny, uj = view.z - 2f * d * nz;
        float s = Math.max(0f, ry * LIGHT.x + ui * LIGHT.y + uj * LIGHT.z);
        // Negative alignment is clamped to zero before the power; with power 18, an alignment of
        // 0.9 gives about 0.15, so only close alignments read as a glint.
        return (float) Math.pow(s, power);
    }

    private static void basis(Vector3f n, Vector3f u, Vector3f v) {
        // The helper axis is +Y unless the normal is nearly vertical, where +X is used so the
        // cross product does not collapse.
        if (Math.abs(n.y) < 0.9f) {
            u.set(0, 1, 0);
        } else {
            u.set(1, 0, 0);
        }
        u.cross(n).normalize();
        // u is perpendicular to n and v is n cross u, so u, v and n are mutually perpendicular
        // unit vectors with u cross v equal to n.
        v.set(n).cross(u).normalize();
    }

    private static float hash01(int h) {
        return CrackWeb.hash01(h);
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is rounded to a byte and clamped, so 0.035 becomes 9, negative sums become 0 and
        // sums above 1 become 255.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static CrackWeb web(int seed, CrackWeb.Shape shape) {
        // The seed fills the high 32 bits and the shape's hash the low 32, with the mask stopping
        // a negative hash from sign-extending over the seed bits.
        long key = ((long) seed << 32) | (shape.hashCode() & 0xFFFFFFFFL);
        return WEBS.computeIfAbsent(key, k -> CrackWeb.grow(seed, shape, 0f));
    }

    /** Calling this loads the class, which registers its Lab keys. */
    public static void preloadLabKeys() {
    }
}
