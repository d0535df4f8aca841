/*
 * Paints the galaxy look by overriding VoidLookBase's inside, outside, ringDir and closeGlow
 * hooks. The constructor bakes nebula lobes from the fixed LAYOUT seed. inside turns those lobes
 * and a band profile into a colour per dome vertex, and builds a star field alongside. Both are
 * cached until the band tilt or Ctx forward changes. inside then draws the dome, the stars, an
 * eclipse disc, three rings, arcing streams and the gaze eyes, each alpha scaled by c.open *
 * c.hold. outside draws one rim-lit sphere banded around the same pole.
 */
package com.fensaro.awakened.client.render.limitless.voidlook;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.FrozenGaze;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.StarField;
import com.fensaro.awakened.client.render.limitless.VoidSky;
import com.fensaro.awakened.core.Lab;

import org.joml.Vector3f;

/**
 * The galaxy void look. Inside: a painted milky band with its nebula cloud
 * and a star field on the dome, a bright ring around an eclipsed disc, arcing
 * speed-line streams, and the frozen gazes' eyes with their streams.
 * Outside: a rim-lit shell banded along the galaxy's plane.
 */
public final class VoidGalaxy extends VoidLookBase {

    private static final String K = "limitless.void.";
    private static final Lab.Value BAND = Lab.CLIENT.def(K + "band", 1.0, 0.0, 3.0, 0.05);
    private static final Lab.Value BAND_TILT = Lab.CLIENT.def(K + "band_tilt", 0.30, -1.5, 1.5, 0.01);
    private static final Lab.Value STARS = Lab.CLIENT.def(K + "stars", 1.0, 0.0, 2.0, 0.05);
    private static final Lab.Value STREAMS = Lab.CLIENT.def(K + "streams", 26, 0, 60, 1);
    private static final Lab.Value STREAM_ALPHA = Lab.CLIENT.def(K + "stream_alpha", 0.75, 0.0, 1.0, 0.01);
    private static final Lab.Value RING_ANG = Lab.CLIENT.def(K + "ring_size", 0.82, 0.1, 1.3, 0.01);
    private static final Lab.Value RING_UP = Lab.CLIENT.def(K + "ring_up", -0.78, -1.2, 0.8, 0.01);
    private static final Lab.Value EYE_LEN = Lab.CLIENT.def(K + "eye_len", 2.4, 0.5, 6.0, 0.1);
    private static final Lab.Value RIM = Lab.CLIENT.def(K + "rim", 0.4, 0.0, 1.0, 0.01);

    /**
     * Fixed seed, so lobes, stars and streams come out the same every run. The cloud loop reads
     * hash slots i*4 to i*4+3 (at most 1039), 2000+i and 3000+i.
     */
    private static final long LAYOUT = 0x6A1AC5L; // fixed seed for the layout
    private static final int CLOUDS = 260;
    // the nebula cloud, in the band's own frame: lobes with a size, colour
    // and strength, baked once
    private final float[] cloud = new float[CLOUDS * 3]; // longitude, latitude
    private final float[] cloudSize = new float[CLOUDS];
    private final int[] cloudRgb = new int[CLOUDS];
    private final float[] cloudA = new float[CLOUDS];

    // the band's sky, one colour per dome vertex
    private static final int SKY_RINGS = 64;
    private static final int SKY_SEGS = 128;
    /**
     * 65 x 129 = 8385 colours, indexed as ring * (SKY_SEGS + 1) + segment.
     */
    private final int[] bandSky = new int[(SKY_RINGS + 1) * (SKY_SEGS + 1)];
    private StarField stars;
    /**
     * NaN never equals a tilt, so it cannot match any real tilt.
     */
    private float starsTilt = Float.NaN;
    private final Vector3f starsFwd = new Vector3f();

