/*
 * Draws each barrier contact as a regress of shells along the contact's axis, at distances that
 * halve step by step from a tunable depth toward the contact point. `draw` filters the cue's
 * contacts with `InfinityContact.live` using the fade tail and resolves one gap per contact. It
 * then runs a paint pass and a light pass over that same list, each calling `series` per contact.
 * `series` places the shells, fades them by distance, approach and release, and hides any shell
 * nearer than the gap. The `live` list is instance state, cleared and refilled on every draw.
 */
package com.fensaro.awakened.client.render.limitless.infinity;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.Hairline;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.core.Lab;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Infinity: each contact drawn as a regress of shells halving toward the contact point.
 * <p>
 * A light pass draws pale hoops with white streaks, a paint pass draws dark hoops and streaks beneath them.
 */
public final class InfinityZeno implements LimitlessLook<InfinityCue> {
    /**
     * Key prefix shared by every tunable below.
     */
    private static final String K = "limitless.infinity.";

    /** Reach of the shells from the contact point, in metres. */
    private static final Lab.Value DEPTH = Lab.CLIENT.def(K + "depth", 2.0, 0.3, 5.0, 0.05);

    /** Number of shells. */
    private static final Lab.Value STEPS = Lab.CLIENT.def(K + "steps", 9, 3, 16, 1);

    /** The outer hoop radius. */
    private static final Lab.Value HOOP = Lab.CLIENT.def(K + "hoop", 0.42, 0.05, 1.5, 0.01);

    /** Alpha of the pale hoops. */
    private static final Lab.Value HOOP_ALPHA = Lab.CLIENT.def(K + "hoop_alpha", 190, 0, 255, 1);

    /** Alpha of the white streaks. */
    private static final Lab.Value GHOST_ALPHA = Lab.CLIENT.def(K + "ghost_alpha", 210, 0, 255, 1);

    /** On-screen hairline width, in pixels. */
    private static final Lab.Value WIDTH_PX = Lab.CLIENT.def(K + "width_px", 2.8, 0.8, 8, 0.1);

    /** Ticks to drift one full shell period. */
    private static final Lab.Value DRIFT = Lab.CLIENT.def(K + "drift", 20.0, 4, 80, 1);

    /**
     * Alpha of the dark painted shells, on the same 0..255 scale as the other alphas.
     */
    private static final Lab.Value BODY = Lab.CLIENT.def(K + "body_alpha", 110, 0, 255, 1);
    /**
     * Fade length in ticks after the hold. It is both the divisor passed to `released` and the
     * tail passed to `live`, so the fade reaches 1 exactly when a contact stops being drawn.
     */
    private static final Lab.Value FADE = Lab.CLIENT.def(K + "fade", 7.0, 1, 30, 1);
    private static final int PALE = 0xB4E6FF; // the hoops
    private static final int WHITE = 0xEEF9FF; // the streaks and the contact bloom
    private static final int DARK = 0x0A1A2E; // the painted shells

    /** The fade tail, in ticks past the hold. */
    public static float tail() {
        // Reads the tunable on every call, so a changed setting applies on the next frame.
        return FADE.getF();
    }

    /** The live contacts of one draw, rebuilt each frame. */
    private final List<InfinityContact> live = new ArrayList<>();

    @Override
    public void draw(LimitlessFrame f, InfinityCue s, float age) {
        // Read once so that every contact in this frame is filtered with the same tail.
        float fade = FADE.getF();
        // The list is reused across draws, so it must be emptied before refilling.
        live.clear();
        for (InfinityContact c : s.contacts(age, f.partialTick)) {
            if (c.live(fade)) live.add(c);
        }
        // Returning here means no layer is begun, so there is never an unmatched begin/end pair.
        if (live.isEmpty()) return;

        // Scales only the shell drift in `series`.
        float calm = LimitlessComfort.distortion(f.mc);
        // gaps are resolved once, before both passes: melee contacts close in by approach, the rest by the
        // projectile's distance to the contact point
        float[] gap = new float[live.size()];
        for (int i = 0; i < gap.length; i++) {
            InfinityContact c = live.get(i);
            // A melee gap shrinks as the contact closes. With depth 2 and approach 0.25, the gap
            // is 2 × 0.5 × 0.75 = 0.75 m, and it reaches 0 at approach 1. The 0.5 matches the half
            // size melee contacts are drawn at.
            gap[i] = c.melee() ? (float) (DEPTH.getF() * 0.5 * (1F - c.approach())) : gap(c, f.partialTick);
        }
        // Paint is begun and ended before light. Both passes read the same gap array, so they hide
        // exactly the same shells.
        for (boolean light : new boolean[] {false, true}) {
            FxLayer layer = light ? FxLayer.LIGHT : FxLayer.PAINT;
            LimitlessMesh m = f.begin(layer);
            for (int i = 0; i < gap.length; i++) {
                InfinityContact c = live.get(i);
                // Size 0.5 halves the melee depth and shrinks its hoop and bloom.
                series(f, m, c, gap[i], c.melee() ? 0.5F : 1F, light, calm);
            }
            f.end(layer);
        }
    }

