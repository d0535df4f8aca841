/*
 * Holds a star field in flat parallel arrays filled once by build from one seeded Random consumed
 * in a fixed order, so the same arguments reproduce the same stars. Each star gets a direction
 * from a Placement, a perpendicular basis, size, brightness, twinkle phase and colour. draw runs
 * per frame: it maps each direction onto a VoidSky surface and emits a six-triangle fan.
 */
package com.fensaro.awakened.client.render.limitless;

import java.util.Random;

import org.joml.Vector3f;

/**
 * A scatter of point stars, each drawn as a small hexagon fan fading from a bright core to a
 * transparent rim.
 */
public final class StarField {

    private final int count;
    /** per star: unit direction */
    private final float[] dir;
    /** per star: perpendicular basis */
    private final float[] u, v;
    /** per star: size, brightness (0..1), twinkle phase */
    private final float[] size, bright, phase;
    /** per star: colour (0xRRGGBB) */
    private final int[] rgb;

    private StarField(int count) {
        this.count = count;
        this.dir = new float[count * 3];
        this.u = new float[count * 3];
        this.v = new float[count * 3];
        this.size = new float[count];
        this.bright = new float[count];
        this.phase = new float[count];
        this.rgb = new int[count];
    }

    /** How a placement source scatters: uniform over the sphere, or a band about a great circle. */
    @FunctionalInterface
    public interface Placement {
        void place(Random r, Vector3f out);
    }

    /** Uniform placement over the whole sphere. */
    public static Placement uniform() {
        return (r, out) -> {
            // A uniform height on the sphere gives uniform area coverage.
            float z = r.nextFloat() * 2f - 1f;              // cos(polar)
            float a = r.nextFloat() * (float) (2 * Math.PI);
            float s = (float) Math.sqrt(1f - z * z);
            out.set(s * (float) Math.cos(a), z, s * (float) Math.sin(a));
        };
    }

    /**
     * Band placement: a fraction {@code inBand} of the stars fall in a Gaussian band of angular width
     * {@code width} (radians) about the great circle perpendicular to {@code pole}, the rest uniform.
     */
    public static Placement band(Vector3f pole, float width, float inBand) {
        // The band's great circle lies in the ax plane, and p is its normal.
        Vector3f[] ax = LimitlessMesh.planeAxes(new Vector3f(pole).normalize());
        Vector3f p = new Vector3f(pole).normalize();
        Placement even = uniform();
        return (r, out) -> {
            // With inBand 0.8, about 20% of stars are placed uniformly. A random number is
            // consumed either way.
            if (r.nextFloat() >= inBand) {
                even.place(r, out);
                return;
            }
            float a = r.nextFloat() * (float) (2 * Math.PI);
            // cos(lat) times a unit in-plane direction plus sin(lat) times the pole keeps out at
            // unit length.
            float lat = (float) r.nextGaussian() * width;
            float cl = (float) Math.cos(lat), sl = (float) Math.sin(lat);
            float ca = (float) Math.cos(a) * cl, sa = (float) Math.sin(a) * cl;
            out.set(ax[0].x * ca + ax[1].x * sa + p.x * sl,
                    ax[0].y * ca + ax[1].y * sa + p.y * sl,
                    ax[0].z * ca + ax[1].z * sa + p.z * sl);
        };
    }