    public VoidGalaxy() {
        // four hashes per lobe: longitude, latitude (two for the Gaussian),
        // size
        for (int i = 0; i < CLOUDS; i++) {
            float lon = h(LAYOUT, i * 4) * 6.2831855f;
            // lobes cluster tightly around the band's equator
            float lat = (float) gauss(h(LAYOUT, i * 4 + 1), h(LAYOUT, i * 4 + 2)) * 0.09f;
            // Latitude is a standard normal times 0.09, so about two thirds of the lobes lie
            // within 0.09 rad of the equator.
            cloud[i * 3] = lon;
            cloud[i * 3 + 1] = lat;
            float big = h(LAYOUT, i * 4 + 3);
            // Squaring skews sizes small: big 0.5 gives 0.09, and the full range is 0.05 to 0.21.
            cloudSize[i] = 0.05f + 0.16f * big * big; // mostly small lobes, a few big
            float t = h(LAYOUT, 2000 + i);
            // The thresholds split the lobe colours roughly 45%, 30%, 17% and 8%.
            cloudRgb[i] = t < 0.45f ? 0xC8D4F0
                    : t < 0.75f ? 0xF0E4D0
                    : t < 0.92f ? 0x8FA8E8
                    : 0xE8C8D8;
            cloudA[i] = 0.04f + 0.09f * h(LAYOUT, 3000 + i);
        }
    }

    /** Box-Muller: two uniform values to one standard normal sample. */
    private static double gauss(float a, float b) {
        // Clamping a to 1e-6 keeps the log finite when a hash is 0.
        return Math.sqrt(-2.0 * Math.log(Math.max(1.0e-6, a)))
                * Math.cos(6.283185307179586 * b);
    }

    @Override
    protected Vector3f ringDir(Ctx c) {
        return c.dir(0, RING_UP.getF());
    }

    @Override
    protected int closeGlow() {
        return 0x8FB0FF;
    }

    private Vector3f pole(Ctx c) {
        float t = BAND_TILT.getF();
        // Tilts the pole from straight up toward c.right by BAND_TILT radians, then leans it 0.15
        // toward c.forward before normalising.
        return new Vector3f(0, cos(t), 0)
                .fma(sin(t), c.right).fma(0.15f, c.forward).normalize();
    }

    // a direction on the band at the given longitude and latitude; the plane
    // axes are passed in so per-pixel calls don't rebuild them
    private static Vector3f onBand(Vector3f pole, Vector3f a, Vector3f b,
            float lon, float lat, Vector3f out) {
        float cl = cos(lat);
        // The point is cos(lat)*(cos(lon)*a + sin(lon)*b) + sin(lat)*pole, normalised, so lat 0
        // lies in the plane spanned by a and b.
        return out.set(a).mul(cos(lon) * cl).fma(sin(lon) * cl, b)
                .fma(sin(lat), pole).normalize();
    }

    @Override
    protected void inside(Ctx c) {
        float sky = c.open * c.hold;
        VoidSky s = c.sky;
        Vector3f pole = pole(c);
        Vector3f[] ax = LimitlessMesh.planeAxes(pole);
        float tilt = BAND_TILT.getF();

        // rebuild the stars and repaint the band when the tilt or facing
        // changes
        if (stars == null || tilt != starsTilt || !starsFwd.equals(c.forward)) {
            // Rebuilt only on first use or on a tilt or forward change, because paintBand tests
            // all 8385 dome points against 260 lobes.
            stars = StarField.build(LAYOUT, 6000,
                    StarField.band(pole, 0.11f, 0.72f),
                    0.0009f, 0.0036f, 3.5f, 0.2f,
                    new int[]{0xFFFFFF, 0xDCE6FF, 0xFFEBD2, 0xA8C4FF},
                    new float[]{5.0f, 3.0f, 2.0f, 1.0f});
            starsTilt = tilt;
            starsFwd.set(c.forward);
            paintBand(pole, ax);
        }
        float band = BAND.getF() * sky;
        Vector3f ring = ringDir(c);
        float ang = RING_ANG.getF();

        LimitlessMesh light = c.f.begin(FxLayer.LIGHT);
        // the painted band on the dome, stars on top
        s.dome(light, SKY_RINGS, SKY_SEGS, bandSky, band, 0.985f);
        stars.draw(light, s, c.time, sky * STARS.getF(), 0.3f, 1.0f, 0.985f);
        // The batch is closed around eclipse, which draws the black disc after the dome and stars
        // and before the rings.
        c.f.end(FxLayer.LIGHT);

        // a black disc inside the ring
        eclipse(c, ring, ang, 0xFF000000, 0xFF000000);

        // The three ring calls use angles of ang±0.005 for the first, ang-0.02 to ang+0.07 for the
        // second, and ang to ang+0.35 for the third. At the default 0.82, the halo reaches 1.17.
        light = c.f.begin(FxLayer.LIGHT);
        // the ring: a thin bright edge, a blue glow across it, and a faint
        // wide halo outside
        s.ring(light, ring, ang - 0.005f, ang, ang + 0.005f, 220,
                col(0xFFFFFF, 0.0f), col(0xFFF8F0, sky),
                col(0xFFFFFF, 0.0f), 0.97f);
        s.ring(light, ring, ang - 0.02f, ang + 0.003f, ang + 0.07f, 200,
                col(0x9FC0FF, 0.0f), col(0xB8D0FF, 0.5f * sky),
                col(0x5F80E0, 0.0f), 0.972f);
        s.ring(light, ring, ang, ang + 0.03f, ang + 0.35f, 160,
                col(0x6F90E0, 0.0f), col(0x6F90E0, 0.12f * sky),
                col(0x2A3A80, 0.0f), 0.98f);

        streams(c, light, pole, sky);
        // the frozen gazes: a glowing disc on each eye and a stream out of it
        float eyes = sky * c.gazeIn;
        // Only the first gazeCount entries are drawn, and eyes fades them with c.gazeIn.
        for (int i = 0; i < c.gazeCount; i++) {
            FrozenGaze g = c.gazes[i];
            light.disc(g.left, g.head * 0.3f, 10,
                    col(0xF4F8FF, 0.85f * eyes), col(0x8FB0FF, 0.0f));
            light.disc(g.right, g.head * 0.3f, 10,
                    col(0xF4F8FF, 0.85f * eyes), col(0x8FB0FF, 0.0f));
            // The 0.7 and 0.75 arguments and the phases i*1.3 and i*1.3+2.0 keep the left and
            // right streams, and neighbouring gazes, out of step.
            eyeStream(light, g, g.left, EYE_LEN.getF(), 0.7f,
                    0.18f, 0.030f, col(0xF4F8FF, 0.90f * eyes),
                    col(0x7FA8FF, 0.5f * eyes), 26, 2.5f, 0.020f,
                    c.time, i * 1.3f);
            eyeStream(light, g, g.right, EYE_LEN.getF(), 0.75f,
                    0.18f, 0.030f, col(0xF4F8FF, 0.90f * eyes),
                    col(0x7FA8FF, 0.5f * eyes), 26, 2.5f, 0.020f,
                    c.time, i * 1.3f + 2.0f);
        }
        c.f.end(FxLayer.LIGHT);
    }

