/*
 * Draws the after-effect of a blue cue during the twelve ticks after its release tick, choosing
 * the shape by the cue's ending. IMPLODE shrinks a banded cyan shell and pulls spokes inward
 * before a brief flash. POP grows red and blue rings and shells outward. Sizes, timing and alphas
 * come from tunable Lab values, and each drawing method opens a layer with begin and closes it
 * with end. The seed fixes the random frame and spoke directions, so a cue looks the same on every
 * frame.
 */
package com.fensaro.awakened.client.render.limitless.blue;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;
import com.fensaro.awakened.content.limitless.blue.BlueEnd;
import com.fensaro.awakened.core.Lab;

import org.joml.Vector3f;

public final class BlueEnding {

    private static final String K = "limitless.blue.end.";

    /**
     * These are read with getF or getI on each draw, so a changed value shows on the next frame.
     */
    private static final Lab.Value IN_REACH = Lab.CLIENT.def(K + "implode_reach", 3.4, 0.5, 8.0, 0.05);
    private static final Lab.Value IN_TIME = Lab.CLIENT.def(K + "implode_time", 6.0, 2.0, 12.0, 0.5);
    private static final Lab.Value IN_ALPHA = Lab.CLIENT.def(K + "implode_alpha", 150.0, 0.0, 255.0, 1.0);
    private static final Lab.Value IN_SPOKES = Lab.CLIENT.def(K + "implode_spokes", 18.0, 0.0, 48.0, 1.0);

    private static final Lab.Value POP_REACH = Lab.CLIENT.def(K + "pop_reach", 4.2, 0.5, 10.0, 0.05);
    private static final Lab.Value POP_ALPHA = Lab.CLIENT.def(K + "pop_alpha", 140.0, 0.0, 255.0, 1.0);

    private static final int CYAN = 0x46B4FF;
    private static final int DEEP_BLUE = 0x0A2CA0;
    private static final int PALE = 0xC8F0FF;

    private BlueEnding() {
    }

    /**
     * Zero for any ending but IMPLODE; otherwise Ease.ramp starting six ticks before release and
     * spanning six ticks.
     */
    static float squeeze(BlueCue s, float age) {
        if (s.ending() != BlueEnd.IMPLODE) {
            return 0f;
        }
        return Ease.ramp(age, s.release() - 6f, 6f);
    }

    /**
     * POP fades over 4 ticks, and every other ending over 8.
     */
    static float fadeTicks(BlueCue s) {
        return s.ending() == BlueEnd.POP ? 4f : 8f;
    }

    public static void draw(LimitlessFrame f, BlueCue s, float age) {
        float t = age - s.release();
        // Nothing is drawn before release or more than 12 ticks after it.
        if (t < 0f || t > 12f) {
            return;
        }
        Vector3f c = f.rel(s.orb());
        // Comfort only scales the shells; at zero or below they are dropped, while spokes, rings
        // and discs still draw.
        float comfort = LimitlessComfort.distortion(f.mc);
        switch (s.ending()) {
            case IMPLODE -> implode(f, c, s.seed(), t, comfort);
            case POP -> pop(f, c, s.seed(), t, comfort);
            // FADE and any other ending draw nothing here.
            default -> {
            }
        }
    }

    private static void implode(LimitlessFrame f, Vector3f c, long seed, float t, float comfort) {
        float time = IN_TIME.getF();
        // closing follows u^1.8, so the shrink starts slowly and speeds up. With reach 3.4 and
        // time 6, t = 3 gives u 0.5, closing about 0.29 and r about 2.47; from t = time on, r
        // stays at 0.05.
        float u = Ease.clamp01(t / time);
        float closing = (float) Math.pow(u, 1.8);
        float r = IN_REACH.getF() * (1f - closing) + 0.05f;
        // Here a is on a 0..255 scale; it fades in over the first 2 ticks and out over the 2 ticks
        // before time.
        float a = IN_ALPHA.getF() * Ease.ramp(t, 0f, 2f) * (1f - Ease.ramp(t, time - 2f, 2f));

        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        if (a >= 1f && comfort > 0f) {
            // The seed fixes this frame, so the shell bands keep their orientation from frame to
            // frame. v completes ax and start into the basis passed to BlueLapse.band.
            SpaceBend frame = SpaceBend.random(seed * 83L + 5L, 1f, 1f, 0f, 0f, 0f, 1f);
            Vector3f ax = frame.axis();
            Vector3f uu = frame.start();
            Vector3f v = new Vector3f(ax).cross(uu);
            // Twist grows from 4 to 12 as the shell closes.
            float twist = 4f + 8f * closing;
            float spin = t * 0.5f;
            float alpha = a * comfort;
            light.sphere(c, r, 14, 30, (nn, facing) -> {
                // Brightness runs from 0.3 where facing is zero or less up to 1 where facing is 1.
                float face = 0.3f + 0.7f * (float) Math.sqrt(Math.max(0f, facing));
                return LimitlessMesh.rgba(CYAN,
                        alpha / 255f * BlueLapse.band(nn, ax, uu, v, twist, spin) * face);
            });
        }

        int n = IN_SPOKES.getI();
        float sa = a / 255f;
        Vector3f dir = new Vector3f();
        // sa does not change inside the loop, so the guard skips either all spokes or none.
        for (int i = 0; i < n && sa > 0.004f; i++) {
            long si = seed * 389L + i;
            dir.set(SpaceBend.hash(si, 1) * 2f - 1f,
                    SpaceBend.hash(si, 2) * 2f - 1f,
                    SpaceBend.hash(si, 3) * 2f - 1f);
            // Skips hash triples that land almost at the origin, which could not be normalised.
            if (dir.lengthSquared() < 1e-4f) {
                continue;
            }
            dir.normalize();
            // Each spoke's inner end sits at 0.6 to 1 times the shell radius, and its outer end
            // lies 0.6 to 2 further out, the extra length shrinking as closing grows. The streak
            // runs from a thin transparent tail to a wider pale head.
            float head = r * (0.6f + 0.4f * SpaceBend.hash(si, 4));
            float tail = head + 0.6f + 1.4f * (1f - closing);
            Vector3f a0 = new Vector3f(dir).mul(tail).add(c);
            Vector3f b0 = new Vector3f(dir).mul(head).add(c);
            light.streak(a0, b0, 0.01f, 0.06f,
                    LimitlessMesh.rgba(CYAN, 0f), LimitlessMesh.rgba(PALE, sa * 0.9f));
        }

        // wink rises over the last 2 ticks of time and fades from time + 1 over 3 ticks, while the
        // disc shrinks to 0.4 of its 0.22 size between time and time + 4.
        float wink = Ease.ramp(t, time - 2f, 2f) * (1f - Ease.ramp(t, time + 1f, 3f));
        if (wink > 0.01f) {
            light.disc(c, 0.22f * (1f - 0.6f * Ease.ramp(t, time, 4f)), 16,
                    LimitlessMesh.rgba(PALE, 0.75f * wink), LimitlessMesh.rgba(CYAN, 0f));
        }
        f.end(FxLayer.LIGHT);
    }

