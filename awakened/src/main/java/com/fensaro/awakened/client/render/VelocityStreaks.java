package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Motion-suggesting geometry shared by the aura renderers: colour/alpha helpers, a small value
 * noise, and vertex-coloured streak, comet, lightning and bolt triangles emitted into the
 * caller's {@link VertexConsumer}.
 */
final class VelocityStreaks {
    /**
     * Comet ribbon profile along the head-to-tail span (0 = head, 1 = tail). BODY is where the
     * full-width body ends, TAPER is where the taper ends, HEAD_TIP is the head's width as a
     * fraction of the full width and TAPER_WIDTH the width at the end of the taper.
     */
    private static final float COMET_BODY_FRAC = 0.28f,
            COMET_HEAD_TIP_FRAC = 0.35f,
            COMET_TAPER_FRAC = 0.6f,
            COMET_TAPER_WIDTH_FRAC = 0.55f;
    /**
     * Shared instances are only ever passed as cross arguments and are never modified in place.
     */
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    private static final Vector3f RIGHT = new Vector3f(1f, 0f, 0f);

    private VelocityStreaks() {}

    // --- colour / alpha helpers ----------------------------------------------------------------

    /** {@code argb} with its ARGB alpha scaled by {@code k}. */
    static int fade(int argb, float k) {
        // An unsigned shift keeps high alpha positive. The product truncates, so alpha 255 at k
        // 0.5 gives 127.
        final int a = (int) ((argb >>> 24) * Mth.clamp(k, 0f, 1f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Linear ARGB blend between {@code a} and {@code b} at {@code t} (clamped to 0..1). */
    static int lerp(int a, int b, float t) {
        final float u = Mth.clamp(t, 0f, 1f);
        final int aa = a >>> 24, ba = b >>> 24;
        // Alpha is blended on its own, with an unsigned shift, so alphas of 128 and above do not
        // go negative.
        final int al = aa + (int) ((ba - aa) * u);
        return (al << 24) | lerpRgb(a, b, u);
    }

    /**
     * RGB blend between {@code a} and {@code b} at {@code t} (clamped to 0..1), with a zero alpha
     * byte - the alpha-free part of {@link #lerp}.
     */
    static int lerpRgb(int a, int b, float t) {
        final float u = Mth.clamp(t, 0f, 1f);
        final int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        final int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        final int r = ar + (int) ((br - ar) * u);
        final int g = ag + (int) ((bg - ag) * u);
        final int bl = ab + (int) ((bb - ab) * u);
        // The alpha byte is always zero here. lerp ORs its own alpha on top.
        return (r << 16) | (g << 8) | bl;
    }

    /** Quadratic ease-out 0..1 (fast at the start, slowing toward the end). */
    static float easeOut(float t) {
        final float u = 1f - Mth.clamp(t, 0f, 1f);
        // For example, t = 0.5 gives 0.75.
        return 1f - u * u;
    }

    /** 0→1 ramp over the first {@code width} of {@code x}. */
    static float ramp(float x, float width) {
        return AnimEnvelopes.smooth(x / width);
    }

    /**
     * A deterministic per-integer value noise in [0, 1): each {@code (x, y, z)} hashes to a stable
     * 32-bit value whose top 24 bits are scaled down. The lightning and bolt kinks sample it with
     * per-purpose salts and taper it with a sine so both ends stay pinned.
     */
    static float noise(int x, int y, int z) {
        // Int multiplication wraps on overflow, and the hash relies on that. The same (x, y, z)
        // always gives the same value.
        int n = (x * 0x27D4EB2D) ^ (y * 0x165667B1) ^ (z * 0x9E3779B1);
        n ^= n >>> 15;
        n *= 0x2C1B3C6D;
        n ^= n >>> 12;
        n *= 0x297A2D39;
        n ^= n >>> 15;
        // The top 24 bits fit a float mantissa exactly, so the largest value is (2^24 - 1) / 2^24,
        // just under 1, and 1 itself is never returned.
        return (n >>> 8) * 0x1.0p-24f;
    }

    /** {@link #noise} remapped to -1..1, for signed offsets. */
    static float signed(int x, int y, int z) {
        return noise(x, y, z) * 2f - 1f;
    }

    /**
     * A unit vector perpendicular to {@code dir}, crossed against world up (or the X axis when
     * {@code dir} is nearly vertical).
     */
    static Vector3f perpendicular(Vector3f dir) {
        // Crossing with a nearly parallel reference would give a near-zero vector that normalizes
        // unstably. Above 0.95 in |y|, X is used instead.
        final Vector3f ref = Math.abs(dir.y) > 0.95f ? RIGHT : UP;
        return new Vector3f(dir).cross(ref).normalize();
    }

    /**
     * A vertex-coloured triangle; {@code twoSided} also emits it with the opposite winding so it
     * shows from both sides.
     */
    static void tri(PoseStack.Pose pose, VertexConsumer vc,
                    float ax, float ay, float az, int ca,
                    float bx, float by, float bz, int cb,
                    float cx, float cy, float cz, int cc, boolean twoSided) {
        vc.addVertex(pose, ax, ay, az).setColor(ca);
        vc.addVertex(pose, bx, by, bz).setColor(cb);
        vc.addVertex(pose, cx, cy, cz).setColor(cc);
        if (twoSided) {
            // Swapping b and c reverses the winding, so the face survives back-face culling from
            // the other side.
            vc.addVertex(pose, ax, ay, az).setColor(ca);
            vc.addVertex(pose, cx, cy, cz).setColor(cc);
            vc.addVertex(pose, bx, by, bz).setColor(cb);
        }
    }

    /** {@link #tri} taking its corners as vectors. */
    static void tri(PoseStack.Pose pose, VertexConsumer vc,
                    Vector3f a, int ca, Vector3f b, int cb, Vector3f c, int cc, boolean twoSided) {
        tri(pose, vc, a.x, a.y, a.z, ca, b.x, b.y, b.z, cb, c.x, c.y, c.z, cc, twoSided);
    }

    /**
     * A comet streak: two crossed ribbons from {@code head} to {@code tail}, {@code headRgb} at
     * the head, {@code bodyRgb} through the body and fading to {@code tailRgb} at the tail. The
     * second ribbon, perpendicular to the first, gives it a 3D body instead of one thin card that
     * collapses when the trail runs toward or away from the viewer. {@code ref} orients the first
     * ribbon.
     */
    static void cometStreak(PoseStack.Pose pose, VertexConsumer vc, Vector3f head,
                            Vector3f tail, Vector3f ref, float half,
                            int headRgb, int bodyRgb, int tailRgb, boolean twoSided) {
        final float dx = tail.x - head.x, dy = tail.y - head.y, dz = tail.z - head.z;
        final float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Guards the divisions by len below.
        if (len < 0.0001f) return;
        final Vector3f dir = new Vector3f(dx / len, dy / len, dz / len);
        final Vector3f s1 = new Vector3f(dir).cross(ref);
        // ref parallel to the streak: fall back to a rotated copy of ref
        if (s1.lengthSquared() < 1.0e-6f) {
            // A rotated copy of ref is no longer parallel to dir, so this cross product gives a
            // usable side vector. The reversed operand order only flips which side it points to.
            s1.set(ref.y, ref.z, ref.x).cross(dir);
        }
        s1.normalize();
        // dir and s1 are orthogonal unit vectors, so this is already unit length. normalize only
        // trims rounding.
        final Vector3f s2 = new Vector3f(dir).cross(s1).normalize();
        // The colour at the taper station, 0.444 of the way from body to tail. Alpha is blended
        // too, so tail and body alphas both matter.
        final int fadeRgb = lerp(bodyRgb, tailRgb, 0.44444445f);
        cometRibbon(pose, vc, head, dx, dy, dz, s1, half, headRgb, bodyRgb, fadeRgb, tailRgb, twoSided);
        cometRibbon(pose, vc, head, dx, dy, dz, s2, half, headRgb, bodyRgb, fadeRgb, tailRgb, twoSided);
    }

    /** One planar ribbon of a {@link #cometStreak}, spread along `s1` and running from `head`
     *  along the head-to-tail offset `dx,dy,dz`. */
    private static void cometRibbon(PoseStack.Pose pose, VertexConsumer vc, Vector3f head,
                                    float dx, float dy, float dz, Vector3f s1, float width,
                                    int headRgb, int bodyRgb, int fadeRgb, int tailRgb,
                                    boolean twoSided) {
        final float[] t = {0f, COMET_BODY_FRAC, COMET_TAPER_FRAC, 1f};
        // Widths are half-widths, since points are offset by plus and minus s1 times w. For
        // example, half 0.2 gives 0.07, 0.2, 0.11 and 0 across the four stations.
        final float[] w = {width * COMET_HEAD_TIP_FRAC, width, width * COMET_TAPER_WIDTH_FRAC, 0f};
        final int[] c = {headRgb, bodyRgb, fadeRgb, tailRgb};
        // The four stations make three segments, each drawn as up to two triangles.
        for (int i = 0; i < 3; i++) {
            final float px = head.x + dx * t[i], py = head.y + dy * t[i], pz = head.z + dz * t[i];
            final float qx = head.x + dx * t[i + 1], qy = head.y + dy * t[i + 1], qz = head.z + dz * t[i + 1];
            final float pw = w[i], qw = w[i + 1];
            final float pAx = px + s1.x * pw, pAy = py + s1.y * pw, pAz = pz + s1.z * pw;
            final float pBx = px - s1.x * pw, pBy = py - s1.y * pw, pBz = pz - s1.z * pw;
            final float qAx = qx + s1.x * qw, qAy = qy + s1.y * qw, qAz = qz + s1.z * qw;
            final float qBx = qx - s1.x * qw, qBy = qy - s1.y * qw, qBz = qz - s1.z * qw;
            tri(pose, vc, pAx, pAy, pAz, c[i], pBx, pBy, pBz, c[i], qBx, qBy, qBz, c[i + 1], twoSided);
            // a zero-width end collapses the second triangle, so skip it
            if (qw > 0f) {
                tri(pose, vc, pAx, pAy, pAz, c[i], qBx, qBy, qBz, c[i + 1], qAx, qAy, qAz, c[i + 1], twoSided);
            }
        }
    }

    /** A vertex-coloured quad (two tris a-b-c and a-c-d). */
    static void quad(PoseStack.Pose pose, VertexConsumer vc,
                     Vector3f a, int ca, Vector3f b, int cb, Vector3f c, int cc, Vector3f d, int cd, boolean two) {
        tri(pose, vc, a, ca, b, cb, c, cc, two);
        tri(pose, vc, a, ca, c, cc, d, cd, two);
    }

    /**
     * A flat-shaded segment between {@code from} and {@code to}, widening from {@code widthFrom}
     * to {@code widthTo}, each end faded by its own tint.
     */
    static void streak(PoseStack.Pose pose, VertexConsumer vc, Vector3f from, Vector3f to,
                       float widthFrom, float widthTo, int tintFrom, int tintTo) {
        final Vector3f dir = new Vector3f(to).sub(from);
        final float len = dir.length();
        // Guards the division by len, and a zero-length span has no direction for perpendicular.
        if (len < 1.0e-4f) return;
        dir.div(len);
        final Vector3f p1 = perpendicular(dir);
        final Vector3f p2 = new Vector3f(dir).cross(p1).normalize();
        crossQuad(pose, vc, from, to, p1, widthFrom, widthTo, tintFrom, tintTo);
        crossQuad(pose, vc, from, to, p2, widthFrom, widthTo, tintFrom, tintTo);
    }

    private static void crossQuad(PoseStack.Pose pose, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f side,
                                  float wa, float wb, int ca, int cb) {
        final Vector3f a0 = new Vector3f(side).mul(-wa).add(a);
        final Vector3f a1 = new Vector3f(side).mul(wa).add(a);
        final Vector3f b0 = new Vector3f(side).mul(-wb).add(b);
        final Vector3f b1 = new Vector3f(side).mul(wb).add(b);
        // Streak quads are always two-sided, whatever the caller would pass to tri.
        quad(pose, vc, a0, ca, b0, cb, b1, cb, a1, ca, true); // two-sided
    }

    /**
     * A jagged lightning arc from {@code root} to {@code tip} in {@code segs} segments. Each
     * interior joint is pushed off the straight line by signed noise scaled by {@code jitter}
     * of the arc's length and a sine of its travel fraction, so both ends stay pinned. The
     * width tapers from {@code rootHalf} to zero and the colour blends from {@code colRoot} to
     * {@code colTip}.
     */
    static void lightning(PoseStack.Pose pose, VertexConsumer vc,
                          Vector3f root, Vector3f tip, float rootHalf, int segs,
                          float jitter, int seed, int colRoot, int colTip) {
        final Vector3f axis = new Vector3f(tip).sub(root);
        final float len = axis.length();
        // segs < 1 would divide by zero in the travel fraction below.
        if (len < 1.0e-4f || segs < 1) return;
        axis.div(len);
        final Vector3f p1 = perpendicular(axis);
        final Vector3f p2 = new Vector3f(axis).cross(p1).normalize();
        // The kink amplitude is a fraction of the arc length, so longer arcs kink proportionally
        // more.
        final float amp = jitter * len;
        Vector3f prev = new Vector3f(root);
        for (int i = 1; i <= segs; i++) {
            final float t = (float) i / segs;
            // Each joint is interpolated fresh from root. prev keeps the jittered point, so the
            // segments still connect.
            final Vector3f p = new Vector3f(root).lerp(tip, t);
            if (i < segs) {
                final float env = Mth.sin(t * Mth.PI);
                // The p1 and p2 offsets use different second arguments, so the two sideways pushes
                // vary independently.
                p.add(new Vector3f(p1).mul(signed(i, 0, seed) * amp * env))
                        .add(new Vector3f(p2).mul(signed(i, 1, seed) * amp * env));
            }
            final float t0 = (float) (i - 1) / segs;
            // Each segment starts at the width and colour where the previous one ended, so joints
            // stay seamless. For example, segs = 4 gives widths of 1, 0.75, 0.5, 0.25 and 0 times
            // rootHalf.
            streak(pose, vc, prev, p, rootHalf * (1f - t0), rootHalf * (1f - t),
                    lerp(colRoot, colTip, t0), lerp(colRoot, colTip, t));
            // p is newly allocated each iteration, so prev never aliases the next joint.
            prev = p;
        }
    }

    /**
     * A fully drawn jagged bolt from {@code from} to {@code to}: the joints of
     * {@link #boltJoints}, drawn by {@link #boltPath} with an optional halo.
     */
    static void bolt(PoseStack.Pose pose, VertexConsumer vc,
                     Vector3f from, Vector3f to, int segs, float jitter, int seed,
                     float width, int rgb, float haloWidth, int haloRgb) {
        final Vector3f[] corner = boltJoints(from, to, segs, jitter, seed);
        if (corner == null) return; // degenerate from == to → nothing to draw
        boltPath(pose, vc, corner, 1f, width, rgb, haloWidth, haloRgb);
    }

    /**
     * One bolt's jagged geometry: {@code segs + 1} joints walking from {@code from} to {@code to},
     * the interior ones pushed off the straight line by signed noise scaled by {@code jitter} and
     * a sine of the travel fraction, so both ends stay on their anchors. Pure geometry, no buffer;
     * returns {@code null} for a degenerate span or fewer than one segment.
     */
    static Vector3f[] boltJoints(Vector3f from, Vector3f to, int segs, float jitter, int seed) {
        final Vector3f span = new Vector3f(to).sub(from);
        // A squared length of 1e-6 corresponds to a span of about 0.001. This also keeps segs at 1
        // or more for the division below.
        if (span.lengthSquared() < 1.0e-6f || segs < 1) return null;
        final Vector3f dir = new Vector3f(span).normalize();
        final Vector3f p1 = perpendicular(dir);
        final Vector3f p2 = new Vector3f(dir).cross(p1).normalize();
        final Vector3f[] corner = new Vector3f[segs + 1];
        corner[0] = new Vector3f(from);
        for (int i = 1; i <= segs; i++) {
            final float t = (float) i / segs;
            final Vector3f pt = new Vector3f(span).mul(t).add(from);
            if (i < segs) {
                // sin(t*pi) pins both ends to the straight line and peaks mid-bolt
                final float env = Mth.sin(t * Mth.PI);
                // Unlike lightning, bolt jitter is in world units and is not scaled by the span
                // length.
                pt.add(new Vector3f(p1).mul(signed(seed, i, 11) * jitter * env));
                pt.add(new Vector3f(p2).mul(signed(seed, i, 23) * jitter * env));
            }
            corner[i] = pt;
        }
        return corner;
    }

    /**
     * Draw a bolt's jagged geometry ({@link #boltJoints}) filled {@code reveal} of the way from
     * the first joint. Per segment the halo streak, when {@code haloWidth > 0}, is drawn under
     * the core.
     */
    static void boltPath(PoseStack.Pose pose, VertexConsumer vc,
                         Vector3f[] corner, float reveal, float width, int rgb,
                         float haloWidth, int haloRgb) {
        // A joint array of length 1 gives zero segments and draws nothing.
        final int segs = corner.length - 1;
        // Reveal is counted in segment units. For example, reveal 0.5 with 4 segments gives shown
        // = 2: segments 1 and 2 are full and segment 3 gets part 0, which ends the loop.
        final float shown = Mth.clamp(reveal, 0f, 1f) * segs;
        for (int i = 1; i <= segs; i++) {
            final float part = Mth.clamp(shown - (i - 1), 0f, 1f); // this segment's fill, 0..1
            // Fill only decreases with i, so once one segment is empty every later one is too.
            if (part <= 0f) break; // later segments are further out - nothing more is visible
            final Vector3f prev = corner[i - 1];
            Vector3f tip = part >= 1f
                    ? corner[i]
                    : new Vector3f(prev).lerp(corner[i], part);
            // The halo is emitted before the core, so the core lands after it in the buffer.
            if (haloWidth > 0f) {
                streak(pose, vc, prev, tip, haloWidth, haloWidth, haloRgb, haloRgb);
            }
            streak(pose, vc, prev, tip, width, width, rgb, rgb);
        }
    }

    /**
     * One flat wedge in the horizontal plane at {@code y}: {@code rootWidth} wide at
     * {@code (ox, oz)}, narrowing to a point {@code length} along {@code (dx, dz)}, coloured
     * {@code rootTint} at the root and {@code tipTint} at the tip.
     *
     * @param two {@code true} emits the wedge both ways, so it reads from either side.
     */
    static void flatStreak(PoseStack.Pose pose, VertexConsumer vc,
                           float ox, float y, float oz, float dx, float dz, float length,
                           float rootWidth, int rootTint, int tipTint, boolean two) {
        // (-dz, dx) is perpendicular to the direction in the XZ plane. Both the width and the
        // length scale with the magnitude of (dx, dz).
        final float px = -dz * rootWidth * 0.5f;
        final float pz = dx * rootWidth * 0.5f;
        tri(pose, vc, ox + px, y, oz + pz, rootTint, ox - px, y, oz - pz, rootTint,
                ox + dx * length, y, oz + dz * length, tipTint, two);
    }
}
