package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Shared immediate-mode vertex primitives for the effect renderers. Everything here emits quads as
 * triangles with a position and an ARGB colour per vertex, written straight into the supplied
 * {@link VertexConsumer} under the given pose.
 */
final class VfxGeometry {

    private VfxGeometry() {}

    /** Pack clamped 0–255 components into an ARGB int. */
    static int argb(int a, int r, int g, int b) {
        // Each channel is clamped before shifting so an out-of-range value cannot spill into its
        // neighbours. For example, argb(255, 300, -5, 0) gives 0xFFFF0000.
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, int color) {
        // Only position and colour are written, so the buffer's vertex format must need no normal,
        // UV or light.
        vc.addVertex(pose, x, y, z).setColor(color);
    }

    /**
     * Each call emits six vertices: the triangle once in each winding, so back-face culling always
     * keeps one. The buffer must be read as triangles. A quad costs 12 vertices and a sphere cell
     * 24.
     */
    private static void tri(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f c, int color) {
        vert(pose, vc, a.x, a.y, a.z, color);
        vert(pose, vc, b.x, b.y, b.z, color);
        vert(pose, vc, c.x, c.y, c.z, color);
        // Back winding too so the surface reads from both sides.
        vert(pose, vc, a.x, a.y, a.z, color);
        vert(pose, vc, c.x, c.y, c.z, color);
        vert(pose, vc, b.x, b.y, b.z, color);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int color) {
        // The split runs along the a–c diagonal, so a, b, c, d must go in order around the
        // perimeter. Passing them crosswise draws a bow-tie.
        tri(pose, vc, a, b, c, color);
        tri(pose, vc, a, c, d, color);
    }

    /** A UV sphere centred at {@code (0, cy, 0)} in a single colour. */
    static void sphere(PoseStack.Pose pose, VertexConsumer vc, float cy, float radius, int rings, int segs, int color) {
        for (int i = 0; i < rings; i++) {
            // Angles are recomputed from the index rather than accumulated, so the last ring lands
            // on π. Rings at the poles make zero-area triangles, which are harmless.
            double t0 = Math.PI * i / rings;
            double t1 = Math.PI * (i + 1) / rings;
            for (int j = 0; j < segs; j++) {
                double p0 = 2 * Math.PI * j / segs;
                double p1 = 2 * Math.PI * (j + 1) / segs;
                Vector3f a = onSphere(t0, p0, radius, cy);
                Vector3f b = onSphere(t1, p0, radius, cy);
                Vector3f c = onSphere(t1, p1, radius, cy);
                Vector3f d = onSphere(t0, p1, radius, cy);
                quad(pose, vc, a, b, c, d, color);
            }
        }
    }

