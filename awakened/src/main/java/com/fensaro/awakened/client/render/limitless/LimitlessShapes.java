/*
 * Builds geometry for a LimitlessMesh: ring-swept blobs, faceted spindles, debris chunks and
 * rippling bolt polylines, plus scalar helpers for patch fields, dissolve thresholds, Fibonacci
 * points and cone directions. The emitting methods push quads and triangles into the mesh. They
 * treat the origin as the viewpoint and drop faces whose normals point away from it. Every
 * perpendicular frame comes from LimitlessMesh.planeAxes. Every pseudo-random value comes from
 * SpaceBend.hash keyed by a seed and salt, so a given seed yields the same shape on every call.
 */
package com.fensaro.awakened.client.render.limitless;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shape builders that emit into a {@link LimitlessMesh}.
 */
public final class LimitlessShapes {

    private LimitlessShapes() {}

    /** How far from the centre the surface reaches in each outward direction (unit vector). */
    @FunctionalInterface
    public interface Radius {
        float at(Vector3f dir);
    }

    /**
     * A blob around a centre whose surface lies at {@code radius.at(n)} along each unit direction
     * {@code n}. Built as rings of quads swept from {@code pole} out to the polar angle
     * {@code maxPolar}, so a {@code maxPolar} below pi leaves an open shell. Each vertex is coloured by
     * {@code shade} from its direction and how much it faces the origin.
     *
     * @param pole polar axis of the ring sweep
     * @param frontOnly give vertices facing away from the origin colour 0
     */
    public static void blob(LimitlessMesh m, Vector3f center, Vector3f pole, float maxPolar, int rings, int segs,
            boolean frontOnly, Radius radius, LimitlessMesh.Shade shade) {
        // Normalized so that, combined with the plane axes, each swept direction n stays a unit
        // vector.
        Vector3f n0 = new Vector3f(pole).normalize();
        Vector3f[] ax = LimitlessMesh.planeAxes(n0);
        // Only two rings are kept, the previous and the current, and they are swapped after each
        // ring. Each holds segs+1 entries because j = segs repeats azimuth 2π, landing on the same
        // direction as j = 0 and closing the seam.
        Vector3f[] prevP = new Vector3f[segs + 1];
        int[] prevC = new int[segs + 1];
        Vector3f[] curP = new Vector3f[segs + 1];
        int[] curC = new int[segs + 1];
        for (int i = 0; i <= rings; i++) {
            // With rings = 4 and maxPolar = π, the polar angles are 0, π/4, π/2, 3π/4 and π. At i
            // = 0 every segment collapses onto the pole, so the first band of quads degenerates to
            // triangles.
            float polar = maxPolar * i / rings;
            float sp = (float) Math.sin(polar);
            float cp = (float) Math.cos(polar);
            for (int j = 0; j <= segs; j++) {
                float az = (float) (2 * Math.PI) * j / segs;
                float ca = (float) Math.cos(az) * sp, sa = (float) Math.sin(az) * sp;
                // The direction at angle polar from the pole, turned by az within the plane
                // spanned by ax[0] and ax[1].
                Vector3f n = new Vector3f(n0.x * cp + ax[0].x * ca + ax[1].x * sa,
                        n0.y * cp + ax[0].y * ca + ax[1].y * sa, n0.z * cp + ax[0].z * ca + ax[1].z * sa);
                Vector3f p = new Vector3f(n).mul(radius.at(n)).add(center);
                // Cosine between the outward direction n and the direction from the vertex back to
                // the origin: 1 when the surface faces the origin head-on, negative when it faces
                // away. The 1e-4 floor avoids dividing by zero for a vertex at the origin.
                float facing = -(n.x * p.x + n.y * p.y + n.z * p.z) / Math.max(1e-4f, p.length());
                curP[j] = p;
                curC[j] = (frontOnly && facing < 0f) ? 0 : shade.color(n, facing);
            }
            // The first ring has no predecessor to join to, so quads start from the second ring.
            if (i > 0) {
                for (int j = 0; j < segs; j++) {
                    // The winding prev j, prev j+1, cur j+1, cur j is the same for every quad in
                    // the sweep.
                    m.quad(prevP[j], prevC[j], prevP[j + 1], prevC[j + 1], curP[j + 1], curC[j + 1],
                            curP[j], curC[j]);
                }
            }
            // The old previous arrays become scratch for the next ring and are overwritten
            // completely before they are read again.
            Vector3f[] tp = prevP; prevP = curP; curP = tp;
            int[] tc = prevC; prevC = curC; curC = tc;
        }
    }

