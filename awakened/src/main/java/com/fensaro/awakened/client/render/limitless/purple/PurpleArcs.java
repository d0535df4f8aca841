/*
 * Draws seeded arcs over a sphere. Each arc has its own period, and every new period picks a fresh
 * great circle from the seed and the period index, while an envelope fades the arc in and out
 * within the period. `stroke` fills the scratch buffers `pts`, `widths` and `colors` with N points
 * and hands them to `ribbon`; each stroke overwrites what the previous one wrote. `glow` calls
 * `draw` twice with the same seed, so the thin hot pass lies on the wide pass's paths.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;

import org.joml.Vector3f;

/**
 * Arcs crawling over a sphere's surface: each one follows a seeded great circle for part of its length, fades in
 * and out over its own period, and sometimes forks into a shorter branch.
 */
public final class PurpleArcs {
    /** Points per stroke. */
    private static final int N = 13;

    /**
     * Float π for the trigonometry below.
     */
    private static final float PI = (float) Math.PI;
    private static final int BLUE = 0x2A62FF;
    private static final int RED = 0xFF1A36;
    private static final int BLUE_HOT = 0xCCDFFF;
    private static final int RED_HOT = 0xFFCCD6;

    /** Scratch buffers for one stroke. */
    private final Vector3f[] pts = new Vector3f[N];
    private final float[] widths = new float[N];
    private final int[] colors = new int[N];

    /**
     * The points are allocated once, so strokes only overwrite them.
     */
    public PurpleArcs() {
        for (int i = 0; i < N; i++) pts[i] = new Vector3f();
    }

    /** Colour and weight of a pass (width in units of the radius). */
    public record Style(float width, float alpha, int blue, int red) {}

    /**
     * Draws {@code count} arcs over the sphere of radius {@code r} at {@code c}, alternating blue and red.
     */
    public void draw(LimitlessMesh m, Vector3f c, float r, float age, long seed, int count, float jag,
                     Style style, float a) {
        // Nothing visible, or a sphere too small to draw on.
        if (a <= 0.003F || r <= 0.01F) return;
        Vector3f d0 = new Vector3f();
        Vector3f t0 = new Vector3f();
        Vector3f ax = new Vector3f();
        Vector3f dir = new Vector3f();

        for (int k = 0; k < count; k++) {
            // Per-arc seed, so each arc keeps its own period, offset and circles.
            long sk = seed * 7349L + k * 92821L;
            // The hash term varies the period per arc, and the offset in the next line staggers
            // arc starts.
            float period = 5F + 4F * SpaceBend.hash(sk, 1);
            float t = age / period + SpaceBend.hash(sk, 2);
            // n counts whole periods and u is the position within one. Age 20, period 8 and offset
            // 0.3 give t 2.8, so n is 2 and u is 0.8.
            long n = (long) Math.floor(t);
            float u = t - n;

            // envelope over one period: a long fade in, then a fade out
            float env = Ease.ramp(u, 0, 0.42F) * (1 - Ease.ramp(u, 0.62F, 0.38F));
            // The fade out starts at 0.62 and spans 0.38, ending at 1, where n changes and a new
            // circle is chosen.
            if (env <= 0.003F) continue;

            // one seeded great circle per period
            long sc = sk * 31L + n * 1009L;
            // d0 is the arc's start direction; ax starts as a random helper vector.
            unit(sc, 3, d0);
            unit(sc, 4, ax);
            t0.set(d0).cross(ax);
            // A nearly parallel pair gives no usable tangent, so the arc is skipped for this
            // period.
            if (t0.lengthSquared() < 1e-6F) continue;
            t0.normalize();
            // Recomputed so that d0, t0 and ax form an orthonormal frame. ax is the circle's
            // normal, which carries the jitter off the circle.
            ax.set(d0).cross(t0);

            // arc length in radians
            float len = 0.45F + 0.55F * SpaceBend.hash(sc, 5);
            // Even arcs are blue and odd arcs red, with red drawn at 0.85 alpha.
            int col = (k % 2 == 0) ? style.blue() : style.red();
            float alpha = style.alpha() * env * a * (k % 2 == 0 ? 1F : 0.85F);
            stroke(m, c, r, d0, t0, ax, dir, len, 0, jag, sc, u, alpha, style.width() * r, col);

            // a branch on about half the arcs, starting partway along and tilted off the parent's circle
            if (SpaceBend.hash(sc, 6) < 0.5F) {
                // The fork starts 35% of the way along the parent, at the point fd on the parent's
                // circle.
                float ph = len * 0.35F;
                Vector3f fd = new Vector3f(d0).mul((float) Math.cos(ph))
                    .add(new Vector3f(t0).mul((float) Math.sin(ph)));
                // Tilt spans (hash − 0.5) × 1.6 radians toward the parent's normal.
                float tilt = (SpaceBend.hash(sc, 7) - 0.5F) * 1.6F;
                Vector3f ft = new Vector3f(t0).mul((float) Math.cos(tilt))
                    .add(new Vector3f(ax).mul((float) Math.sin(tilt)));
                // Removes any part along fd so that ft is tangent to the sphere at the fork point.
                ft.sub(new Vector3f(fd).mul(ft.dot(fd))).normalize();
                // fd and ft are unit and orthogonal, so their cross product is already unit.
                Vector3f fax = new Vector3f(fd).cross(ft);
                float flen = len * 0.45F;
                // The offset seed gives the branch its own jitter. A `tipFrom` of 1 tapers the
                // branch only toward its tip.
                stroke(m, c, r, fd, ft, fax, dir, flen, 1F, jag, sc + 77L, u, alpha * 0.8F,
                    style.width() * r * 0.7F, col);
            }
        }
    }