    /**
     * The band's sky, computed once per tilt or facing change onto the dome
     * grid: a Gaussian glow around the band's equator with a dark dust lane,
     * plus the nebula lobes.
     */
    private void paintBand(Vector3f pole, Vector3f[] ax) {
        Vector3f d = new Vector3f();
        // lobe centres as world directions, so the inner loop is pure dots
        Vector3f[] cd = new Vector3f[CLOUDS];
        for (int k = 0; k < CLOUDS; k++) {
            cd[k] = onBand(pole, ax[0], ax[1],
                    cloud[k * 3], cloud[k * 3 + 1], new Vector3f());
        }
        for (int i = 0; i <= SKY_RINGS; i++) {
            for (int j = 0; j <= SKY_SEGS; j++) {
                VoidSky.domeDir(SKY_RINGS, SKY_SEGS, i, j, d);
                // Clamping keeps asin from returning NaN when rounding pushes the dot past 1.
                float lat = (float) Math.asin(Math.max(-1, Math.min(1, d.dot(pole))));
                // a narrow bright core over a wider faint haze
                float slab = (float) (
                        Math.exp(-(lat / 0.16) * (lat / 0.16)) * 0.85
                      + Math.exp(-(lat / 0.45) * (lat / 0.45)) * 0.25);
                // the dark dust lane just off the equator, dimming the band
                float lane = (float) Math.exp(
                        -((lat - 0.015) / 0.035) * ((lat - 0.015) / 0.035));
                // At lat 0 the slab is 1.1 and the lane about 0.83, so k is about 0.13. At lat
                // 0.015 the lane is 1, and k drops to about 0.087.
                float k = 0.32f * slab * (1 - 0.75f * lane);
                float r = k * 150f / 255f;
                float g = k * 165f / 255f;
                float b = k * 215f / 255f;
                for (int k2 = 0; k2 < CLOUDS; k2++) {
                    float z = d.dot(cd[k2]);
                    // Lobes beyond z 0.9 (about 0.45 rad) are skipped. There ang2 is 0.2, and even
                    // a lobe of size 0.21 weighs e^-7.3, under 0.001.
                    if (z < 0.9f) continue;
                    // 2*(1-z) is the squared chord length, which is close to the squared angle for
                    // small angles.
                    float ang2 = 2 * (1 - z);
                    float w = (float) Math.exp(-ang2 / (cloudSize[k2] * cloudSize[k2]) * 1.6f)
                            * cloudA[k2] * (1 - 0.6f * lane);
                    int c2 = cloudRgb[k2];
                    r += ((c2 >> 16) & 255) / 255f * w;
                    g += ((c2 >> 8) & 255) / 255f * w;
                    b += (c2 & 255) / 255f * w;
                }
                bandSky[i * (SKY_SEGS + 1) + j] = VoidSky.light(r, g, b);
            }
        }
    }