    /**
     * How far the projectile still is from the contact point before touch; 0 once touched or with no projectile.
     */
    private static float gap(InfinityContact c, float pt) {
        // Once touched, every shell may show.
        if (c.t() >= 0) return 0F;
        Entity e = c.projectile();
        // With no projectile there is nothing to wait for, so the gap is also 0.
        return e == null ? 0F : (float) e.getPosition(pt).distanceTo(c.at());
    }

    private static void series(LimitlessFrame f, LimitlessMesh m, InfinityContact c, float gap, float size,
        boolean light, float calm) {
        float depth = DEPTH.getF() * size;
        int steps = STEPS.getI();
        // 1 through the hold, falling to 0 across the fade.
        float out = 1F - c.released(FADE.getF()); // whole-series fade after the hold
        float in = Ease.smooth(c.approach()); // shells rise as the contact closes

        // shell drift after touch, speeding up during the release and scaled by the comfort setting
        float drift = c.t() > 0
            ? (c.t() / DRIFT.getF()) * (1F + 2F * c.released(FADE.getF())) * calm : 0F;
        // As the phase moves from 0 toward 1, shell k slides from depth·2^−k to where shell k+1
        // started, so the regress looks continuous as it wraps.
        float phase = Ease.frac(drift);

        Vec3 from = c.from();
        // Normalised so that x is measured in metres along the axis, whatever the length of
        // `from`.
        Vector3f axis = new Vector3f((float) from.x, (float) from.y, (float) from.z).normalize();
        Vector3f p = f.rel(c.at());

        // Size 1 keeps the full hoop; size 0.5 gives 0.8 × the hoop.
        float hoop = HOOP.getF() * (0.6F + 0.4F * size);
        float px = WIDTH_PX.getF();

        for (int k = 0; k < steps; k++) {
            // distances halve each step, shifted by the drift phase
            float x = depth * (float) Math.pow(2, -(k + phase));
            if (x < gap) continue; // shells closer than the projectile are not drawn yet

            // fade out near the far end and right at the contact point
            float a = (1F - Ease.smooth((x - 0.8F * depth) / (0.2F * depth)))
                * Ease.smooth(x / 0.03F) * out * in;
            // A shell at 0.625 behind a 0.5 gap gets an argument of 0.5. With no gap, the added 1
            // offsets the argument so shells near the contact are not faded as if they sat at a
            // gap.
            a *= Ease.smooth((x - gap) / 0.25F + (gap == 0 ? 1F : 0F)); // shells just past the gap fade in
            // Skips shells too faint to matter, which saves their geometry.
            if (a <= 0.003F) continue;
            // With depth 2, a shell at x 0.5 has near 0.75.
            float near = 1F - x / depth; // 1 at the contact, 0 at the far end

            Vector3f at = new Vector3f(axis).mul(x).add(p);
            // The outermost shell gets the full hoop plus 0.025. A shell at a quarter of the depth
            // gets about 0.435 of the hoop.
            float r = 0.025F + hoop * (float) Math.pow(x / depth, 0.6);
            float hw = Hairline.halfWidth(f.mc, at, px); // pixel-pinned width

            // The streak runs outward from the shell, ending at 1.55 × its distance.
            Vector3f tail = new Vector3f(axis).mul(x * 1.55F).add(p);
            if (light) {
                // a hoop, a faint wide aura around it, and a white streak outward along the axis
                float ha = (HOOP_ALPHA.getF() / 255F) * a * (0.6F + 0.4F * near);
                m.ringFlat(at, axis, r, hw * 1.2F, 40, LimitlessMesh.rgba(PALE, ha), 0, 0F);
                m.ringFlat(at, axis, r, hw * 5F, 40, LimitlessMesh.rgba(PALE, ha * 0.18F), 0, 0F);
                m.streak(at, tail, hw * 2.2F, hw * 0.6F,
                    LimitlessMesh.rgba(WHITE, (GHOST_ALPHA.getF() / 255F) * a * (0.3F + 0.7F * near)),
                    LimitlessMesh.rgba(PALE, 0F));
            } else {
                // the painted shell beneath: a wider dark hoop and a dark streak
                float ba = (BODY.getF() / 255F) * a;
                // Wider than the pale hoop above it, so the dark band shows around it.
                m.ringFlat(at, axis, r, hw * 2.6F, 40, LimitlessMesh.rgba(DARK, ba), 0, 0F);
                // the streak fades to clear at its far end
                m.streak(at, tail, hw * 2.8F, hw, LimitlessMesh.rgba(DARK, ba), LimitlessMesh.rgba(DARK, 0F));
            }
        }

        // the contact bloom at the contact point once touched
        if (light && c.t() >= 0) {
            // The bloom ramps in over the first ticks after touch and follows the release fade.
            float glow = Ease.ramp(c.t(), 0F, 3F) * out;
            m.disc(p, 0.06F * (0.6F + 0.4F * size), 12,
                LimitlessMesh.rgba(WHITE, 0.6F * glow), LimitlessMesh.rgba(PALE, 0F));
        }
    }
}
