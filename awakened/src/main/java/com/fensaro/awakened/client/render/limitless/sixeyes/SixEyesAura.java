/*
 * Draws the Six Eyes look each frame from a SixEyesCue. BodyCubes supplies each seen body's cubes,
 * and each cube gets a flat fill and two inflated fringe shells, followed by hash-placed wisp
 * ribbons. All of this goes into one LIGHT_THROUGH_WALLS batch, which is ended before the LIGHT
 * batch for the eyes is begun. Every alpha is scaled by a shared fade-in from age and by the
 * body's presence, so a body at presence 0 draws with zero alpha. All placement comes from
 * SpaceBend.hash of the cue seed and entity id, so a body keeps the same wisps from frame to
 * frame.
 */
package com.fensaro.awakened.client.render.limitless.sixeyes;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.HeadAnchor;
import com.fensaro.awakened.client.render.limitless.BodyCubes;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.core.Lab;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * The Six Eyes reveal every seen body through walls: a faint blue fill, an
 * edge fringe in two padded shells around it, and rising wisps of light
 * curling off its sides. Each body breathes gently and fades by its own
 * presence.
 *
 * <p>When the carrier's head is known, its eyes get a soft glow, a bright
 * core and a short trail, drawn in the LIGHT layer.
 */
public final class SixEyesAura implements LimitlessLook<SixEyesCue> {

    private static final String K = "limitless.sixeyes.";
    // alphas are 0-255; consumers divide by 255
    private static final Lab.Value FILL = Lab.CLIENT.def(K + "fill_alpha", 46, 0, 255, 1);
    private static final Lab.Value FRINGE = Lab.CLIENT.def(K + "fringe_alpha", 16, 0, 255, 1);
    /**
     * The inner fringe shell is inflated by half this value and the outer shell by all of it, so
     * at 0.07 the shells sit 0.035 and 0.07 out.
     */
    private static final Lab.Value FRINGE_W = Lab.CLIENT.def(K + "fringe_width", 0.07, 0.0, 0.4, 0.005);
    private static final Lab.Value WISPS = Lab.CLIENT.def(K + "wisps", 26, 0, 60, 1);
    private static final Lab.Value WISP_H = Lab.CLIENT.def(K + "wisp_height", 0.45, 0.1, 2.0, 0.05);
    private static final Lab.Value WISP_W = Lab.CLIENT.def(K + "wisp_width", 0.04, 0.01, 0.3, 0.005);
    private static final Lab.Value WISP_ALPHA = Lab.CLIENT.def(K + "wisp_alpha", 70, 0, 255, 1);
    /**
     * This is a base cycle length in age units, and each wisp stretches it by a hashed factor
     * between 0.8 and 1.2.
     */
    private static final Lab.Value WISP_PERIOD = Lab.CLIENT.def(K + "wisp_period", 36.0, 8.0, 120.0, 1.0);
    /**
     * Passed to head.eye as the forward offset of each eye mark.
     */
    private static final Lab.Value EYE_FWD = Lab.CLIENT.def(K + "eye_forward_px", 4.4, 0.0, 10.0, 0.1);
    private static final Lab.Value EYE_ALPHA = Lab.CLIENT.def(K + "eye_alpha", 120, 0, 255, 1);

    private static final int DEEP = 0x1F55FF;       // the read-through fill
    private static final int FRINGE_COL = 0x3C8CFF; // the edge fringe
    private static final int WISP = 0x4A9CFF;       // wisp body
    private static final int WISP_HOT = 0xA6DAFF;   // wisp root

