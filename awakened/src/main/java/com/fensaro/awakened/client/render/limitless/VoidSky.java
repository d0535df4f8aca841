/*
 * Places sky geometry on a sphere of a given radius around a centre, and returns every position
 * relative to the camera. set stores the camera-to-centre offset and the constant term of the
 * ray-sphere test, and every later call reads that state. So set must run first, and detach after
 * it, because set clears detach to zero. at maps a direction to a point, span scales widths by
 * distance, and the shape builders turn those points into LimitlessMesh geometry.
 */
package com.fensaro.awakened.client.render.limitless;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class VoidSky {

    private static final float TWO_PI = 6.2831855f;

    /**
     * With this inset, at places points 0.985 of the way along the camera ray when inside, and at
     * 1.015 of the radius from the centre when outside.
     */
    public static final float INSET = 0.985f;

    /**
     * Camera position minus centre; every point built here has this subtracted, so results come
     * out camera-relative.
     */
    private float ox;
    private float oy;
    private float oz;
    /**
     * Squared offset length minus squared radius: negative when the camera is inside the sphere,
     * and the constant term of the quadratic that reach solves.
     */
    private float occ;
    private float radius;
    /**
     * Blend weight in 0..1 from the camera-ray point toward the centre-anchored point; only read
     * while inside, since outside the weight is always 1.
     */
    private float detach;

    /**
     * Returns this so detach can be chained; detach is reset here so a weight from an earlier call
     * never carries over.
     */
    public VoidSky set(Vec3 cam, Vec3 centre, double radius) {
        ox = (float) (cam.x - centre.x);
        oy = (float) (cam.y - centre.y);
        oz = (float) (cam.z - centre.z);
        this.radius = (float) radius;
        occ = ox * ox + oy * oy + oz * oz - this.radius * this.radius;
        detach = 0f;
        return this;
    }

    /**
     * Clamps the weight, so 1.5 becomes 1 and -0.2 becomes 0.
     */
    public VoidSky detach(float w) {
        this.detach = Math.max(0f, Math.min(1f, w));
        return this;
    }

    public boolean inside() {
        return occ < 0f;
    }

    public float radius() {
        return radius;
    }

    public Vector3f offset(Vector3f out) {
        return out.set(ox, oy, oz);
    }

    /**
     * Solves |o + t d|² = r² for the far root t = -b + sqrt(b² - occ), taking d as unit length.
     * With the camera at the centre, b is 0 and occ is -r², giving t = r. When a ray from outside
     * misses, the root term is clamped to zero, leaving -b.
     */
    public float reach(float dx, float dy, float dz) {
        float b = dx * ox + dy * oy + dz * oz;
        return -b + (float) Math.sqrt(Math.max(0f, b * b - occ));
    }

    public Vector3f at(Vector3f dir, float inset) {
        return at(dir.x, dir.y, dir.z, inset, new Vector3f());
    }

    /**
     * Writes into out and returns it. Inside with detach 0, the point lies along the ray at reach
     * times inset. Outside, or inside with detach 1, it is dir * radius * k minus the offset,
     * where k is inset inside and 2 - inset outside. Between those, the two are mixed linearly by
     * w.
     */
    public Vector3f at(float dx, float dy, float dz, float inset, Vector3f out) {
        boolean in = inside();
        float w = in ? detach : 1f;
        float wx = 0f;
        float wy = 0f;
        float wz = 0f;
        // The anchored point is only computed when it contributes; at a w of 1 it is returned
        // directly and the ray solve is skipped.
        if (w > 0f) {
            float k = radius * (in ? inset : 2f - inset);
            wx = dx * k - ox;
            wy = dy * k - oy;
            wz = dz * k - oz;
            if (w >= 1f) {
                return out.set(wx, wy, wz);
            }
        }
        // Here w is below 1; with w at 0 the anchored terms stay zero and drop out of the mix.
        float t = reach(dx, dy, dz) * inset;
        return out.set(
                dx * t + (wx - dx * t) * w,
                dy * t + (wy - dy * t) * w,
                dz * t + (wz - dz * t) * w);
    }

    /**
     * Distance from the camera to p, moved toward the radius by the same weight at uses.
     * Multiplying a width by it keeps its apparent size whether points track the camera ray or sit
     * on the sphere.
     */
    public float span(Vector3f p) {
        float w = inside() ? detach : 1f;
        float d = p.length();
        return d + (radius - d) * w;
    }

    /**
     * Tilts dir by angle toward cos(az)·u + sin(az)·v; for orthonormal dir, u and v the result has
     * unit length, and an angle of 0 returns dir.
     */
    public static Vector3f around(Vector3f dir, Vector3f u, Vector3f v, float angle, float az, Vector3f out) {
        float s = (float) Math.sin(angle);
        float c = (float) Math.cos(angle);
        float cu = (float) Math.cos(az) * s;
        float sv = (float) Math.sin(az) * s;
        return out.set(
                dir.x * c + u.x * cu + v.x * sv,
                dir.y * c + u.y * cu + v.y * sv,
                dir.z * c + u.z * cu + v.z * sv);
    }

    /**
     * Row i runs from the bottom pole at latitude -π/2 (i = 0) to the top at π/2 (i = rings).
     * Column j sweeps the full turn, so column segs repeats column 0 and closes the seam.
     */
    public static Vector3f domeDir(int rings, int segs, int i, int j, Vector3f out) {
        float lat = (float) (Math.PI * i / rings - Math.PI / 2);
        float cl = (float) Math.cos(lat);
        float az = TWO_PI * j / segs;
        return out.set(cl * (float) Math.cos(az), (float) Math.sin(lat), cl * (float) Math.sin(az));
    }

    public void dome(LimitlessMesh m, int rings, int segs, Tint tint, float inset) {
        // One colour per grid vertex, row-major with stride segs + 1, the layout the other dome
        // overload reads.
        int[] colors = new int[(rings + 1) * (segs + 1)];
        Vector3f d = new Vector3f();
        for (int i = 0; i <= rings; i++) {
            for (int j = 0; j <= segs; j++) {
                colors[i * (segs + 1) + j] = tint.color(domeDir(rings, segs, i, j, d));
            }
        }
        dome(m, rings, segs, colors, 1f, inset);
    }

    /**
     * colors must hold at least (rings + 1) * (segs + 1) entries. Each pass fills the current row
     * and, from the second row on, joins it to the previous row with quads, then swaps the row
     * buffers. at allocates a fresh vector per vertex, so the swapped arrays never share points.
     */
    public void dome(LimitlessMesh m, int rings, int segs, int[] colors, float alpha, float inset) {
        if (alpha <= 0f) {
            return;
        }
        Vector3f[] prevP = new Vector3f[segs + 1];
        Vector3f[] curP = new Vector3f[segs + 1];
        int[] prevC = new int[segs + 1];
        int[] curC = new int[segs + 1];
        Vector3f d = new Vector3f();
        for (int i = 0; i <= rings; i++) {
            for (int j = 0; j <= segs; j++) {
                curP[j] = at(domeDir(rings, segs, i, j, d), inset);
                int c = colors[i * (segs + 1) + j];
                // Colours are only faded below full alpha, so an alpha of 1 leaves them untouched.
                curC[j] = alpha >= 1f ? c : LimitlessMesh.fade(c, alpha);
            }
            if (i > 0) {
                for (int j = 0; j < segs; j++) {
                    m.quad(prevP[j], prevC[j], prevP[j + 1], prevC[j + 1],
                            curP[j + 1], curC[j + 1], curP[j], curC[j]);
                }
            }
            var tp = prevP; prevP = curP; curP = tp;
            var tc = prevC; prevC = curC; curC = tc;
        }
    }

    /**
     * Scales the channels so the brightest becomes 255 and carries the brightness in alpha, capped
     * at 1. For 0.5, 0.25, 0: k is 0.5, alpha 128, red 255, green 128, blue 0. Near-black input
     * returns 0 instead of dividing by almost zero.
     */
    public static int light(float r, float g, float b) {
        float k = Math.max(r, Math.max(g, b));
        if (k <= 0.0001f) {
            return 0;
        }
        float a = Math.min(1f, k);
        return LimitlessMesh.argb(
                Math.round(a * 255f),
                Math.round(r / k * 255f),
                Math.round(g / k * 255f),
                Math.round(b / k * 255f));
    }

    /**
     * Fills a spherical cap of angular radius ang around dir, in bands about 0.06 apart, so ang
     * 0.3 gives 5 bands. The first band is a triangle fan from the centre point and later bands
     * are quads between rings. Colour moves from inner at the centre to outer at the rim.
     */
    public void disc(LimitlessMesh m, Vector3f dir, float ang, int segs, int inner, int outer, float inset) {
        Vector3f[] ax = LimitlessMesh.planeAxes(dir);
        Vector3f c = at(dir, inset);
        int bands = Math.max(1, (int) Math.ceil(ang / 0.06f));
        Vector3f d = new Vector3f();
        Vector3f[] prev = new Vector3f[segs + 1];
        Vector3f[] cur = new Vector3f[segs + 1];
        int prevC = inner;
        for (int b = 1; b <= bands; b++) {
            float f = (float) b / bands;
            int cc = LimitlessMesh.mix(inner, outer, f);
            for (int i = 0; i <= segs; i++) {
                cur[i] = at(around(dir, ax[0], ax[1], ang * f, TWO_PI * i / segs, d), inset);
            }
            for (int i = 0; i < segs; i++) {
                if (b == 1) {
                    m.tri(c, inner, cur[i], cc, cur[i + 1], cc);
                } else {
                    m.quad(prev[i], prevC, prev[i + 1], prevC, cur[i + 1], cc, cur[i], cc);
                }
            }
            var t = prev;
            prev = cur;
            cur = t;
            // The ring just built becomes the inner edge of the next band, along with its colour.
            prevC = cc;
        }
    }

    /**
     * Builds an elliptical fan whose rim points are dir offset by cos·angU along u and sin·angV
     * along v, then renormalised, with v = dir × u. Point segs repeats point 0, so the fan closes.
     */
    public void blob(LimitlessMesh m, Vector3f dir, Vector3f u, float angU, float angV,
            int segs, int inner, int outer, float inset) {
        Vector3f v = new Vector3f(dir).cross(u).normalize();
        Vector3f c = at(dir, inset);
        Vector3f prev = null;
        Vector3f d = new Vector3f();
        for (int i = 0; i <= segs; i++) {
            float a = TWO_PI * i / segs;
            float cu = (float) Math.cos(a) * angU;
            float sv = (float) Math.sin(a) * angV;
            d.set(
                    dir.x + u.x * cu + v.x * sv,
                    dir.y + u.y * cu + v.y * sv,
                    dir.z + u.z * cu + v.z * sv).normalize();
            Vector3f p = at(d, inset);
            if (prev != null) {
                m.tri(c, inner, prev, outer, p, outer);
            }
            prev = p;
        }
    }

    /**
     * Uses ang ± half for the edges, with the edge colour on both sides and mid in the middle, so
     * the band peaks along its centre line.
     */
    public void ring(LimitlessMesh m, Vector3f dir, float ang, float half, int segs, int mid, int edge, float inset) {
        ring(m, dir, ang - half, ang, ang + half, segs, edge, mid, edge, inset);
    }

    public void ring(LimitlessMesh m, Vector3f dir, float a0, float a1, float a2, int segs,
            int c0, int c1, int c2, float inset) {
        Vector3f[] ax = LimitlessMesh.planeAxes(dir);
        Vector3f d = new Vector3f();
        Vector3f prev0 = null;
        Vector3f prev1 = null;
        Vector3f prev2 = null;
        // The inner angle is clamped at zero so the inner edge cannot cross the axis to the far
        // side.
        a0 = Math.max(0f, a0);
        for (int i = 0; i <= segs; i++) {
            float az = TWO_PI * i / segs;
            Vector3f n0 = at(around(dir, ax[0], ax[1], a0, az, d), inset);
            Vector3f n1 = at(around(dir, ax[0], ax[1], a1, az, d), inset);
            Vector3f n2 = at(around(dir, ax[0], ax[1], a2, az, d), inset);
            if (prev0 != null) {
                // Two quad strips per step: inner edge to middle, and middle to outer edge.
                m.quad(prev0, c0, n0, c0, n1, c1, prev1, c1);
                m.quad(prev1, c1, n1, c1, n2, c2, prev2, c2);
            }
            prev0 = n0;
            prev1 = n1;
            prev2 = n2;
        }
    }

    public void line(LimitlessMesh m, Vector3f a, Vector3f b, float wa, float wb, int ca, int cb, float inset) {
        Vector3f pa = at(a, inset);
        Vector3f pb = at(b, inset);
        // Each end's width is multiplied by its span, so wa and wb act as widths per unit
        // distance.
        m.streak(pa, pb, wa * span(pa), wb * span(pb), ca, cb);
    }

    /**
     * scratchP and scratchW need at least n slots, and scratchP must already hold vectors, which
     * are written in place. n, not the array lengths, bounds the ribbon.
     */
    public void path(LimitlessMesh m, Vector3f[] dirs, float[] widths, int[] colors, int n,
            float inset, Vector3f[] scratchP, float[] scratchW) {
        for (int i = 0; i < n; i++) {
            at(dirs[i].x, dirs[i].y, dirs[i].z, inset, scratchP[i]);
            scratchW[i] = widths[i] * span(scratchP[i]);
        }
        m.ribbon(scratchP, scratchW, colors, n);
    }

    /**
     * Supplies a colour for a unit direction on the dome grid.
     */
    @FunctionalInterface
    public interface Tint {
        int color(Vector3f dir);
    }
}