    private static void pop(LimitlessFrame f, Vector3f c, long seed, float t, float comfort) {
        float u = Ease.clamp01(t / 12f);
        float out = Ease.out(u, 2.4f);
        float reach = POP_REACH.getF();
        // Unlike implode, a here is on a 0..1 scale; it fades in over 2 ticks and out from 5.4 to
        // 12, the end of the draw window.
        float a = POP_ALPHA.getF() / 255f * Ease.ramp(t, 0f, 2f) * (1f - Ease.ramp(t, 5.3999996f, 6.6000004f));
        // A negligible alpha skips both layers.
        if (a <= 0.004f) {
            return;
        }

        // Seed multipliers that differ from implode's give this ending its own random frame.
        SpaceBend frame = SpaceBend.random(seed * 97L + 11L, 1f, 1f, 0f, 0f, 0f, 1f);
        Vector3f ax = frame.axis();
        Vector3f uu = frame.start();
        Vector3f v = new Vector3f(ax).cross(uu);

        // Red outgrows blue: with reach 4.2 and out at 1, rBlue is 2.71 and rRed is 4.5.
        float rBlue = 0.4f + reach * 0.55f * out;
        float rRed = 0.3f + reach * out;

        LimitlessMesh paint = f.begin(FxLayer.PAINT);
        // The paint-layer rings lie around ax and uu, and their last arguments take opposite signs
        // of t.
        paint.ringFlat(c, ax, rRed, 0.35f + 0.3f * out, 48,
                LimitlessMesh.rgba(0x560008, a * 0.55f), LimitlessMesh.rgba(0x560008, 0f), t * 0.2f);
        paint.ringFlat(c, uu, rBlue, 0.3f + 0.25f * out, 48,
                LimitlessMesh.rgba(DEEP_BLUE, a * 0.55f), LimitlessMesh.rgba(DEEP_BLUE, 0f), -t * 0.2f);
        f.end(FxLayer.PAINT);

        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        if (comfort > 0f) {
            float shell = a * comfort;
            // The blue shell is brightest where facing is high. The red shell below uses the
            // squared edge term instead, so it brightens toward its rim, and its bands run with
            // opposite twist and spin.
            light.sphere(c, rBlue, 14, 30, (nn, facing) -> {
                float face = 0.3f + 0.7f * (float) Math.sqrt(Math.max(0f, facing));
                return LimitlessMesh.rgba(CYAN, shell * 0.8f
                        * BlueLapse.band(nn, ax, uu, v, 5f, t * 0.4f) * face);
            });
            light.sphere(c, rRed, 14, 30, (nn, facing) -> {
                float edge = 1f - Math.max(0f, facing);
                float bands = BlueLapse.band(nn, ax, uu, v, -5f, -t * 0.4f + 1.05f);
                return LimitlessMesh.rgba(0xFF1406, shell * (0.25f + 0.75f * bands)
                        * (0.3f + 0.7f * edge * edge));
            });
        }
        light.ringFlat(c, ax, rRed, 0.12f + 0.1f * out, 64,
                LimitlessMesh.rgba(0xFF1406, a * 0.85f), LimitlessMesh.rgba(0xFF1406, 0f), t * 0.3f);
        light.ringFlat(c, uu, rBlue, 0.1f + 0.08f * out, 64,
                LimitlessMesh.rgba(CYAN, a * 0.85f), LimitlessMesh.rgba(CYAN, 0f), -t * 0.3f);

        // heart fades out between t 1 and 6, and its colour blend factor u * 2 reaches 1 at t = 6.
        float heart = a * (1f - Ease.ramp(t, 1f, 5f));
        if (heart > 0.004f) {
            light.disc(c, 0.5f + 0.4f * out, 20,
                    LimitlessMesh.mix(LimitlessMesh.rgba(PALE, heart), LimitlessMesh.rgba(0xFFB896, heart),
                            u * 2f),
                    LimitlessMesh.rgba(0xFF1406, 0f));
        }
        f.end(FxLayer.LIGHT);
    }
}