    @Override
    public void draw(LimitlessFrame f, SixEyesCue s, float age) {
        // Shared ramp over age 0 to 10; it multiplies every alpha, the eyes' included.
        float in = Ease.ramp(age, 0.0f, 10.0f);
        List<LivingEntity> seen = s.seen();

        float calm = LimitlessComfort.distortion(f.mc);
        LimitlessMesh m = f.begin(FxLayer.LIGHT_THROUGH_WALLS);
        // Scratch corners reused by both inflate calls. Each shell is drawn before the next
        // inflate overwrites it, so the inflate and draw pairs must stay interleaved.
        Vector3f[] grown = new Vector3f[8];
        for (LivingEntity e : seen) {
            List<Vector3f[]> boxes = BodyCubes.collect(f, e);
            float bodyIn = in * s.presence(e);
            // Alpha swings between 0.85 - 0.15*calm and 0.85 + 0.15*calm. Adding the entity id
            // offsets the phase so bodies don't pulse in step, and calm at 0 holds the value at
            // 0.85.
            float breathe = 0.85f + 0.15f * (float) Math.sin(age * 0.07f + e.getId())
                    * calm;
            int fill = LimitlessMesh.rgba(DEEP, (FILL.getF() / 255.0f) * bodyIn * breathe);
            int fringe = LimitlessMesh.rgba(
                    FRINGE_COL, (FRINGE.getF() / 255.0f) * bodyIn * breathe);
            for (Vector3f[] c : boxes) {
                // the read-through fill: a flat ghost of the body...
                BodyCubes.frontFaces(m, c, fill);
                // ...and the edge fringe in two padded shells just outside
                // it: an inner band and a fainter outer halo
                BodyCubes.frontFaces(m, BodyCubes.inflate(c, FRINGE_W.getF() * 0.5f, grown), fringe);
                BodyCubes.frontFaces(m, BodyCubes.inflate(c, FRINGE_W.getF(), grown),
                        LimitlessMesh.fade(fringe, 0.6f));
            }
            // Mixing seed*31 with the entity id gives each body its own wisp layout, which stays
            // fixed while the seed and id are unchanged.
            wisps(f, m, boxes, s.seed() * 31L + e.getId(), age, bodyIn);
        }
        f.end(FxLayer.LIGHT_THROUGH_WALLS);

        HeadAnchor.Head head = s.head();
        // Without a head there is no eye mark, and no LIGHT batch is opened.
        if (head != null) {
            LimitlessMesh light = f.begin(FxLayer.LIGHT);
            eyes(f, light, head, age, in);
            f.end(FxLayer.LIGHT);
        }
    }

    /** Ribbons of cold light rising off a body's surface. */
    private static void wisps(LimitlessFrame f, LimitlessMesh m, List<Vector3f[]> boxes,
            long seed, float age, float in) {
        int n = WISPS.getI();
        // The empty check also keeps the cube index below from taking a modulo by zero.
        if (boxes.isEmpty() || n == 0) return;
        float h = WISP_H.getF();
        float w = WISP_W.getF();
        float period = WISP_PERIOD.getF();
        float alpha = (WISP_ALPHA.getF() / 255.0f) * in;
        // Nine points per ribbon. pts, wid and col are reused for every wisp and both passes,
        // while each point gets a fresh vector.
        int seg = 9;
        Vector3f[] pts = new Vector3f[seg];
        float[] wid = new float[seg];
        int[] col = new int[seg];
        Vector3f base = new Vector3f();

        for (int i = 0; i < n; i++) {
            // si keys all seven hashes of wisp i. The cube index is scaled by the cube count and
            // then taken modulo it, so a hash of exactly 1 still lands in range.
            long si = seed * 977L + i;
            // anchor: a hash-picked point around the sides of a random cube
            Vector3f[] c = boxes.get(
                    (int) (SpaceBend.hash(si, 1) * boxes.size()) % boxes.size());
            float side = SpaceBend.hash(si, 2) * 4.0f;
            int sd = (int) side;
            float along = side - sd;
            // side in 0..4 walks the four edges of the cube's unit footprint. For side 2.3, sd is
            // 2 and along is 0.3, giving u = 0.7 and wz = 1.
            float u = sd == 0 ? along : sd == 1 ? 1.0f : sd == 2 ? 1.0f - along : 0.0f;
            float wz = sd == 0 ? 0.0f : sd == 1 ? along : sd == 2 ? 1.0f : 1.0f - along;
            // start near the cube's top, a random distance down
            float up = c[2].y > c[0].y ? 1.0f : 0.0f;
            float h3 = SpaceBend.hash(si, 3);
            // v starts at 1 when c[2] lies above c[0], otherwise at 0. The squared hash moves it
            // at most 0.8 toward the other end, biased near the start: up = 1 with h3 = 0.5 gives
            // v = 0.8.
            float v = up + (1.0f - 2.0f * up) * (h3 * h3) * 0.8f;
            BodyCubes.lerp(c, u, v, wz, base);

            // per-wisp cycle length, phase, fade envelope, height and sway
            float p = period * (0.8f + 0.4f * SpaceBend.hash(si, 4));
            // tau is the wisp's 0..1 position in its cycle, and the hashed phase keeps wisps out
            // of step. env = sin(pi*tau) is 0 at both ends of the cycle.
            float tau = Ease.frac((age + SpaceBend.hash(si, 5) * p) / p);
            float env = (float) Math.sin(Math.PI * tau);
            // hi ranges from 0.6 to 1.2 times WISP_H. The WISP_H minimum of 0.1 keeps hi positive
            // for the division in lat.
            float hi = h * (0.6f + 0.6f * SpaceBend.hash(si, 6));
            float sway = SpaceBend.hash(si, 7) * 6.28f;

            for (int k = 0; k < seg; k++) {
                // Point k rises by hi*(tau - 0.55 + 0.55*sk), clamped at 0. At tau 0.2 the root
                // stays on the body while the tip is at 0.2*hi, and past tau 0.55 the whole ribbon
                // leaves the surface.
                float sk = (float) k / (seg - 1);
                // the ribbon climbs as the cycle advances, tip leading
                float y = hi * Math.max(0.0f, tau - 0.55f + 0.55f * sk);
                // Sway grows with height to 0.05 at the top and uses only camRight's x and z.
                float lat = 0.05f * (y / hi)
                        * (float) Math.sin(age * 0.09f + sway + sk * 2.5f);
                // Width sin(pi*(0.15+0.85*sk)) is about 0.45 at the root and 0 at the tip. It is
                // tapered further by 1-0.6*sk and halved at env 0, and the added 0.002 keeps every
                // width positive.
                pts[k] = new Vector3f(base).add(
                        f.camRight.x * lat, y, f.camRight.z * lat);
                // spindle width, tapering toward the tip
                wid[k] = w * (float) Math.sin(Math.PI * (0.15f + 0.85f * sk))
                        * (1.0f - 0.6f * sk) * (0.5f + 0.5f * env) + 0.002f;
                // At sk 0 the sine term is sin(0.05*pi), about 0.16, and from sk of about 0.83 it
                // clamps to sin(pi), so the tip fades out.
                float a = alpha * env * (float) Math.sin(Math.PI * Math.min(1.0f, sk * 1.15f + 0.05f));
                // The blend weight runs from 0.3 at the root to 0 at the tip. Masking with
                // 0xFFFFFF drops the mixed alpha so rgba applies a instead.
                col[k] = LimitlessMesh.rgba(LimitlessMesh.mix(
                        LimitlessMesh.rgba(WISP, 1.0f),
                        LimitlessMesh.rgba(WISP_HOT, 1.0f), 0.3f * (1.0f - sk)) & 0xFFFFFF, a);
            }
            m.ribbon(pts, wid, col, seg);
            // soft outer body so it reads as light, not a wire
            for (int k = 0; k < seg; k++) {
                // Second pass over the same points, 2.6 times wider and faded by 0.3.
                wid[k] *= 2.6f;
                col[k] = LimitlessMesh.fade(col[k], 0.3f);
            }
            m.ribbon(pts, wid, col, seg);
        }
    }

