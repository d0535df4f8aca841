/*
 * Writes colored triangles to one VertexConsumer under a fixed pose, with every position relative
 * to the camera so the eye is the origin. The larger shapes (discs, rings, spheres, ribbons and
 * shards) build their points from camera-facing or plane axes and all pass through quad into tri.
 * tri reorders each triangle to face the eye and skips fully transparent ones. Static helpers pack
 * and blend the ARGB ints used as vertex colors.
 */
package com.fensaro.awakened.client.render.limitless;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mesh emission for the effect. All positions are camera-relative and go to the vertex consumer
 * with the pose it was created with.
 */
public final class LimitlessMesh {

    private static final float TWO_PI = (float) (Math.PI * 2);
    private final PoseStack.Pose pose;
    private final VertexConsumer vc;

    public static final float RIBBON_NEAR = 1.6f;

    /**
     * Package-private: instances come from LimitlessFrame.begin, which supplies the pose and the
     * layer's consumer.
     */
    LimitlessMesh(PoseStack.Pose pose, VertexConsumer vc) {
        this.pose = pose;
        this.vc = vc;
    }

    /** Ints to a packed ARGB color, each channel clamped to byte range. */
    public static int argb(int a, int r, int g, int b) {
        // Out-of-range channels are clamped, not wrapped: argb(300, -5, 128, 64) gives 0xFF008040.
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** A 0xRRGGBB color paired with an alpha in [0,1]. */
    public static int rgba(int rgb, float a) {
        // An alpha of 0.5 rounds 127.5 up to 128, and any bits of rgb above the low 24 are
        // discarded.
        return (clamp(Math.round(a * 255f)) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Scale a color's alpha by {@code f}. */
    public static int fade(int argb, float f) {
        // The unsigned shift reads an alpha of 0xFF as 255 rather than as a negative number, and
        // any f that pushes alpha above 255 saturates there.
        return (clamp(Math.round((argb >>> 24) * f)) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Blend {@code a}/{@code b} by {@code t} in [0,1], each channel mixed linearly.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int aa = (a >>> 24), ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int ba = (b >>> 24), br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        // Each channel rounds on its own: mixing opaque black with transparent white at 0.5 gives
        // 0x80808080.
        return argb(Math.round(aa + (ba - aa) * t), Math.round(ar + (br - ar) * t),
                Math.round(ag + (bg - ag) * t), Math.round(ab + (bb - ab) * t));
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Triangle whose vertex order is chosen so that its front face points toward the eye.
     */
    public void tri(Vector3f a, int ca, Vector3f b, int cb, Vector3f c, int cc) {
        // A fully transparent triangle contributes nothing, so skip it
        if ((ca >>> 24) == 0 && (cb >>> 24) == 0 && (cc >>> 24) == 0) return;
        // Face normal from the two edges
        float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
        float vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
        // n is (b−a)×(c−a), and its right-hand direction decides which way the triangle faces.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // Sign of the normal against the direction from the triangle to the eye (origin)
        float facing = -(nx * a.x + ny * a.y + nz * a.z);
        // Wind so the normal points toward the eye
        if (facing >= 0f) {
            // The eye is the origin, so −a points from the triangle toward it. A non-negative dot
            // product keeps the order a, b, c; otherwise b and c swap so the vertices run
            // counter-clockwise as seen from the eye. A degenerate triangle gives 0 and keeps its
            // order.
            vertex(a, ca);
            vertex(b, cb);
            vertex(c, cc);
        } else {
            vertex(a, ca);
            vertex(c, cc);
            vertex(b, cb);
        }
    }

    /** Convenience: a quad as two triangles, each oriented toward the eye. */
    public void quad(Vector3f a, int ca, Vector3f b, int cb, Vector3f c, int cc, Vector3f d, int cd) {
        // The quad is split along the a–c diagonal, so a, b, c, d must run around its edge. Each
        // half is wound on its own, which keeps both halves facing the eye even when the quad is
        // not flat.
        tri(a, ca, b, cb, c, cc);
        tri(a, ca, c, cc, d, cd);
    }

    private void vertex(Vector3f p, int argb) {
        // Only position and color are written for each vertex.
        vc.addVertex(pose, p.x, p.y, p.z).setColor(argb);
    }

    /**
     * Camera-facing basis for a disc or ring at {@code center}: an orthonormal right/up pair in the
     * plane facing the eye (camera origin, since everything is camera-relative).
     */
    public static Vector3f[] billboardAxes(Vector3f center) {
        Vector3f n = new Vector3f(center).negate();          // toward the camera (origin)
        // A centre at the eye itself gives no direction, so the normal falls back to +Z.
        if (n.lengthSquared() < 1.0e-8f) n.set(0, 0, 1);
        n.normalize();
        return planeAxes(n);
    }

    /**
     * Orthonormal right/up pair in the plane perpendicular to normal n (n pre-normalized). World-up
     * reference, swapped to +X when n lies near vertical so the basis never collapses.
     */
    public static Vector3f[] planeAxes(Vector3f n) {
        // World up is swapped for +X once |n.y| reaches 0.95, where ref × n would become too short
        // to normalize reliably.
        Vector3f ref = Math.abs(n.y) < 0.95f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f u = new Vector3f(ref).cross(n).normalize();
        // v = n × u completes a right-handed pair, and both vectors come out unit length even if n
        // is not.
        Vector3f v = new Vector3f(n).cross(u).normalize();
        return new Vector3f[]{u, v};
    }

    /**
     * A solid camera-facing disc of {@code radius} at {@code center}: a triangle fan with
     * {@code centreColor} at the hub fading to {@code edgeColor} at the rim.
     */
    public void disc(Vector3f center, float radius, int segs, int centreColor, int edgeColor) {
        Vector3f[] ax = billboardAxes(center);
        Vector3f prev = null;
        // The loop makes segs + 1 points, with the last back at the first, so the fan closes in
        // segs triangles.
        for (int i = 0; i <= segs; i++) {
            float a = TWO_PI * i / segs;
            Vector3f p = onCircle(center, ax[0], ax[1], radius, a);
            if (prev != null) tri(center, centreColor, prev, edgeColor, p, edgeColor);
            prev = p;
        }
    }

    /**
     * A camera-facing ring of centre radius {@code r} and half-thickness {@code half}
     * at {@code center}. Cross-section is {@code mid} along the crest with {@code edge} on the
     * inner/outer rims.
     */
    public void ring(Vector3f center, float r, float half, int segs, int mid, int edge) {
        Vector3f[] ax = billboardAxes(center);
        ringIn(center, ax[0], ax[1], r, half, segs, mid, edge, 0f);
    }

    /**
     * A flat ring of centre radius {@code r} and half-thickness {@code half}, lying in the plane
     * perpendicular to the (pre-normalized) {@code normal} at {@code center}, independent of the
     * view direction. {@code spin} rotates the sweep about the normal, radians. Cross-section
     * colors as in {@link #ring}.
     */
    public void ringFlat(Vector3f center, Vector3f normal, float r, float half, int segs,
                         int mid, int edge, float spin) {
        Vector3f[] ax = planeAxes(normal);
        ringIn(center, ax[0], ax[1], r, half, segs, mid, edge, spin);
    }

    /** Shared annulus: inner/mid/outer rings swept around the {@code u}/{@code v} plane axes. */
    private void ringIn(Vector3f c, Vector3f u, Vector3f v, float r, float half, int segs,
                        int mid, int edge, float spin) {
        // The inner radius is clamped at 0 when half exceeds r; r = 1 and half = 0.2 give rims at
        // 0.8 and 1.2 around a crest at 1.
        float rIn = Math.max(0f, r - half), rOut = r + half;
        Vector3f pi = null, pm = null, po = null;
        for (int i = 0; i <= segs; i++) {
            float a = spin + TWO_PI * i / segs;
            Vector3f ni = onCircle(c, u, v, rIn, a);
            Vector3f nm = onCircle(c, u, v, r, a);
            Vector3f no = onCircle(c, u, v, rOut, a);
            if (pi != null) {
                // Each step adds two bands, rim to crest and crest to rim, so the color ramps
                // edge, mid, edge across the thickness.
                quad(pi, edge, ni, edge, nm, mid, pm, mid);
                quad(pm, mid, nm, mid, no, edge, po, edge);
            }
            pi = ni;
            pm = nm;
            po = no;
        }
    }

    /** A point on the circle of radius r: c + r * (u cos a + v sin a). */
    private static Vector3f onCircle(Vector3f c, Vector3f u, Vector3f v, float r, float a) {
        float cs = (float) Math.cos(a) * r, sn = (float) Math.sin(a) * r;
        return new Vector3f(c.x + u.x * cs + v.x * sn, c.y + u.y * cs + v.y * sn, c.z + u.z * cs + v.z * sn);
    }

    /**
     * Per vertex sphere colour function: gets the outward normal and a facing term (1 where the
     * normal points at the eye, 0 at the rim, negative on the far side) and returns the color.
     */
    @FunctionalInterface
    public interface Shade {
        int color(Vector3f normal, float facing);
    }

    /**
     * A latitude/longitude sphere of {@code radius} at {@code center} as a grid of quads:
     * {@code rings} steps from {@code pole} down to {@code maxPolar}, {@code segs} around.
     * {@code shade} paints each vertex (see {@link Shade}); with {@code frontOnly}, vertices on the
     * far side get color 0.
     */
    public void sphere(Vector3f center, float radius, Vector3f pole, float maxPolar,
                       int rings, int segs, boolean frontOnly, Shade shade) {
        Vector3f[] ax = planeAxes(new Vector3f(pole).normalize());
        Vector3f n0 = new Vector3f(pole).normalize();
        Vector3f[] prevP = new Vector3f[segs + 1];
        int[] prevC = new int[segs + 1];
        Vector3f[] curP = new Vector3f[segs + 1];
        int[] curC = new int[segs + 1];
        for (int i = 0; i <= rings; i++) {
            // Rows run from the pole at polar 0 down to maxPolar; a value of π reaches the
            // opposite pole, and anything less leaves a cap.
            float polar = maxPolar * i / rings;
            float sp = (float) Math.sin(polar);
            float cp = (float) Math.cos(polar);
            for (int j = 0; j <= segs; j++) {
                float az = TWO_PI * j / segs;
                float ca = (float) Math.cos(az) * sp;
                float sa = (float) Math.sin(az) * sp;
                // This is the unit normal tilted polar radians away from the pole toward azimuth
                // az in the u/v plane.
                Vector3f n = new Vector3f(n0.x * cp + ax[0].x * ca + ax[1].x * sa,
                        n0.y * cp + ax[0].y * ca + ax[1].y * sa,
                        n0.z * cp + ax[0].z * ca + ax[1].z * sa);
                Vector3f p = new Vector3f(n).mul(radius).add(center);
                // The cosine between the normal and the direction to the eye: 1 when facing
                // straight at the camera, 0 on the silhouette and negative behind.
                float facing = -(n.x * p.x + n.y * p.y + n.z * p.z) / Math.max(1.0e-4f, p.length());
                curP[j] = p;
                // Color 0 has zero alpha, so tri drops any triangle whose three corners all face
                // away.
                curC[j] = frontOnly && facing < 0f ? 0 : shade.color(n, facing);
            }
            if (i > 0) {
                // Row 0 collapses to the pole, so the quads in the first band are really
                // triangles.
                for (int j = 0; j < segs; j++) {
                    quad(prevP[j], prevC[j], prevP[j + 1], prevC[j + 1],
                            curP[j + 1], curC[j + 1], curP[j], curC[j]);
                }
            }
            // Swapping the arrays lets this row become the top edge of the next band without
            // reallocating.
            Vector3f[] tp = prevP; prevP = curP; curP = tp;
            int[] tc = prevC;    prevC = curC;  curC = tc;
        }
    }

    /** Pole to pole through +Y (a full sphere). */
    public void sphere(Vector3f center, float radius, int rings, int segs, Shade shade) {
        // frontOnly is on here, so vertices that face away always get color 0.
        sphere(center, radius, new Vector3f(0, 1, 0), (float) Math.PI, rings, segs, true, shade);
    }

    /**
     * A camera-facing ribbon through camera-relative {@code pts}, with a per point half-width and
     * color.
     */
    public void ribbon(Vector3f[] pts, float[] width, int[] color, int n) {
        if (n < 2) return;
        Vector3f prevL = null, prevR = null;
        Vector3f t = new Vector3f(), side = new Vector3f();
        int prevC = 0;
        for (int i = 0; i < n; i++) {
            // Fade out points between 1.6 and 0.8 blocks from the eye
            float near = Math.min(1f, Math.max(0f, (pts[i].length() - 0.8f) / 0.8f));
            int ci = near >= 1f ? color[i] : fade(color[i], near);
            // Neighbouring points give a centred tangent, and the end points fall back to a
            // one-sided one.
            Vector3f a = pts[Math.max(0, i - 1)], b = pts[Math.min(n - 1, i + 1)];
            t.set(b).sub(a);                                  // tangent
            // tangent × position is perpendicular to both the line and the eye ray, so the strip
            // lies flat toward the eye.
            side.set(t).cross(pts[i]);                        // perpendicular to the eye ray: faces us
            // When the segment points straight at the eye or has zero length, the cross product
            // vanishes and +X is used.
            if (side.lengthSquared() < 1.0e-10f) side.set(1, 0, 0);
            // width holds half-widths: the two edges sit width[i] to either side of the point.
            side.normalize().mul(width[i]);
            Vector3f l = new Vector3f(pts[i]).add(side);
            Vector3f r = new Vector3f(pts[i]).sub(side);
            // Only indices below n are read, and each quad links the previous edge pair to this
            // one.
            if (prevL != null) quad(prevL, prevC, l, ci, r, ci, prevR, prevC);
            prevL = l; prevR = r; prevC = ci;
        }
    }

    /** Single tapered streak from {@code a} to {@code b}. */
    public void streak(Vector3f a, Vector3f b, float wa, float wb, int ca, int cb) {
        ribbon(new Vector3f[]{a, b}, new float[]{wa, wb}, new int[]{ca, cb}, 2);
    }

    /**
     * A camera relative shard: an irregular tetrahedron rotated by {@code rot}, with
     * {@code color} on the lit corners and {@code shadow} on the rest.
     */
    public void shard(Vector3f center, float size, Quaternionf rot, int color, int shadow) {
        // Corners a, b and c are alternate corners of a cube of side size, while d is stretched
        // 1.4 times along its local x, which makes the tetrahedron irregular.
        float s = size * 0.5f;
        Vector3f a = new Vector3f(s, s, s).rotate(rot).add(center);
        Vector3f b = new Vector3f(-s, -s, s).rotate(rot).add(center);
        Vector3f c = new Vector3f(-s, s, -s).rotate(rot).add(center);
        Vector3f d = new Vector3f(s * 1.4f, -s, -s).rotate(rot).add(center);
        // tri fixes the winding, so the corner order here only decides the coloring: the face b,
        // d, c is all shadow, and the others mix the two colors.
        tri(a, color, b, color, c, color);
        tri(a, color, c, shadow, d, shadow);
        tri(a, color, d, shadow, b, color);
        tri(b, shadow, d, shadow, c, shadow);
    }
}
