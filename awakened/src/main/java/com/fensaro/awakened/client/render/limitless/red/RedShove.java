/*
 * Draws a shove effect for a RedCue at a given age, building every frame from a RedBlast.Shot that
 * holds the timing and positions. draw first clears the shared painter and, only when the shot is
 * grounded, refills it with dust and rubble. It then fills the PAINT layer with the scar, streak,
 * dark orb, glow, dark dome and the painter's debris. Next it fills the LIGHT layer with the
 * bright streak, orb, glow and lit dome, each layer opened by begin and closed by end. tick spawns
 * ground bits separately through RedBlast.groundBits.
 */
package com.fensaro.awakened.client.render.limitless.red;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.LimitlessShapes;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;

/**
 * Red's shove look: the shot's streak and orb, a burst glow, two slow
 * rolling domes of lit air, and — when the shot hits the ground — a dust
 * ring, rubble and a scorch scar. Paint goes to {@link FxLayer#PAINT},
 * the additive parts to {@link FxLayer#LIGHT}.
 */
public final class RedShove implements LimitlessLook<RedCue> {

    private static final String K = "limitless.red.";
    /**
     * Largest radius of the front dome; the back dome reaches 72% of it.
     */
    private static final Lab.Value DOME_R = Lab.CLIENT.def("limitless.red.dome_reach", 9.5, 1.0, 14.0, 0.1);
    /**
     * Time over which each dome grows; the dust ring uses this plus 1.
     */
    private static final Lab.Value DOME_T = Lab.CLIENT.def("limitless.red.dome_time", 8.5, 2.0, 20.0, 0.5);
    private static final Lab.Value DOME_A = Lab.CLIENT.def("limitless.red.dome_alpha", 0.32, 0.0, 1.0, 0.01);
    /**
     * Alpha of the dark edge band, as a fraction of the dome's own alpha.
     */
    private static final Lab.Value DOME_DARK = Lab.CLIENT.def("limitless.red.dome_dark", 0.45, 0.0, 1.0, 0.01);
    private static final Lab.Value DUST = Lab.CLIENT.def("limitless.red.dust", 96.0, 0.0, 200.0, 1.0);
    private static final Lab.Value DUST_WALL = Lab.CLIENT.def("limitless.red.dust_wall", 0.85, 0.1, 2.0, 0.05);
    private static final Lab.Value CHUNKS = Lab.CLIENT.def("limitless.red.chunks", 26.0, 0.0, 100.0, 1.0);
    private static final Lab.Value CHUNK_SIZE = Lab.CLIENT.def("limitless.red.chunk_size", 0.42, 0.05, 1.0, 0.01);
    private static final Lab.Value GLOW_R = Lab.CLIENT.def("limitless.red.glow", 0.9, 0.0, 4.0, 0.05);
    private static final float TWO_PI = (float) (Math.PI * 2);

    // The dome is lit air: a bright rim over a dark band near its edge.
    private static final int AIR_LIGHT = 0xF2F0EA;
    private static final int AIR_DARK = 0x3C4048;
    private static final int SCAR = 0x2E241A;

    private static final float GLOW_RISE = 2.0f;

    /**
     * Owned by this instance and refilled on each draw, so its debris always matches the current
     * shot.
     */
    private final RedBlast.Painter painter = RedBlast.painter();

    @Override
    public void draw(LimitlessFrame f, RedCue cue, float age) {
        RedBlast.Shot sh = new RedBlast.Shot(f, cue, age);
        // air is 0.35 when the distortion value is 0 and 1 when it is 1, and it scales only the
        // domes.
        float air = 0.35f + 0.65f * LimitlessComfort.distortion(f.mc);
        // Must run before the dust and rubble are added, or debris from the previous frame would
        // remain.
        painter.clear();
        // ground debris only when the shot actually hits the ground
        if (sh.grounded()) {
            RedBlast.dustRing(painter, sh, DUST.getI(), DOME_R.getF() * 0.9f, DOME_T.getF() + 1.0f,
                    DUST_WALL.getF(), 0.85f, 0L);
            // Two rubble passes with their own seeds: a few large chunks, then 1.5× as many at 35%
            // size; with 26 chunks the second pass adds 39.
            RedBlast.rubble(painter, sh, CHUNKS.getI(), 0.7f, CHUNK_SIZE.getF(), 0.25f, 0L);
            RedBlast.rubble(painter, sh, CHUNKS.getI() * 3 / 2, 0.95f, CHUNK_SIZE.getF() * 0.35f, 0.7f, 500L);
        }
        // ---- PAINT: scar, streak, orb body, glow, dark dome, debris ----
        LimitlessMesh paint = f.begin(FxLayer.PAINT);
        if (sh.grounded()) {
            scar(paint, sh);
        }
        RedBlast.streak(paint, true, sh);
        sh.orb(paint, true, sh.orbVis);
        RedBlast.glow(paint, true, sh.burst, sh.tb, GLOW_R.getF(), 2f, 5f, 1f, sh.seed, age);
        dome(paint, true, sh, air);
        // The debris is drawn last in the paint layer, after everything added above.
        painter.draw(paint, age);
        f.end(FxLayer.PAINT);
        // ---- LIGHT: streak, orb halo, glow, lit dome ----
        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        RedBlast.streak(light, false, sh);
        sh.orb(light, false, sh.orbVis);
        RedBlast.glow(light, false, sh.burst, sh.tb, GLOW_R.getF(), 2f, 5f, 1f, sh.seed, age);
        dome(light, false, sh, air);
        f.end(FxLayer.LIGHT);
    }