    /**
     * A faceted double-pyramid along {@code tail→head} with a {@code width}-wide mid-section at
     * {@code waist} (in 0..1 of the length). {@code roll} twists the cross-section about the axis.
     * Built from four side faces, alternately painted {@code body} and {@code bodyDark}; the
     * {@code tail} and {@code head} apexes are painted {@code tailCol} / {@code headCol}.
     */
    public static void spindle(LimitlessMesh m, Vector3f tail, Vector3f head, float width, float waist,
                               float roll, int tailCol, int body, int bodyDark, int headCol) {
        Vector3f axis = new Vector3f(head).sub(tail);
        float len = axis.length();
        // Tail and head coincide, so there is no axis to frame. Nothing is emitted, which also
        // avoids dividing by a near-zero length.
        if (len < 1e-4f) {
            return;
        }
        axis.div(len);
        Vector3f[] ax = LimitlessMesh.planeAxes(axis);
        // Waist point: waist 0.5 sits halfway along, and 0.25 sits a quarter of the length from
        // the tail.
        Vector3f mid = new Vector3f(axis).mul(len * waist).add(tail);
        Vector3f[] w = new Vector3f[4];
        for (int k = 0; k < 4; k++) {
            // Four corners 90° apart starting at roll. With roll 0 they lie at +ax0, +ax1, −ax0
            // and −ax1, each scaled by width/2 from mid.
            float a = roll + k * (float) (Math.PI / 2);
            w[k] = new Vector3f(ax[0]).mul((float) Math.cos(a) * width * 0.5f)
                    .add(new Vector3f(ax[1]).mul((float) Math.sin(a) * width * 0.5f)).add(mid);
        }
        for (int k = 0; k < 4; k++) {
            // (k+1)&3 wraps corner 3 back to corner 0, closing the ring of four faces.
            Vector3f p = w[k], q = w[(k + 1) & 3];
            int col = (k & 1) == 0 ? body : bodyDark;
            // One triangle toward each apex; face() only emits those facing the origin.
            face(m, mid, tail, tailCol, p, q, col);
            face(m, mid, head, headCol, p, q, col);
        }
    }

    /**
     * Emits triangle apex-p-q only when it faces the origin. The normal comes from a cross product
     * and is flipped if it points back toward mid, so the outcome does not depend on the order of
     * p and q.
     */
    private static void face(LimitlessMesh m, Vector3f mid, Vector3f apex, int apexCol, Vector3f p, Vector3f q, int col) {
        float cx = (apex.x + p.x + q.x) / 3f, cy = (apex.y + p.y + q.y) / 3f, cz = (apex.z + p.z + q.z) / 3f;
        float ox = cx - mid.x, oy = cy - mid.y, oz = cz - mid.z;           // outward
        float ux = p.x - apex.x, uy = p.y - apex.y, uz = p.z - apex.z;     // apex→p
        float vx = q.x - apex.x, vy = q.y - apex.y, vz = q.z - apex.z;     // apex→q
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        if (nx * ox + ny * oy + nz * oz < 0) {                            // orient outward
            nx = -nx; ny = -ny; nz = -nz;
        }
        // Only front-facing faces.
        if (-(nx * cx + ny * cy + nz * cz) > 0) {
            // The apex takes its own colour while both waist corners share the face colour, so
            // each face blends from apex tone to body tone.
            m.tri(apex, apexCol, p, col, q, col);
        }
    }