    /** One stroke along the surface: tapered at both ends, or only toward its tip when {@code tipFrom > 0}. */
    private void stroke(LimitlessMesh m, Vector3f c, float r, Vector3f d0, Vector3f t0, Vector3f ax,
                        Vector3f dir, float len, float tipFrom, float jag, long sc, float u,
                        float alpha, float w, int rgb) {
        Vector3f toCam = new Vector3f();
        for (int j = 0; j < N; j++) {
            // With N 13, s runs 0, 1/12, … 1; j 6 gives s 0.5.
            float s = j / (float) (N - 1);
            float ang = len * s;

            // jitter blends between two seeded sets over the period
            float jit = (SpaceBend.hash(sc, 20 + j) - 0.5F) * (1 - u)
                + (SpaceBend.hash(sc + 1, 20 + j) - 0.5F) * u;
            // sin(πs) pins both ends of the stroke to the great circle and lets the middle stray
            // most.
            float stray = 2F * jag * jit * (float) Math.sin(PI * s);

            // The point on the great circle at angle `ang`, pushed along the normal by `stray`,
            // then put back onto the unit sphere.
            dir.set(d0).mul((float) Math.cos(ang)).add(new Vector3f(t0).mul((float) Math.sin(ang)))
                .add(new Vector3f(ax).mul(stray)).normalize();

            // just outside the surface
            pts[j].set(dir).mul(r * 1.02F).add(c);

            // dim the points on the far side of the sphere
            toCam.set(pts[j]).negate().normalize();
            // toCam points from the surface point toward the coordinate origin, and front grows
            // where dir faces it. The 0.15 bias keeps points near the rim partly visible.
            float front = Ease.smooth(dir.dot(toCam) * 4F + 0.15F);
            // A branch thins linearly to its tip. Otherwise the sine peaks near s 0.435 and
            // reaches 0 at s ≈ 0.87, so the last stretch stays at the minimum.
            float body = tipFrom > 0 ? (1 - s) : (float) Math.sin(PI * Math.min(1F, s * 1.15F));
            widths[j] = w * (0.35F + 0.65F * body);
            colors[j] = LimitlessMesh.rgba(rgb, alpha * front * (0.3F + 0.7F * body));
        }
        // Consumes all N scratch points; the next stroke overwrites them.
        m.ribbon(pts, widths, colors, N);
    }

    /**
     * Draws the ball's arcs in two passes: a wide coloured one and a thin hot one on top.
     */
    public void glow(LimitlessMesh m, PurpleBallLook.Ball ball, float base, float jag, float alpha, float width) {
        int count = count(base, ball);
        // glow can exceed 1, so it is clamped here before scaling alpha.
        float glow = ball.a() * Math.min(1F, ball.glow());
        float j = jag * ball.calm();
        draw(m, ball.c(), ball.r(), ball.age(), ball.seed(), count, j,
            new Style(width, 0.55F * alpha, BLUE, RED), glow);
        // The hot pass has a fixed thin width and stronger alpha, drawn on the same seeds as the
        // wide pass.
        draw(m, ball.c(), ball.r(), ball.age(), ball.seed(), count, j,
            new Style(0.012F, 0.85F * alpha, BLUE_HOT, RED_HOT), glow);
    }

    /** Arc count: scaled up with the radius in flight, halved while charging. */
    public static int count(float base, PurpleBallLook.Ball ball) {
        // In flight, base 4 with radius 6 gives 4 × 2 = 8, and radius 1.5 is floored to a factor
        // of 1, giving 4. While charging, base 4 gives 2.
        return Math.round(base * (ball.flying() ? Math.max(1F, ball.r() / 3F) : 0.5F));
    }

    /** A seeded unit vector, uniform over the sphere. */
    private static void unit(long seed, int salt, Vector3f out) {
        // A uniform height paired with a uniform azimuth gives a uniform direction on the sphere.
        float z = SpaceBend.hash(seed, salt) * 2F - 1F;
        float az = SpaceBend.hash(seed, salt + 100) * PI * 2F;
        // max keeps rounding from passing a negative value to sqrt.
        float s = (float) Math.sqrt(Math.max(0F, 1F - z * z));
        out.set(s * (float) Math.cos(az), s * (float) Math.sin(az), z);
    }
}