    /** The slow dome: two growing spheres of lit air around the burst,
     *  the second trailing and smaller. The body part paints a dark band
     *  near the silhouette edge; the light part paints a bright rim plus
     *  a glowing ring where the sphere meets the ground. */
    private static void dome(LimitlessMesh m, boolean body, RedBlast.Shot sh, float air) {
        float reach = DOME_R.getF();
        float time = DOME_T.getF();
        for (int k = 0; k < 2; k++) {
            // The back sphere starts 1.6 units later and is skipped until then.
            float t = sh.tb - 1.6f * k; // back sphere trails the front
            if (t <= 0) {
                continue;
            }
            float u = t / time;
            // The +0.2 keeps a newborn dome from having zero radius.
            float r = (reach * (k == 0 ? 1 : 0.72f)) * Ease.out(u, 3f) + 0.2f;
            // Alpha fades in over the first 1.2 of t and fades out once u passes 0.2; the back
            // sphere gets half the front's alpha.
            float a = air * DOME_A.getF() * (k == 0 ? 1 : 0.5f) * Ease.ramp(t, 0, 1.2f)
                    * (1 - Ease.ramp(u, 0.2f, 0.45f));
            if (a <= 0.01f) {
                continue;
            }
            float dark = DOME_DARK.getF() * a;
            int light = sh.litRgb(AIR_LIGHT);
            // A per-sphere phase (salts 30 and 31), so the two spheres ripple differently.
            float ph = TWO_PI * RedOrb.h(sh.seed, 30 + k);
            float age = sh.age; // lambda capture
            LimitlessShapes.blob(m, sh.burst, new Vector3f(0, 1, 0),
                    (float) Math.PI, 14, 36, true,
                    n -> r * (1 + 0.035f * (float) Math.sin(n.x * 6 + ph + age * 0.8f)
                            * (float) Math.cos(n.z * 5 - ph)),
                    (n, facing) -> {
                float e = 1 - Math.max(0, facing); // 0 facing the viewer → 1 silhouette edge
                float arcs = 0.45f + 0.55f * LimitlessShapes.patches(n, 3.2f, ph);
                if (body) {
                    // dark structure only in a narrow band near the edge
                    float band = (float) Math.exp(-Math.pow((e - 0.8f) / 0.07f, 2));
                    return LimitlessMesh.rgba(AIR_DARK, dark * band * arcs);
                }
                // the lit air sits tightly at the silhouette edge
                float rim = e * e * e * e * e * e * arcs;
                return LimitlessMesh.rgba(light, a * (0.04f + 0.9f * rim));
            });
            // where the sphere cuts the ground, a flat glowing ring
            float h = sh.height();
            // The ring exists only while the sphere is wider than the burst's height above ground;
            // its radius comes from Pythagoras, so r = 5 at height 3 gives a ring of radius 4.
            if (!body && r > h + 0.05f) {
                float gr = (float) Math.sqrt(r * r - h * h);
                // Raised 0.04, above the scar's 0.02, so the ring sits over it.
                Vector3f g = sh.ground().add(0, 0.04f, 0);
                m.ringFlat(g, new Vector3f(0, 1, 0), gr, 0.06f + 0.02f * gr,
                        48, LimitlessMesh.rgba(light, a * 0.7f),
                        LimitlessMesh.rgba(light, 0f), 0f);
            }
        }
    }

    /** The ground scar: a dark char disc under the burst that fades in,
     *  widens a little, and fades out again; fainter the higher the burst
     *  is above the ground. */
    private static void scar(LimitlessMesh m, RedBlast.Shot sh) {
        // Fades in over the first 2 units of tb and out over 8 units from tb = 36; dividing by 1 +
        // 0.3·height means a burst at height 2 leaves a scar 1/1.6 as strong.
        float a = 0.6f * Ease.ramp(sh.tb, 0, 2f) * (1 - Ease.ramp(sh.tb, 36f, 8f))
                / (1f + 0.3f * sh.height());
        if (a <= 0.01f) {
            return;
        }
        // The radius starts at 1.1 and widens by 0.6 times Ease.out(tb / 3, 2).
        float r = 1.1f + 0.6f * Ease.out(sh.tb / 3.0f, 2f);
        // block-lit: follows the light where it lies
        int col = sh.litRgb(SCAR);
        RedBlast.flatDisc(m, sh.ground().add(0, 0.02f, 0), r, 18,
                LimitlessMesh.rgba(col, a), LimitlessMesh.rgba(col, 0f), sh.seed);
    }

    @Override
    public void tick(ClientLevel level, RedCue cue, int age) {
        RedBlast.groundBits(level, cue, age, 1.2f);
    }
}