    /**
     * Fills the first {@code n} entries of {@code out} with a lightning bolt running {@code a→b}, its
     * interior points displaced sideways at a per-point frequency and phase so the whole thing ripples
     * as {@code age} advances. Endpoints stay exactly on the segment.
     */
    public static void bolt(Vector3f a, Vector3f b, float amp, float age, long seed, Vector3f[] out, int n) {
        // Left unnormalized because it also places the points: i/(n−1) of d marks each base
        // position.
        Vector3f d = new Vector3f(b).sub(a);
        // A zero-length segment gets an arbitrary up direction so planeAxes still gets a valid
        // vector. All base points then coincide with a.
        Vector3f dir = d.lengthSquared() < 1e-8f ? new Vector3f(0, 1, 0) : new Vector3f(d).normalize();
        Vector3f[] ax = LimitlessMesh.planeAxes(dir);
        for (int i = 0; i < n; i++) {
            // With n = 5, t runs 0, 0.25, 0.5, 0.75, 1. Each out[i] must already hold a vector,
            // since it is overwritten in place.
            float t = i / (float) (n - 1);
            out[i].set(d).mul(t).add(a);
            if (i == 0 || i == n - 1) {
                continue;
            }
            // sin(πt) is 0 at both ends and 1 mid-way, and a per-point factor in 0.55..1 scales
            // it. Salts i*5 to i*5+4 give each point five values that no other point shares.
            float env = (float) Math.sin(Math.PI * t) * (0.55f + 0.45f * SpaceBend.hash(seed, i * 5));
            float w1 = 0.5f + 0.9f * SpaceBend.hash(seed, i * 5 + 1);   // this point's own ripple rate →
            float w2 = 0.5f + 0.9f * SpaceBend.hash(seed, i * 5 + 2);   // never one synchronised wave
            // Sideways offsets along the two plane axes, each with a random starting phase in
            // 0..2π.
            float x = amp * env * (float) Math.sin(age * w1 + (float) (2 * Math.PI) * SpaceBend.hash(seed, i * 5 + 3));
            float y = amp * env * (float) Math.sin(age * w2 + (float) (2 * Math.PI) * SpaceBend.hash(seed, i * 5 + 4));
            // Only perpendicular components are added, so each point keeps its position along the
            // segment.
            out[i].add(ax[0].x * x + ax[1].x * y, ax[0].y * x + ax[1].y * y, ax[0].z * x + ax[1].z * y);
        }
    }

    /**
     * The unit direction sitting at {@code off} radians from {@code fwd}, at azimuth {@code ang} in a
     * plane with basis {@code ax}. {@code out} is overwritten and returned.
     */
    public static Vector3f coneDir(Vector3f fwd, Vector3f[] ax, float ang, float off, Vector3f out) {
        // off = 0 returns fwd itself. off = π/2 lies in the ax plane at azimuth ang.
        float so = (float) Math.sin(off), co = (float) Math.cos(off);
        float ca = (float) Math.cos(ang) * so, sa = (float) Math.sin(ang) * so;
        return out.set(fwd.x * co + ax[0].x * ca + ax[1].x * sa,
                fwd.y * co + ax[0].y * ca + ax[1].y * sa,
                fwd.z * co + ax[0].z * ca + ax[1].z * sa).normalize();
    }

    /**
     * A 0..1 "patchiness" field over the unit sphere, built from a sum of sinusoids and clamped.
     * {@code phase} shifts the pattern; higher {@code scale} = more, smaller patches.
     */
    public static float patches(Vector3f n, float scale, float phase) {
        float x = n.x * scale, y = n.y * scale, z = n.z * scale;
        // The two products each span −1..1 and the last term −0.5..0.5, so v lies in −2.5..2.5.
        // 0.5 + 0.3v spans −0.25..1.25 before the clamp, so the extremes saturate to 0 and 1.
        float v = (float) (Math.sin(x * 1.7F + phase) * Math.sin(y * 2.3F - phase * 0.7F)
                + Math.sin(z * 1.9F + x * 0.8F + phase * 0.5F) * Math.sin(y * 1.1F - z * 1.3F)
                + 0.5 * Math.sin(x * 3.1F - y * 2.9F + z * 2.3F));
        return Math.max(0f, Math.min(1f, 0.5f + v * 0.3f));
    }

    /**
     * 0..1 survival for a dissolving surface — {@code left} is the remaining fraction. A point
     * survives only where its {@link #patches} value clears a threshold that rises as {@code left}
     * falls, so matter melts away in irregular patches.
     */
    public static float dissolve(float patch, float left) {
        float threshold = 1.2f * (1f - left) - 0.1f;                 // -0.1 when left=1, 1.1 when left=0
        // The ramp input is 0 at the threshold and 1 one tenth above it. With left = 0.5 the
        // threshold is 0.5, so patch 0.55 feeds 0.5. With left = 1 any patch ≥ 0 feeds at least 1,
        // and with left = 0 any patch ≤ 1 feeds at most −1.
        return Ease.smooth((patch - threshold) / 0.1f);
    }