    /**
     * A <em>lumpy</em> hemisphere centred at {@code (0, cy, 0)}. Unlike the smooth {@link #sphere},
     * each vertex radius is scaled by a stable {@link #noise} value, giving a low-poly, irregular
     * silhouette.
     *
     * @param rough ruffle amplitude as a fraction of the radius; 0 gives a clean dome.
     * @param seed  per-instance seed so separate domes ruffle differently yet stay stable.
     */
    static void dome(PoseStack.Pose pose, VertexConsumer vc, float cy, float radius, int rings,
                    int segs, float rough, int seed, int color) {
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segs; j++) {
                Vector3f a = domePt(i, j, rings, segs, radius, cy, rough, seed);
                Vector3f b = domePt(i + 1, j, rings, segs, radius, cy, rough, seed);
                Vector3f c = domePt(i + 1, j + 1, rings, segs, radius, cy, rough, seed);
                Vector3f d = domePt(i, j + 1, rings, segs, radius, cy, rough, seed);
                quad(pose, vc, a, b, c, d, color);
            }
        }
    }

    private static Vector3f domePt(int i, int j, int rings, int segs, float radius, float cy,
                                   float rough, int seed) {
        double t = (Math.PI / 2.0) * i / rings;                       // 0 = top … π/2 = ground (hemisphere)
        // The column index wraps with j % segs, so the closing column j = segs reuses column 0's
        // angle and noise value. Without it the ruffle at the seam would differ and leave a gap.
        double p = 2 * Math.PI * (j % segs) / segs;
        // noise lies in [0,1], so n spans 1 ± rough. A rough above 1 lets n go negative and pushes
        // vertices through the centre.
        float n = 1f + rough * (noise(i, j % segs, seed) * 2f - 1f);  // ruffle ∈ [1−rough, 1+rough]
        double r = Math.sin(t) * radius * n;
        return new Vector3f((float) (r * Math.cos(p)), (float) (Math.cos(t) * radius * n) + cy,
                (float) (r * Math.sin(p)));
    }

    /** Deterministic integer hash noise in [0,1] for lattice cells, independent of any world RNG. */
    private static float noise(int a, int b, int c) {
        // int products wrap on overflow as Java defines them, and >>> shifts in zeros so the sign
        // bit does not smear. The same (a, b, c) always gives the same value, so shapes stay fixed
        // from frame to frame. The arguments are not interchangeable.
        int h = a * 374761393 + b * 668265263 + c * 1442695040;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 16 bits span 0..65535, so the result covers [0,1] with both ends included.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    /**
     * The <em>polar</em> companion to {@link #sphere}: a spherical cap centred at {@code (0, cy, 0)},
     * running from the zenith down to {@code polarDeg}.
     *
     * @param polarDeg latitude span from zenith (at least 1); 90 is the horizon plane (full
     *                 hemisphere), larger extends below it.
     */
    static void cap(PoseStack.Pose pose, VertexConsumer vc, float cy, float radius,
                    int rings, int segs, float polarDeg, int color) {
        // polarDeg is raised to at least 1°; there is no upper clamp, and 180 gives a full sphere.
        double maxTheta = Math.toRadians(Math.max(1f, polarDeg));
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segs; j++) {
                Vector3f a = capPt(i, j, rings, segs, radius, cy, maxTheta);
                Vector3f b = capPt(i + 1, j, rings, segs, radius, cy, maxTheta);
                Vector3f c = capPt(i + 1, j + 1, rings, segs, radius, cy, maxTheta);
                Vector3f d = capPt(i, j + 1, rings, segs, radius, cy, maxTheta);
                quad(pose, vc, a, b, c, d, color);
            }
        }
    }

    private static Vector3f capPt(int i, int j, int rings, int segs, float radius, float cy,
                                  double maxTheta) {
        double t = maxTheta * i / rings;                                  // 0 = zenith … maxTheta = rim
        double p = 2 * Math.PI * (j % segs) / segs;
        double r = Math.sin(t) * radius;
        return new Vector3f((float) (r * Math.cos(p)), (float) (Math.cos(t) * radius) + cy,
                (float) (r * Math.sin(p)));
    }

    /**
     * A latitude/longitude <em>grid</em> over a spherical cap: thin strips following its curvature,
     * from the zenith down to {@code polarDeg}. Each line is a strip of quads of angular half-width
     * {@code lineHalfWidthRad}, all in one colour.
     */
    static void domeGrid(PoseStack.Pose pose, VertexConsumer vc, float cy, float radius,
                         int latLines, int lonLines, int ringSegs, float lineHalfWidthRad,
                         float polarDeg, int color) {
        double polar = Math.toRadians(Math.max(1f, polarDeg));
        // A negative half-width is clamped to 0; zero-width strips are still emitted.
        float hw = Math.max(0f, lineHalfWidthRad);
        // Meridians use a fifth of the ring segments, with a floor of 6. A ringSegs of 48 gives 9,
        // and 20 gives 6.
        int merSegs = Math.max(6, ringSegs / 5);
        // concentric parallels, evenly spaced zenith → polar rim
        for (int k = 1; k <= latLines; k++) {
            // Dividing by latLines + 1 keeps every parallel strictly between the zenith and the
            // rim. With polarDeg 90 and latLines 3 they sit at 22.5°, 45° and 67.5°.
            double theta = polar * k / (latLines + 1);
            // Strip edges are clamped to [0, polar], so a parallel near the zenith or rim cannot
            // fold past the pole or hang over the cap edge.
            double t0 = Math.max(0, theta - hw);
            double t1 = Math.min(polar, theta + hw);
            for (int j = 0; j < ringSegs; j++) {
                double p0 = 2 * Math.PI * j / ringSegs;
                double p1 = 2 * Math.PI * (j + 1) / ringSegs;
                Vector3f a = onSphere(t0, p0, radius, cy);
                Vector3f b = onSphere(t1, p0, radius, cy);
                Vector3f c = onSphere(t1, p1, radius, cy);
                Vector3f d = onSphere(t0, p1, radius, cy);
                quad(pose, vc, a, b, c, d, color);
            }
        }
        // equally spaced meridians, each segmented in latitude to follow the curve
        for (int m = 0; m < lonLines; m++) {
            double phi = 2 * Math.PI * m / lonLines;
            // The meridian half-width is an angle in longitude, so on the surface each strip
            // narrows to a point at the zenith, where all meridians meet.
            double q0 = phi - hw;
            double q1 = phi + hw;
            for (int i = 0; i < merSegs; i++) {
                double t0 = polar * i / merSegs;
                double t1 = polar * (i + 1) / merSegs;
                Vector3f a = onSphere(t0, q0, radius, cy);
                Vector3f b = onSphere(t1, q0, radius, cy);
                Vector3f c = onSphere(t1, q1, radius, cy);
                Vector3f d = onSphere(t0, q1, radius, cy);
                quad(pose, vc, a, b, c, d, color);
            }
        }
    }

    /**
     * A crescent lying in the XY plane at {@code z = 0}: the band around {@code radius} swept over
     * {@code arcDeg} degrees (centred on +Y), with its radial thickness following
     * {@code maxThick · sin(πf)} so both horns come to a point.
     */
    static void crescent(PoseStack.Pose pose, VertexConsumer vc, float radius, float maxThick,
                         float arcDeg, int segs, int color) {
        double arc = Math.toRadians(arcDeg);
        // The arc is centred on π/2 (+Y). An arcDeg of 120 runs from 30° to 150°.
        double start = Math.PI / 2 - arc / 2;          // centred on the top (+Y)
        for (int j = 0; j < segs; j++) {
            double f0 = (double) j / segs;
            double f1 = (double) (j + 1) / segs;
            double ang0 = start + arc * f0;
            double ang1 = start + arc * f1;
            // sin(πf) is 0 at both ends and maxThick at f = 0.5, which is what gives the horns
            // their points.
            float t0 = (float) (maxThick * Math.sin(f0 * Math.PI));
            float t1 = (float) (maxThick * Math.sin(f1 * Math.PI));

            Vector3f in0 = crescentPt(ang0, radius - t0 * 0.5f);
            Vector3f out0 = crescentPt(ang0, radius + t0 * 0.5f);
            Vector3f in1 = crescentPt(ang1, radius - t1 * 0.5f);
            Vector3f out1 = crescentPt(ang1, radius + t1 * 0.5f);
            quad(pose, vc, in0, out0, out1, in1, color);
        }
    }

    private static Vector3f crescentPt(double ang, float r) {
        return new Vector3f((float) (Math.cos(ang) * r), (float) (Math.sin(ang) * r), 0f);
    }

    /** A flat ring lying in the XZ plane at height {@code y}, between {@code rInner} and {@code rOuter}. */
    static void ring(PoseStack.Pose pose, VertexConsumer vc, float y, float rInner, float rOuter,
                     int segs, int color) {
        for (int j = 0; j < segs; j++) {
            double p0 = 2 * Math.PI * j / segs;
            double p1 = 2 * Math.PI * (j + 1) / segs;
            Vector3f a = new Vector3f((float) (Math.cos(p0) * rInner), y, (float) (Math.sin(p0) * rInner));
            Vector3f b = new Vector3f((float) (Math.cos(p0) * rOuter), y, (float) (Math.sin(p0) * rOuter));
            Vector3f c = new Vector3f((float) (Math.cos(p1) * rInner), y, (float) (Math.sin(p1) * rInner));
            Vector3f d = new Vector3f((float) (Math.cos(p1) * rOuter), y, (float) (Math.sin(p1) * rOuter));
            // c is the inner point and d the outer point at p1. Passing a, b, d, c walks inner0 →
            // outer0 → outer1 → inner1 around the cell.
            quad(pose, vc, a, b, d, c, color);
        }
    }

    /**
     * A <em>ruffled</em> flat ring in the XZ plane. Each boundary vertex is displaced radially by a
     * stable {@link #noise} value; the outer edge ruffles at full amplitude, the inner edge at half.
     *
     * @param rough ruffle amplitude as a fraction of the radius; 0 gives a clean ring.
     */
    static void ring(PoseStack.Pose pose, VertexConsumer vc, float y, float rInner, float rOuter,
                     int segs, float rough, int seed, int color) {
        for (int j = 0; j < segs; j++) {
            double p0 = 2 * Math.PI * j / segs;
            double p1 = 2 * Math.PI * ((j + 1) % segs) / segs; // close the ring seamlessly
            float fo0 = 1f + rough * (noise(0, j % segs, seed) * 2f - 1f);
            // The noise index wraps with the angle, so the last segment ends on the first
            // segment's ruffle.
            float fo1 = 1f + rough * (noise(0, (j + 1) % segs, seed) * 2f - 1f);
            // Inner and outer edges use noise rows 1 and 0, so they ruffle independently. For a
            // narrow band they can cross. With rInner 0.9, rOuter 1.0 and rough 0.2, the inner
            // edge can reach 0.99 while the outer drops to 0.8.
            float fi0 = 1f + rough * 0.5f * (noise(1, j % segs, seed) * 2f - 1f);
            float fi1 = 1f + rough * 0.5f * (noise(1, (j + 1) % segs, seed) * 2f - 1f);
            Vector3f a = new Vector3f((float) (Math.cos(p0) * rInner * fi0), y, (float) (Math.sin(p0) * rInner * fi0));
            Vector3f b = new Vector3f((float) (Math.cos(p0) * rOuter * fo0), y, (float) (Math.sin(p0) * rOuter * fo0));
            Vector3f c = new Vector3f((float) (Math.cos(p1) * rInner * fi1), y, (float) (Math.sin(p1) * rInner * fi1));
            Vector3f d = new Vector3f((float) (Math.cos(p1) * rOuter * fo1), y, (float) (Math.sin(p1) * rOuter * fo1));
            quad(pose, vc, a, b, d, c, color);
        }
    }

    /**
     * Radial <em>fracture</em> lines on the ground plane at height {@code y}, running outward from
     * {@code rIn} toward {@code rOut}. Angle, length and a kink partway along are jittered per crack by
     * a stable {@link #noise} field; each crack is two tapering {@link #crackSeg} ribbons.
     */
    static void cracks(PoseStack.Pose pose, VertexConsumer vc, float y, float rIn, float rOut,
                       int count, int seed, float width, int color) {
        for (int i = 0; i < count; i++) {
            // Base angles are evenly spaced and jittered by up to ±0.45 rad. With count 6 the
            // spacing is about 1.05 rad, above the 0.9 rad combined spread, so the base angles
            // keep their order.
            double a0 = 2 * Math.PI * i / count + (noise(seed, i, 41) - 0.5f) * 0.9;
            // The crack ends between 45% and 100% of the way from rIn to rOut. With rIn 1 and rOut
            // 5, len lies in [2.8, 5].
            float len = rIn + (rOut - rIn) * (0.45f + 0.55f * noise(seed, i, 42));   // varied break point
            // The kink sits 35%–65% of the way from rIn to len. The third noise argument (41–45)
            // gives each property an independent value.
            float mid = rIn + (len - rIn) * (0.35f + 0.30f * noise(seed, i, 43));    // a kink partway along
            double a1 = a0 + (noise(seed, i, 44) - 0.5f) * 0.5;
            double a2 = a1 + (noise(seed, i, 45) - 0.5f) * 0.6;
            Vector3f p0 = new Vector3f((float) (Math.cos(a0) * rIn), y, (float) (Math.sin(a0) * rIn));
            Vector3f p1 = new Vector3f((float) (Math.cos(a1) * mid), y, (float) (Math.sin(a1) * mid));
            Vector3f p2 = new Vector3f((float) (Math.cos(a2) * len), y, (float) (Math.sin(a2) * len));
            // The first ribbon ends at 0.45 × width, where the second begins, so the two halves
            // meet at the kink with matching width.
            crackSeg(pose, vc, p0, p1, width, width * 0.45f, color);
            crackSeg(pose, vc, p1, p2, width * 0.45f, 0f, color);
        }
    }

    /**
     * A quad ribbon between two points, tapering from half-width {@code w0} to {@code w1}. The
     * perpendicular is computed in XZ so it lies flat; degenerate (near-zero length) segments draw
     * nothing.
     */
    static void crackSeg(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b,
                         float w0, float w1, int color) {
        float dx = b.x - a.x;
        float dz = b.z - a.z;
        // Only the horizontal length counts, so a segment whose ends differ only in y is skipped.
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-5f) return;
        // (−dz, dx) is the direction turned 90° about Y. Walking e0, e2, e3, e1 goes around the
        // ribbon's perimeter.
        float px = -dz / len;
        float pz = dx / len;
        Vector3f e0 = new Vector3f(a.x + px * w0, a.y, a.z + pz * w0);
        Vector3f e1 = new Vector3f(a.x - px * w0, a.y, a.z - pz * w0);
        Vector3f e2 = new Vector3f(b.x + px * w1, b.y, b.z + pz * w1);
        Vector3f e3 = new Vector3f(b.x - px * w1, b.y, b.z - pz * w1);
        quad(pose, vc, e0, e2, e3, e1, color);
    }

    /** A filled horizontal disc at height {@code y}, built as a centre fan of triangles. */
    static void disc(PoseStack.Pose pose, VertexConsumer vc, float y, float radius, int segs, int color) {
        Vector3f center = new Vector3f(0f, y, 0f);
        for (int j = 0; j < segs; j++) {
            double p0 = 2 * Math.PI * j / segs;
            double p1 = 2 * Math.PI * (j + 1) / segs;
            Vector3f a = new Vector3f((float) (Math.cos(p0) * radius), y, (float) (Math.sin(p0) * radius));
            Vector3f b = new Vector3f((float) (Math.cos(p1) * radius), y, (float) (Math.sin(p1) * radius));
            tri(pose, vc, center, a, b, color);
        }
    }

    /** An axis-aligned box spanning {@code [x0,x1] × [y0,y1] × [z0,z1]} — six faces as quads. */
    static void box(PoseStack.Pose pose, VertexConsumer vc,
                    float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        Vector3f a = new Vector3f(x0, y0, z0);
        Vector3f b = new Vector3f(x1, y0, z0);
        Vector3f c = new Vector3f(x1, y0, z1);
        Vector3f d = new Vector3f(x0, y0, z1);
        Vector3f e = new Vector3f(x0, y1, z0);
        Vector3f f = new Vector3f(x1, y1, z0);
        Vector3f g = new Vector3f(x1, y1, z1);
        Vector3f h = new Vector3f(x0, y1, z1);
        quad(pose, vc, a, b, c, d, color); // y0 face
        quad(pose, vc, e, f, g, h, color); // y1 face
        quad(pose, vc, a, b, f, e, color); // z0 face
        quad(pose, vc, d, c, g, h, color); // z1 face
        quad(pose, vc, a, d, h, e, color); // x0 face
        quad(pose, vc, b, c, g, f, color); // x1 face
    }

    /**
     * One wall segment of a tapered cylinder between angles {@code a0} and {@code a1}: top edge at
     * radius {@code rTop}, height {@code yTop}; bottom edge at radius {@code rBot}, height {@code yBot}.
     */
    static void wallPiece(PoseStack.Pose pose, VertexConsumer vc,
                          double a0, double a1, float rTop, float yTop, float rBot, float yBot, int color) {
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
        quad(pose, vc,
                new Vector3f(c0 * rTop, yTop, s0 * rTop), new Vector3f(c1 * rTop, yTop, s1 * rTop),
                new Vector3f(c1 * rBot, yBot, s1 * rBot), new Vector3f(c0 * rBot, yBot, s0 * rBot),
                color);
    }

    /**
     * A vertical cylinder wall between heights {@code y0..y1} with radius {@code r0} at the bottom and
     * {@code r1} at the top, optionally roughened by a stable {@link #noise} ruffle on the radius.
     * {@code rough} of 0 gives a smooth shaft.
     */
    static void cylinder(PoseStack.Pose pose, VertexConsumer vc,
                         float y0, float r0, float y1, float r1, int segs, float rough, int seed, int color) {
        for (int j = 0; j < segs; j++) {
            double p0 = 2 * Math.PI * j / segs;
            double p1 = 2 * Math.PI * ((j + 1) % segs) / segs;
            // Bottom and top share the same factor per column, so the ruffle runs straight up the
            // shaft. This uses noise(0, j, seed), the same as the ruffled ring's outer edge, so a
            // ring and a cylinder with the same seed and segs line up.
            float f0 = 1f + rough * (noise(0, j % segs, seed) * 2f - 1f);
            float f1 = 1f + rough * (noise(0, (j + 1) % segs, seed) * 2f - 1f);
            Vector3f b0 = new Vector3f((float) (Math.cos(p0) * r0 * f0), y0, (float) (Math.sin(p0) * r0 * f0));
            Vector3f b1 = new Vector3f((float) (Math.cos(p1) * r0 * f1), y0, (float) (Math.sin(p1) * r0 * f1));
            Vector3f t0 = new Vector3f((float) (Math.cos(p0) * r1 * f0), y1, (float) (Math.sin(p0) * r1 * f0));
            Vector3f t1 = new Vector3f((float) (Math.cos(p1) * r1 * f1), y1, (float) (Math.sin(p1) * r1 * f1));
            quad(pose, vc, b0, t0, t1, b1, color);
        }
    }

    /**
     * A vertical ribbon strip winding up from height {@code y0} to {@code y1} over {@code turns} turns.
     * The radius moves from {@code r0} to {@code r1} eased by {@code pow(t, taper)}; radius and strip
     * width are both varied by a stable {@link #noise} field.
     */
    static void helixStrip(PoseStack.Pose pose, VertexConsumer vc,
                           float y0, float r0, float y1, float r1, float taper, float turns, int steps,
                           float halfWidth, float startAng, float rough, int seed, int color) {
        Vector3f prevLo = null, prevHi = null;
        // steps + 1 points give steps quads. With steps of 0 the only point has t = NaN, and no
        // quad is drawn because there is no previous point.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            double ang = startAng + 2 * Math.PI * turns * t;
            // When t = 0, pow(t, taper) is 0 for any positive taper, but pow(0, 0) is 1. A taper
            // of 0 therefore keeps the radius at r1 throughout. Radius and width draw on
            // independent noise values (third argument 3 and 7).
            float r = (r0 + (r1 - r0) * (float) Math.pow(t, taper)) * (1f + rough * (noise(i, seed, 3) * 2f - 1f));
            float w = halfWidth * (0.55f + 0.9f * noise(i, seed, 7));
            float y = y0 + (y1 - y0) * t;
            float x = (float) (Math.cos(ang) * r);
            float z = (float) (Math.sin(ang) * r);
            // The width offset is along Y, so the strip's face points outward and is seen edge-on
            // from above.
            Vector3f lo = new Vector3f(x, y - w, z);
            Vector3f hi = new Vector3f(x, y + w, z);
            // The first step only records its edge; quads start from the second.
            if (prevLo != null) quad(pose, vc, prevLo, prevHi, hi, lo, color);
            prevLo = lo;
            prevHi = hi;
        }
    }

    /**
     * A thin beam from the origin to {@code end}: two perpendicular crossed quads so it reads from any
     * angle. A near-zero {@code end} draws nothing.
     */
    static void beam(PoseStack.Pose pose, VertexConsumer vc, Vector3f end, float w, int color) {
        Vector3f axis = new Vector3f(end);
        if (axis.lengthSquared() < 1.0e-6f) return;
        axis.normalize();
        Vector3f u = new Vector3f(0f, 1f, 0f);
        // Crossing the axis with a nearly parallel helper gives a near-zero vector that cannot be
        // normalised. Above |y| 0.95, X is used instead.
        if (Math.abs(axis.y) > 0.95f) u.set(1f, 0f, 0f);           // beam near-vertical → switch helper
        Vector3f perp1 = new Vector3f(axis).cross(u).normalize().mul(w);
        // axis × perp1 is perpendicular to both, so the two sheets cross at right angles. Each is
        // 2w wide in total.
        Vector3f perp2 = new Vector3f(axis).cross(perp1).normalize().mul(w);
        crossPlane(pose, vc, end, perp1, color);
        crossPlane(pose, vc, end, perp2, color);
    }

    private static void crossPlane(PoseStack.Pose pose, VertexConsumer vc, Vector3f end, Vector3f perp, int color) {
        Vector3f s0 = new Vector3f(perp);
        Vector3f s1 = new Vector3f(perp).negate();
        Vector3f e0 = new Vector3f(end).add(perp);
        Vector3f e1 = new Vector3f(end).sub(perp);
        quad(pose, vc, s0, e0, e1, s1, color);
    }

    /**
     * A jagged <em>lightning</em> path from the origin to {@code end}. Built from a polyline of
     * {@code segs} segments whose inner points are pushed perpendicular to the path by a stable
     * {@link #noise} of amplitude {@code jitter × |end|}, then swept as ribbon quads in two crossed
     * planes so it reads from any angle. Deterministic per {@code seed}; a near-zero {@code end} or
     * {@code segs < 1} draws nothing.
     *
     * @param jitter perpendicular kink as a fraction of the tip distance.
     */
    static void arc(PoseStack.Pose pose, VertexConsumer vc, Vector3f end,
                    float w, int segs, float jitter, int seed, int color) {
        float len = end.length();
        // The segs check also keeps the division below from dividing by zero.
        if (len < 1.0e-4f || segs < 1) return;
        Vector3f axis = new Vector3f(end).div(len);
        // An orthonormal basis perpendicular to the bolt, for wiggling and for the sweep planes.
        Vector3f u = (Math.abs(axis.y) > 0.95f) ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        Vector3f perp1 = new Vector3f(axis).cross(u).normalize();
        Vector3f perp2 = new Vector3f(axis).cross(perp1).normalize();
        float amp = jitter * len;

        Vector3f[] pts = new Vector3f[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            Vector3f p = new Vector3f(end).mul(t);
            if (i > 0 && i < segs) {                                       // pin the ends, jitter the body
                float taper = (float) Math.sin(t * Math.PI);               // wider in the middle
                // Two independent offsets per point. With |end| = 4 and jitter 0.1, amp is 0.4, so
                // the midpoint may shift up to 0.4 along each perpendicular.
                float jx = (noise(i, 0, seed) * 2f - 1f) * amp * taper;
                float jy = (noise(i, 1, seed) * 2f - 1f) * amp * taper;
                p.add(new Vector3f(perp1).mul(jx)).add(new Vector3f(perp2).mul(jy));
            }
            pts[i] = p;
        }
        // q1 and q2 are fixed for the whole bolt rather than computed per segment. Neighbouring
        // ribbon quads therefore share their end edges exactly and the bolt stays unbroken at
        // every kink.
        Vector3f q1 = new Vector3f(perp1).mul(w);                          // cross sheet in the perp1 plane
        Vector3f q2 = new Vector3f(perp2).mul(w);                          // cross sheet in the perp2 plane
        for (int i = 0; i < segs; i++) {
            segmentQuad(pose, vc, pts[i], pts[i + 1], q1, color);
            segmentQuad(pose, vc, pts[i], pts[i + 1], q2, color);
        }
    }

    /**
     * A 3D <em>helix</em> wound about the Y axis from the origin up to {@code height}, {@code turns}
     * turns at {@code radius}. Each segment is a cross of two thin ribbons (one radial, one vertical) so
     * it reads from any angle. Only the leading {@code growFrac} of the thread is drawn.
     */
    static void helix(PoseStack.Pose pose, VertexConsumer vc, float radius, float height,
                      float turns, float startAngle, float growFrac, float w, int segsPerTurn, int color) {
        // total has a floor of 4. With segsPerTurn 24 and turns 2.5 it is 60. drawn has a floor of
        // 1, so a growFrac of 0 or below still draws one segment.
        int total = Math.max(4, Math.round(segsPerTurn * turns));
        int drawn = Math.max(1, Math.round(total * Math.min(1f, growFrac)));
        Vector3f up = new Vector3f(0f, w, 0f);                           // +Y sheet of the cross
        // Points are placed against total, not drawn, so a partly grown helix traces exactly the
        // same path as the full one, just shorter. Growing never rescales the turns.
        Vector3f prev = helixPt(0, total, radius, height, turns, startAngle);
        for (int i = 1; i <= drawn; i++) {
            Vector3f next = helixPt(i, total, radius, height, turns, startAngle);
            // Radial sheet of the cross, pointing outward at the segment midpoint.
            double mid = startAngle + turns * 2f * Math.PI * (i - 0.5f) / total;
            Vector3f radial = new Vector3f((float) Math.cos(mid), 0f, (float) Math.sin(mid)).mul(w);
            segmentQuad(pose, vc, prev, next, radial, color);
            segmentQuad(pose, vc, prev, next, up, color);
            prev = next;
        }
    }

    private static Vector3f helixPt(int i, int total, float radius, float height,
                                    float turns, float start) {
        float t = (float) i / total;
        double ang = start + turns * 2f * Math.PI * t;
        return new Vector3f((float) (Math.cos(ang) * radius), height * t, (float) (Math.sin(ang) * radius));
    }

    /** One thin ribbon quad along {@code a→b} with half-width vector {@code q}. */
    private static void segmentQuad(PoseStack.Pose pose, VertexConsumer vc,
                                    Vector3f a, Vector3f b, Vector3f q, int color) {
        Vector3f a0 = new Vector3f(a).add(q), a1 = new Vector3f(a).sub(q);
        Vector3f b0 = new Vector3f(b).add(q), b1 = new Vector3f(b).sub(q);
        quad(pose, vc, a0, b0, b1, a1, color);
    }

    /** A flat annulus in the XY plane at depth {@code z} between {@code rInner} and {@code rOuter},
     *  squashed vertically by {@code ellipse}, in a single colour and without wobble. */
    static void annulusXY(PoseStack.Pose pose, VertexConsumer vc,
                          float z, float rInner, float rOuter, int segs, float ellipse, int color) {
        annulusXY(pose, vc, z, rInner, rOuter, segs, ellipse, 0f, 0f, color, color);
    }

    /**
     * A flat annulus in the XY plane at depth {@code z} with <strong>angle-dependent radii</strong> —
     * the general form. Both radii at each angle are scaled by {@link #wobble} of amplitude
     * {@code wobAmp}. The band fades from {@code colorIn} at the inner radius to {@code colorOut} at the
     * outer via {@link #gradQuad}; pass the same colour for a flat tint.
     */
    static void annulusXY(PoseStack.Pose pose, VertexConsumer vc, float z, float rInner, float rOuter,
                          int segs, float ellipse, float wobAmp, float wobPhase, int colorIn, int colorOut) {
        for (int j = 0; j < segs; j++) {
            double lon0 = 2 * Math.PI * j / segs;
            double lon1 = 2 * Math.PI * (j + 1) / segs;
            float f0 = wobble(lon0, wobAmp, wobPhase);
            float f1 = wobble(lon1, wobAmp, wobPhase);
            // ellipse scales only Y. 1 is a circle and 0.5 halves the height.
            Vector3f in0 = new Vector3f((float) (Math.cos(lon0) * rInner * f0), (float) (Math.sin(lon0) * rInner * f0 * ellipse), z);
            Vector3f out0 = new Vector3f((float) (Math.cos(lon0) * rOuter * f0), (float) (Math.sin(lon0) * rOuter * f0 * ellipse), z);
            Vector3f in1 = new Vector3f((float) (Math.cos(lon1) * rInner * f1), (float) (Math.sin(lon1) * rInner * f1 * ellipse), z);
            Vector3f out1 = new Vector3f((float) (Math.cos(lon1) * rOuter * f1), (float) (Math.sin(lon1) * rOuter * f1 * ellipse), z);
            gradQuad(pose, vc, in0, colorIn, out0, colorOut, out1, colorOut, in1, colorIn);
        }
    }

    /** A periodic radius factor at angle {@code ang}: two integer-harmonic waves (so it tiles the
     *  circle exactly) shifted by {@code phase}. Returns 1 when {@code amp} is not positive. */
    private static float wobble(double ang, float amp, float phase) {
        if (amp <= 0f) return 1f;
        // The harmonics 3 and 5 are integers, so the factor at angle 2π equals the one at 0 and
        // the ring has no seam. The weights sum to 1, so the factor lies in [1 − amp, 1 + amp]. An
        // amp of 1 or more can collapse or flip the radius.
        return 1f + amp * (0.6f * (float) Math.sin(3 * ang + phase)
                + 0.4f * (float) Math.sin(5 * ang - 0.7f * phase + 1.3f));
    }

    /** Emit a quad as two triangles, both windings, with a per-corner colour (a,b,c,d in winding
     *  order) — interpolates across the faces for a gradient. */
    private static void gradQuad(PoseStack.Pose pose, VertexConsumer vc,
                                 Vector3f a, int ca, Vector3f b, int cb, Vector3f c, int cc,
                                 Vector3f d, int cd) {
        // Triangles (a, b, c) and (a, c, d) are each emitted in both windings, split along a–c
        // like quad, for 12 vertices.
        cvert(pose, vc, a.x, a.y, a.z, ca);
        cvert(pose, vc, b.x, b.y, b.z, cb);
        cvert(pose, vc, c.x, c.y, c.z, cc);
        cvert(pose, vc, a.x, a.y, a.z, ca);
        cvert(pose, vc, c.x, c.y, c.z, cc);
        cvert(pose, vc, b.x, b.y, b.z, cb);
        cvert(pose, vc, a.x, a.y, a.z, ca);
        cvert(pose, vc, c.x, c.y, c.z, cc);
        cvert(pose, vc, d.x, d.y, d.z, cd);
        cvert(pose, vc, a.x, a.y, a.z, ca);
        cvert(pose, vc, d.x, d.y, d.z, cd);
        cvert(pose, vc, c.x, c.y, c.z, cc);
    }

    /**
     * A flat <em>spiral band</em> in the XY plane at depth {@code z}. The centreline sweeps
     * {@code sweepRad} from {@code startRad} while its radius climbs from {@code rInner} to
     * {@code rOuter}; the band widens toward the rim and its colour blends from {@code colorIn} to
     * {@code colorOut}.
     */
    static void spiralXY(PoseStack.Pose pose, VertexConsumer vc, float z, float rInner, float rOuter,
                         float startRad, float sweepRad, float halfWidth, int segs,
                         float ellipse, int colorIn, int colorOut) {
        for (int i = 0; i < segs; i++) {
            float t0 = (float) i / segs;
            float t1 = (float) (i + 1) / segs;
            // Both corners at one end share a colour, so the gradient runs along the spiral. In
            // annulusXY it runs across the band instead.
            int c0 = argbMix(colorIn, colorOut, t0);
            int c1 = argbMix(colorIn, colorOut, t1);
            // Narrow at the inner end, widening toward the rim.
            float w0 = halfWidth * (0.35f + 0.65f * t0);
            float w1 = halfWidth * (0.35f + 0.65f * t1);
            Vector3f in0 = spiralPt(t0, rInner, rOuter, startRad, sweepRad, -w0, ellipse, z);
            Vector3f out0 = spiralPt(t0, rInner, rOuter, startRad, sweepRad, w0, ellipse, z);
            Vector3f in1 = spiralPt(t1, rInner, rOuter, startRad, sweepRad, -w1, ellipse, z);
            Vector3f out1 = spiralPt(t1, rInner, rOuter, startRad, sweepRad, w1, ellipse, z);
            gradQuad(pose, vc, in0, c0, out0, c0, out1, c1, in1, c1);
        }
    }

    /** A point on the spiral band: centreline at angle {@code start + sweep·t}, radius rising
     *  {@code rInner → rOuter} (eased) over the whole sweep, offset radially by {@code wOff}. */
    private static Vector3f spiralPt(float t, float rInner, float rOuter, float start, float sweep,
                                     float wOff, float ellipse, float z) {
        float ang = start + sweep * t;
        // wOff is added to the radius, so the band's width is radial. The easing gives 0.5^0.85 ≈
        // 0.555 of the climb at mid-sweep.
        float r = rInner + (rOuter - rInner) * (float) Math.pow(t, 0.85) + wOff;
        return new Vector3f((float) Math.cos(ang) * r, (float) Math.sin(ang) * r * ellipse, z);
    }

    /** Blend two ARGB colours per channel; {@code t}∈[0,1] lerps a→b, 0 → {@code a}. */
    private static int argbMix(int a, int b, float t) {
        // Alpha is taken with >>> 24 so a set top bit gives 0–255 rather than a negative value.
        // There is no clamp, so t must stay within [0,1] or channels spill into their neighbours.
        // The int cast truncates, and t = 1 yields b exactly.
        int aa = (a >>> 24), ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24), br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return ((aa + (int) ((ba - aa) * t)) << 24)
                | ((ar + (int) ((br - ar) * t)) << 16)
                | ((ag + (int) ((bg - ag) * t)) << 8)
                | (ab + (int) ((bb - ab) * t));
    }

    private static Vector3f onSphere(double theta, double phi, float radius, float cy) {
        // theta is measured from +Y and phi runs from +X toward +Z around Y.
        double s = Math.sin(theta);
        float x = (float) (s * Math.cos(phi)), y = (float) Math.cos(theta), z = (float) (s * Math.sin(phi));
        return new Vector3f(x, y, z).mul(radius).add(0f, cy, 0f);
    }

    /** Package-visible access to the seeded {@link #noise} in [0,1]. */
    static float noise01(int a, int b, int c) {
        // This exposes the same hash so other renderers can match the shapes seeded here.
        return noise(a, b, c);
    }

    /**
     * A short swaying ribbon <em>flame</em> rising from {@code (baseX, baseY, baseZ)} by {@code height}.
     * The path sways sideways by two summed phased sines and leans back toward the axis near the tip;
     * the width tapers to a point and the colour blends from {@code coreColor} at the base to
     * {@code bodyColor} at the tip with a uniform {@code alpha}. Draws nothing when {@code segs < 1},
     * {@code height <= 0} or {@code alpha <= 0}.
     *
     * @param baseX/baseZ horizontal offset of the base from the axis; also the outward direction.
     * @param sway        lateral push amplitude (blocks).
     * @param phase       phase offset so sibling flames don't sway in lockstep.
     * @param leanFrac    the horizontal offset shrinks to {@code (1 - leanFrac)} of the base offset at
     *                    the tip.
     * @param bodyColor   ARGB at the tip; @param coreColor ARGB at the base.
     */
    static void flameRibbon(PoseStack.Pose pose, VertexConsumer vc,
                            float baseX, float baseZ, float baseY, float height, float baseW,
                            int segs, float sway, float phase, float leanFrac,
                            int bodyColor, int coreColor, int alpha) {
        if (segs < 1 || height <= 0f || alpha <= 0) return;
        // Outward horizontal direction of the base offset (the column axis is +Y).
        float rLen = (float) Math.sqrt(baseX * baseX + baseZ * baseZ);
        // A base on the axis has no outward direction, so +X is used to keep the sway axes
        // defined.
        float dirX = rLen > 1.0e-4f ? baseX / rLen : 1f;
        float dirZ = rLen > 1.0e-4f ? baseZ / rLen : 0f;
        float tanX = -dirZ, tanZ = dirX;                 // horizontal sway axis
        Vector3f[] pts = new Vector3f[segs + 1];
        float[] widths = new float[segs + 1];
        int[] cols = new int[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float f = (float) i / segs;                   // 0 base → 1 tip
            // The squared f keeps the lean small low down. With leanFrac 0.6 the offset is 0.85 of
            // the base offset at f = 0.5 and 0.4 at the tip.
            float lean = 1f - leanFrac * (f * f);
            float y = baseY + height * (float) Math.sin(f * (Math.PI / 2));  // rises fast, slows toward the tip
            // Sideways licking: two summed sines offset by phase, growing toward the tip.
            float w1 = (float) Math.sin(f * 6.5f + phase * 2.2f);
            float w2 = (float) Math.sin(f * 11f - phase * 1.3f + 1.7f);
            // The amplitude grows from 0.35 × sway at the base to 1.35 × sway at the tip.
            float licks = (0.65f * w1 + 0.35f * w2) * sway * (0.35f + f);
            // Half of each lick goes outward and the full amount sideways.
            float px = baseX * lean + dirX * licks * 0.5f + tanX * licks;
            float pz = baseZ * lean + dirZ * licks * 0.5f + tanZ * licks;
            pts[i] = new Vector3f(px, y, pz);
            // Width at f = 0.5 is a quarter of baseW and reaches zero at the tip.
            widths[i] = baseW * (1f - f) * (1f - f);      // fatter base, tapering to a point
            cols[i] = argbLerp(coreColor, bodyColor, f, alpha);
        }
        for (int i = 0; i < segs; i++) {
            // Two perpendicular crossed sheets for readability from any angle.
            ribbonSeg(pose, vc, pts[i], pts[i + 1], widths[i], widths[i + 1], tanX, 0, tanZ, cols[i], cols[i + 1]);
            ribbonSeg(pose, vc, pts[i], pts[i + 1], widths[i], widths[i + 1], dirX, 0, dirZ, cols[i], cols[i + 1]);
        }
    }

    /** One quad of a flame ribbon, offset ±{@code wa}/±{@code wb} along side {@code s} at each end,
     *  with per-end colours. */
    private static void ribbonSeg(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b,
                                  float wa, float wb, float sx, float sy, float sz, int colA, int colB) {
        float a0x = a.x + sx * wa, a0y = a.y + sy * wa, a0z = a.z + sz * wa;
        float a1x = a.x - sx * wa, a1y = a.y - sy * wa, a1z = a.z - sz * wa;
        float b0x = b.x + sx * wb, b0y = b.y + sy * wb, b0z = b.z + sz * wb;
        float b1x = b.x - sx * wb, b1y = b.y - sy * wb, b1z = b.z - sz * wb;
        // Two triangles, each emitted in both windings.
        cvert(pose, vc, a0x, a0y, a0z, colA); cvert(pose, vc, b0x, b0y, b0z, colB); cvert(pose, vc, b1x, b1y, b1z, colB);
        cvert(pose, vc, a0x, a0y, a0z, colA); cvert(pose, vc, b1x, b1y, b1z, colB); cvert(pose, vc, b0x, b0y, b0z, colB);
        cvert(pose, vc, a0x, a0y, a0z, colA); cvert(pose, vc, b1x, b1y, b1z, colB); cvert(pose, vc, a1x, a1y, a1z, colA);
        cvert(pose, vc, a0x, a0y, a0z, colA); cvert(pose, vc, a1x, a1y, a1z, colA); cvert(pose, vc, b1x, b1y, b1z, colB);
    }

    private static void cvert(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z, int color) {
        vc.addVertex(pose, x, y, z).setColor(color);
    }

    /** Lerp RGB between two ARGBs at weight {@code t}, with a uniform alpha. */
    private static int argbLerp(int from, int to, float t, int alpha) {
        // Only RGB is read from both colours; alpha comes from the parameter. Going through argb
        // clamps each channel, so a t outside [0,1] saturates instead of spilling into other
        // channels.
        int fr = (from >> 16) & 0xFF, fg = (from >> 8) & 0xFF, fb = from & 0xFF;
        int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
        int r = fr + (int) ((tr - fr) * t), g = fg + (int) ((tg - fg) * t), b = fb + (int) ((tb - fb) * t);
        return argb(alpha, r, g, b);
    }
}