    /** Speed lines: arcs around the centre in planes leaning off the pole,
     * every fourth a wide faint sheet, the rest thin beaded lines. */
    private void streams(Ctx c, LimitlessMesh light, Vector3f pole, float sky) {
        int count = STREAMS.getI();
        float alpha = STREAM_ALPHA.getF() * sky;
        Vector3f n = new Vector3f();
        Vector3f u = new Vector3f();
        Vector3f v = new Vector3f();
        Vector3f centre = new Vector3f();
        int np = 40;
        for (int i = 0; i < count; i++) {
            Vector3f[] pa = LimitlessMesh.planeAxes(pole);
            // lean, from -0.25 to 0.25, tips each arc plane's normal off the pole. Stream i reads
            // hash slots 700+i*5 to 704+i*5.
            float lean = (h(LAYOUT, 700 + i * 5) - 0.5f) * 0.5f;
            n.set(pole).fma(lean, pa[0]).normalize();
            Vector3f[] ax = LimitlessMesh.planeAxes(n);
            u.set(ax[0]);
            v.set(ax[1]);
            // The radius runs 3.5 to 11 and the centre shift along n up to ±2.5, both in units of
            // c.left.
            float r = (3.5f + h(LAYOUT, 701 + i * 5) * 7.5f) * c.left;
            centre.set(c.centreRel)
                    .fma((h(LAYOUT, 702 + i * 5) - 0.5f) * 5 * c.left, n);
            float span = 1.2f + h(LAYOUT, 703 + i * 5) * 1.4f;
            // Each arc covers 1.2 to 2.6 rad and drifts 0.006 rad per time unit.
            float a0 = h(LAYOUT, 704 + i * 5) * 6.2831855f + c.time * 0.006f;
            // i = 0, 4, 8... are wide sheets, and every third stream uses the brighter colour, so
            // i = 0 is both.
            boolean wide = i % 4 == 0;
            int rgb = i % 3 == 0 ? 0xF0F4FF : 0x9CBEFF;
            for (int k = 0; k < np; k++) {
                float sk = (float) k / (np - 1);
                onArc(centre, u, v, r, a0 + span * sk, pts[k]);
                // This is 0 at both ends of the arc and 1 midway, tapering both width and alpha.
                float ends = sin(sk * 3.1415927f);
                if (wide) {
                    widths[k] = (0.30f * ends + 0.02f) * c.left;
                    colors[k] = col(0x6A8CE8, 0.08f * alpha * ends);
                    continue;
                }
                // Thin lines have a fixed width of 0.003 to 0.019, and beads drives 80% of their
                // alpha.
                widths[k] = (0.016f * ends + 0.003f);
                colors[k] = col(rgb, alpha * ends
                        * (0.2f + 0.8f * beads(sk, c.time, 1.6f, 0.01f, 4.0f, i * 1.91f)));
            }
            stroke(light, np);
        }
    }

    @Override
    protected void outside(Ctx c) {
        // the shell: a glow along the band's plane plus a rim
        Vector3f pole = pole(c);
        float rim = RIM.getF();
        LimitlessMesh light = c.f.begin(FxLayer.LIGHT);
        light.sphere(c.centreRel, c.radius * 1.004f, 32, 64, (nrm, facing) -> {
            float lat = nrm.dot(pole);
            // band is 1 on the pole's equator and e^-1 at lat 0.12.
            float band = (float) Math.exp(-(lat / 0.12) * (lat / 0.12));
            float e = 1 - Math.max(0, facing);
            // At RIM 0.4, an edge-on point on the band (facing 0) gets 0.4*(0.35+1.0) = 0.54, and
            // a face-on point on the band gets 0.14.
            return col(0x8FA4E0, rim * (0.35f * band
                    + e * e * e * e * (0.4f + 0.6f * band)));
        });
        c.f.end(FxLayer.LIGHT);
    }
}