    /** The i-th of {@code n} near-uniform points on the unit sphere (Fibonacci spiral). */
    public static Vector3f fibonacci(int i, int n, Vector3f out) {
        // Heights step evenly from near 1 to near −1. The half offset keeps points off the exact
        // poles: n = 2 gives y = 0.5 and −0.5.
        float y = 1f - 2f * (i + 0.5f) / n;
        // The floor at zero guards against a slightly negative value from rounding when y is near
        // ±1.
        float r = (float) Math.sqrt(Math.max(0f, 1f - y * y));
        float a = i * 2.3999631f; // golden angle
        return out.set((float) Math.cos(a) * r, y, (float) Math.sin(a) * r);
    }

    // Cube corners are indexed by bits (bit 0 = x, bit 1 = y, bit 2 = z); each face lists its four
    // corners, with the matching unit normal in CHUNK_NORMALS.
    private static final int[][] CHUNK_FACES = {
            {0, 2, 6, 4}, {1, 3, 7, 5},   // -x, +x   (dx = 0/1)
            {0, 1, 5, 4}, {2, 3, 7, 6},   // -y, +y   (dy = 0/1)
            {0, 1, 3, 2}, {4, 5, 7, 6}    // -z, +z   (dz = 0/1)
    };
    /**
     * Indexed by the same face number f as CHUNK_FACES.
     */
    private static final float[][] CHUNK_NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}
    };

    /**
     * A single irregular debris chunk: a box of {@code size} whose eight corners are each jittered,
     * rotated by {@code rot}, offset to {@code center}, and shaded flat per face by the height of its
     * normal (top bright, undersides dark). {@code seed} drives the per-corner jitter; {@code color}
     * (ARGB) is the base tone.
     */
    public static void chunk(LimitlessMesh m, Vector3f center, float size, Quaternionf rot, long seed, int color) {
        float h = size * 0.5f;
        Vector3f[] c = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            // Per-corner, per-axis stretch in 0.7..1.25, using salts i*3 to i*3+2.
            float jx = 0.7f + 0.55f * SpaceBend.hash(seed, i * 3);
            float jy = 0.7f + 0.55f * SpaceBend.hash(seed, i * 3 + 1);
            float jz = 0.7f + 0.55f * SpaceBend.hash(seed, i * 3 + 2);
            // Each bit of i picks the sign on one axis: i = 5 (binary 101) is +x, −y, +z. The y
            // half-extent is 0.8 of the others, so the unjittered box is flatter than it is wide.
            Vector3f v = new Vector3f(
                    ((i & 1) == 0 ? -h : h) * jx,
                    (((i >> 1) & 1) == 0 ? -h * 0.8f : h * 0.8f) * jy,
                    (((i >> 2) & 1) == 0 ? -h : h) * jz);
            // Rotated before translating, so the chunk turns about its own centre.
            c[i] = v.rotate(rot).add(center);
        }
        // Scratch vectors reused for all six faces.
        Vector3f n = new Vector3f();
        Vector3f mid = new Vector3f();
        for (int f = 0; f < 6; f++) {
            int[] q = CHUNK_FACES[f];
            mid.set(c[q[0]]).add(c[q[1]]).add(c[q[2]]).add(c[q[3]]).mul(0.25f);
            n.set(CHUNK_NORMALS[f][0], CHUNK_NORMALS[f][1], CHUNK_NORMALS[f][2]).rotate(rot);
            // Only the near (front-facing) faces.
            if (n.dot(mid) >= 0) {
                continue;
            }
            // Flat per-face shade: brighter for upward-facing normals, darker for downward ones.
            float shade = 0.5f + 0.32f * ((n.y + 1f) * 0.5f) + 0.18f * Math.max(0f, n.y);
            // Alpha passes through unchanged and only the three colour channels are scaled.
            int col = LimitlessMesh.argb((color >>> 24) & 0xff,
                    Math.round(((color >> 16) & 0xff) * shade),
                    Math.round(((color >> 8) & 0xff) * shade),
                    Math.round((color & 0xff) * shade));
            m.quad(c[q[0]], col, c[q[1]], col, c[q[2]], col, c[q[3]], col);
        }
    }
}