    /**
     * Marks the carrier's eyes: a soft glow, a bright core, and a short
     * trail drifting back and up from each eye.
     */
    private static void eyes(LimitlessFrame f, LimitlessMesh m, HeadAnchor.Head head,
            float age, float in) {
        float a = (EYE_ALPHA.getF() / 255.0f) * in;
        // back is the reversed head forward, so the trails stream behind the face.
        Vector3f back = new Vector3f(head.forward()).negate();
        Vector3f up = head.up();
        for (int side = -1; side <= 1; side += 2) {
            Vector3f p = f.rel(head.eye(side, EYE_FWD.getF()));
            // soft glow, then a bright core fading out at its edge
            m.disc(p, 0.07f, 14,
                    LimitlessMesh.rgba(0x4FA4FF, 0.55f * a), 0);
            // The core's edge colour has zero alpha, so the core fades out at its rim.
            m.disc(p, 0.022f, 8,
                    LimitlessMesh.rgba(0xE0F4FF, a), LimitlessMesh.rgba(0x7CC4FF, 0.0f));
            // the trail: back from the eye, curving up, swaying sideways
            int seg = 5;
            Vector3f[] pts = new Vector3f[seg];
            float[] wid = new float[seg];
            int[] col = new int[seg];
            for (int k = 0; k < seg; k++) {
                float sk = (float) k / (seg - 1);
                float sway = 0.02f * (float) Math.sin(age * 0.11f + sk * 3.0f);
                // At sk = 1 a point sits 0.16 back and 0.1 up from the eye. The squared term bends
                // the trail upward late, and the camRight sway stays within 0.02.
                pts[k] = new Vector3f(p).fma(0.16f * sk, back)
                        .fma(0.1f * sk * sk, up).fma(sway, f.camRight);
                // Width runs from 0.02 at the eye to 0.002 at the tip, and alpha from 0.6*a to 0.
                wid[k] = 0.018f * (1.0f - sk) + 0.002f;
                col[k] = LimitlessMesh.rgba(0x6FB8FF, 0.6f * a * (1.0f - sk));
            }
            m.ribbon(pts, wid, col, seg);
        }
    }
}