    /**
     * Scatter {@code count} stars. {@code palette}/{@code weights} are parallel arrays choosing
     * each star's colour; sizes are {@code minSize + (maxSize-minSize)*t^sizePower} so most stars
     * are small and a few large; brightness is uniform in {@code minBright}..1.
     */
    public static StarField build(long seed, int count, Placement where, float minSize, float maxSize,
                                  float sizePower, float minBright, int[] palette, float[] weights) {
        StarField f = new StarField(count);
        Random r = new Random(seed);
        float total = 0;
        // The sum of the weights sets the range for the weighted colour pick.
        for (float w : weights) total += w;
        Vector3f d = new Vector3f();
        for (int i = 0; i < count; i++) {
            where.place(r, d);
            // Normalized here, so a Placement need not return unit vectors.
            d.normalize();
            // The basis is stored per star so draw never recomputes it.
            Vector3f[] ax = LimitlessMesh.planeAxes(d);
            f.dir[i * 3] = d.x; f.dir[i * 3 + 1] = d.y; f.dir[i * 3 + 2] = d.z;
            f.u[i * 3] = ax[0].x; f.u[i * 3 + 1] = ax[0].y; f.u[i * 3 + 2] = ax[0].z;
            f.v[i * 3] = ax[1].x; f.v[i * 3 + 1] = ax[1].y; f.v[i * 3 + 2] = ax[1].z;
            // With sizePower 3, a draw of 0.5 gives only 0.125 of the size range.
            f.size[i] = minSize + (maxSize - minSize) * (float) Math.pow(r.nextFloat(), sizePower);
            f.bright[i] = minBright + (1f - minBright) * r.nextFloat();
            f.phase[i] = r.nextFloat() * (float) (2 * Math.PI);
            // Weights {1, 3} give total 4. Pick 2.5 exceeds weights[0], drops to 1.5 and lands on
            // colour 1. The loop stops at the last entry, so any leftover from rounding picks the
            // last colour.
            float pick = r.nextFloat() * total;
            int c = 0;
            while (c < palette.length - 1 && pick > weights[c]) {
                pick -= weights[c];
                c++;
            }
            // The alpha byte is cleared so draw can OR its own alpha into the top byte.
            f.rgb[i] = palette[c] & 0xFFFFFF;
        }
        return f;
    }

    public int count() { return count; }

    /** Writes star {@code i}'s unit direction into {@code out} and returns it. */
    public Vector3f direction(int i, Vector3f out) {
        return out.set(dir[i * 3], dir[i * 3 + 1], dir[i * 3 + 2]);
    }

    /**
     * Emit the stars into {@code m}, placing each on the {@code sky} at {@code inset} and sizing it by
     * {@code scale} and the sky's local span; {@code twinkle} sets the depth of a gentle per-star sine
     * (0 disables it).
     */
    public void draw(LimitlessMesh m, VoidSky sky, float time, float alpha,
                     float twinkle, float scale, float inset) {
        if (alpha <= 0.0F) return;
        Vector3f c = new Vector3f();
        // Scratch rim vertices reused for every star.
        Vector3f[] rim = new Vector3f[]{
                new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        for (int i = 0; i < count; i++) {
            int k = i * 3;
            sky.at(dir[k], dir[k + 1], dir[k + 2], inset, c);
            // Half-width of the hexagon, scaled by what sky.span reports at the star's sky
            // position.
            float h = size[i] * scale * sky.span(c);
            // tw lies in 1−twinkle..1: twinkle 0.4 gives 0.6..1, with a period of 2π/0.15, about
            // 41.9 time units.
            float tw = 1f - twinkle * (0.5f + 0.5f * (float) Math.sin(time * 0.15f + phase[i]));
            int a = Math.round(255f * alpha * bright[i] * tw);
            // Stars that round to zero alpha emit nothing.
            if (a <= 0) continue;
            int core = (a << 24) | rgb[i];
            // The rim colour has alpha 0, so each triangle fades from the opaque core to a
            // transparent edge.
            int edge = rgb[i];
            for (int j = 0; j < 6; j++) {
                // Six vertices 60° apart form a hexagon of radius h around c.
                float ang = j * (float) (Math.PI / 3.0);
                float cs = (float) Math.cos(ang) * h, sn = (float) Math.sin(ang) * h;
                rim[j].set(c.x + u[k] * cs + v[k] * sn,
                        c.y + u[k + 1] * cs + v[k + 1] * sn,
                        c.z + u[k + 2] * cs + v[k + 2] * sn);
            }
            for (int j = 0; j < 6; j++) {
                // (j+1)%6 joins the last rim vertex back to the first, closing the fan.
                m.tri(c, core, rim[j], edge, rim[(j + 1) % 6], edge);
            }
        }
    }
}
