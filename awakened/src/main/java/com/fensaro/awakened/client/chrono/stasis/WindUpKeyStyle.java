/*
 * Draws a wind-up key stuck into a frozen body and plays its stasis sounds. Every draw and tick
 * rebuilds a Shape from the body's width and height and the live tunables, so geometry, mount
 * point, launch arc and timing agree between draw, tick and chips. While the stasis is held, the
 * key's spin comes from the prop's age and hold time. After release it cranks a full turn, flies
 * along a tumbling parabola, lies still and shrinks away, and tick spawns chips on the first whole
 * tick after landing. releaseTicks bounds that whole sequence using the longest possible flight.
 */
package com.fensaro.awakened.client.chrono.stasis;

import com.fensaro.awakened.content.chronokinetic.ChronoSounds;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Stasis prop shaped as a wind-up key: winds in while held, turns a quarter before each second mark, then cranks, falls and shatters on release. */
public final class WindUpKeyStyle extends StasisStyle {
    /**
     * Prefix shared by every tunable key below.
     */
    private static final String KEY = "chrono.stasis.key.";
    static final Lab.Value SIZE = Lab.CLIENT.def(KEY + "size", 1.2, 0.2, 4.0, 0.05);
    static final Lab.Value SIZE_MIN = Lab.CLIENT.def(KEY + "size_min", 0.45, 0.1, 2.0, 0.05);
    static final Lab.Value SIZE_MAX = Lab.CLIENT.def(KEY + "size_max", 1.2, 0.2, 3.0, 0.05);
    /** Height-to-width ratio from which a body is treated as upright. */
    static final Lab.Value UPRIGHT = Lab.CLIENT.def(KEY + "upright", 2.0, 0.5, 5.0, 0.1);
    /**
     * Back mount for upright bodies: BACK_Y is a fraction of body height, BACK_Z a fraction of
     * width pushed toward negative z, and BACK_TILT the degrees taken off 90 to get the key's
     * tilt.
     */
    static final Lab.Value BACK_Y = Lab.CLIENT.def(KEY + "back_y", 0.62, 0.0, 1.0, 0.01);
    static final Lab.Value BACK_Z = Lab.CLIENT.def(KEY + "back_z", 0.2, 0.0, 1.0, 0.01);
    static final Lab.Value BACK_TILT = Lab.CLIENT.def(KEY + "back_tilt", 15f, -45.0, 60.0, 1.0);
    /**
     * Top mount for other bodies: same fractions as the back mount, with TOP_TILT used directly as
     * the tilt in degrees.
     */
    static final Lab.Value TOP_Y = Lab.CLIENT.def(KEY + "top_y", 0.85, 0.0, 1.2, 0.01);
    static final Lab.Value TOP_Z = Lab.CLIENT.def(KEY + "top_z", 0.1, -0.5, 0.5, 0.01);
    static final Lab.Value TOP_TILT = Lab.CLIENT.def(KEY + "top_tilt", 20f, -45.0, 60.0, 1.0);
    /**
     * Fraction of the length by which the shaft reaches below the key's base, into the body.
     */
    static final Lab.Value EMBED = Lab.CLIENT.def(KEY + "embed", 0.12, 0.0, 0.5, 0.01);
    /** Shaft as a fraction of the length. */
    static final Lab.Value SHAFT = Lab.CLIENT.def(KEY + "shaft", 0.42, 0.1, 0.8, 0.01);
    /** Shaft thickness as a fraction of the length. */
    static final Lab.Value THICK = Lab.CLIENT.def(KEY + "thick", 0.06, 0.02, 0.2, 0.005);
    /**
     * Sideways width of each bow loop from the spine, as a fraction of the length.
     */
    static final Lab.Value LOOP_W = Lab.CLIENT.def(KEY + "loop_w", 0.30, 0.1, 0.6, 0.01);
    /** Bow height as a fraction of the length. */
    static final Lab.Value BOW_H = Lab.CLIENT.def(KEY + "bow_h", 0.50, 0.2, 0.9, 0.01);
    /**
     * Thickness of the bow's bars as a fraction of the length; it also sets the bow depth once
     * half of it exceeds the shaft half-thickness.
     */
    static final Lab.Value BAR = Lab.CLIENT.def(KEY + "bar", 0.065, 0.02, 0.2, 0.005);
    /**
     * Fixed rotation in degrees added to every spin value.
     */
    static final Lab.Value ROLL = Lab.CLIENT.def(KEY + "roll", 0f, 0.0, 180.0, 5.0);
    /** Ticks for the key to scale in. */
    static final Lab.Value APPEAR = Lab.CLIENT.def(KEY + "appear", 2.0, 0.0, 10.0, 1.0);
    /**
     * Wind-in while appearing: WIND_STEPS eased steps started WIND_GAP ticks apart, together
     * turning WIND_DEG degrees opposite to the quarter turns.
     */
    static final Lab.Value WIND_STEPS = Lab.CLIENT.def(KEY + "wind_steps", 4.0, 0.0, 8.0, 1.0);
    static final Lab.Value WIND_GAP = Lab.CLIENT.def(KEY + "wind_gap", 1.6f, 0.5, 5.0, 0.1);
    static final Lab.Value WIND_DEG = Lab.CLIENT.def(KEY + "wind_deg", 90f, 0.0, 360.0, 5.0);
    /** Quarter turn per held second: duration in ticks, lead before the mark, overshoot of the settle. */
    static final Lab.Value TURN_TICKS = Lab.CLIENT.def(KEY + "turn_ticks", 3.0, 1.0, 10.0, 0.5);
    static final Lab.Value TURN_LEAD = Lab.CLIENT.def(KEY + "turn_lead", 1.5, 0.0, 10.0, 0.5);
    static final Lab.Value OVERSHOOT = Lab.CLIENT.def(KEY + "overshoot", 1.2, 0.0, 4.0, 0.1);
    /** Ticks of the full crank turn after release, before the key flies off. */
    static final Lab.Value CRANK_TICKS = Lab.CLIENT.def(KEY + "crank_ticks", 3.0, 1.0, 10.0, 1.0);
    /**
     * Launch speed along the key's own tilted axis at release.
     */
    static final Lab.Value OUT = Lab.CLIENT.def(KEY + "out", 0.12, 0.0, 1.0, 0.01);
    /** Extra upward launch speed. */
    static final Lab.Value UP = Lab.CLIENT.def(KEY + "up", 0.10, 0.0, 1.0, 0.01);
    /** Extra backward launch speed. */
    static final Lab.Value BACK = Lab.CLIENT.def(KEY + "back", 0.03, -0.5, 0.5, 0.01);
    /**
     * Downward acceleration per tick squared during the flight.
     */
    static final Lab.Value GRAVITY = Lab.CLIENT.def(KEY + "gravity", 0.06, 0.01, 0.3, 0.005);
    /**
     * Whole extra flips added to the final tip-over during the flight.
     */
    static final Lab.Value TUMBLES = Lab.CLIENT.def(KEY + "tumbles", 1.0, 0.0, 4.0, 1.0);
    static final Lab.Value LIE_TICKS = Lab.CLIENT.def(KEY + "lie_ticks", 8.0, 0.0, 40.0, 1.0);
    static final Lab.Value SHRINK_TICKS = Lab.CLIENT.def(KEY + "shrink_ticks", 4.0, 1.0, 20.0, 1.0);
    static final Lab.Value CHIPS = Lab.CLIENT.def(KEY + "chips", 6.0, 0.0, 30.0, 1.0);

    /** Cap on the flight time in ticks. */
    private static final int FLY_MAX = 20;
    /**
     * Block states used both as the key's materials and for the landing chips.
     */
    private static final BlockState IRON = Blocks.IRON_BLOCK.defaultBlockState();
    private static final BlockState GOLD = Blocks.GOLD_BLOCK.defaultBlockState();

    WindUpKeyStyle() {}

    /**
     * Uses FLY_MAX in place of the body-dependent landT, so the count covers the longest possible
     * flight for any body.
     */
    @Override
    public int releaseTicks() {
        return CRANK_TICKS.getI() + FLY_MAX + LIE_TICKS.getI() + SHRINK_TICKS.getI();
    }

    @Override
    public void draw(StasisProp prop, PropCanvas canvas) {
        Shape s = Shape.of(prop.width(), prop.height());
        float sr = prop.sinceRelease();
        if (prop.released() && sr >= s.gone()) return;
        // After release the age is frozen at the release moment, so the wind-in and quarter turns
        // stay where they stopped.
        float heldAge = prop.released() ? prop.age() - sr : prop.age();
        float spin = s.spin(heldAge, prop.hold(), Math.max(0, sr));
        // Flight starts only after the crank ticks; before release fly stays 0 and the key keeps
        // its mount position.
        float fly = prop.released() ? Math.max(0, sr - s.crank) : 0;
        float t = Math.min(fly, s.landT);
        // landT is clamped to at least 1, so f runs from 0 at launch to 1 at landing.
        float f = s.landT > 0 ? t / s.landT : 1;

        PoseStack pose = canvas.pose();
        pose.pushPose();
        canvas.bodyFrame(prop.bodyYaw());
        // Position along the launch arc after t ticks of flight, tumbling as it falls.
        float yCast = s.cy0 + s.vy * t - .5F * s.g * t * t;
        float zCast = s.cz0 + s.vz * t;
        float rest = s.mid;
        pose.translate(s.cx0, yCast, zCast);
        // Because tumble already cancels phi, the X rotation moves from the mount tilt -phi at f=0
        // to -(90 + 360·TUMBLES) degrees at f=1, ending with the key lying down after its flips.
        pose.mulPose(new Quaternionf().rotationX(-s.phi + s.tumble * f));
        // During flight the spin eases to the nearest multiple of 180, e.g. 250 becomes 180, so
        // the bow ends parallel to the ground.
        if (fly > 0) spin = Mth.lerp(f, spin, Math.round(spin / 180f) * 180f);
        pose.mulPose(new Quaternionf().rotationY(spin * Mth.DEG_TO_RAD));
        // Shrink away after lying on the ground; scale in while appearing.
        float shrink = 1 - Mth.clamp((fly - s.landT - s.lie) / s.shrink, 0, 1);
        if (shrink < 1) pose.scale(shrink, shrink, shrink);
        // Shifts the key down by mid, so the rotations and shrink above act about its middle,
        // while the appear scale below acts about the shaft base.
        pose.translate(0, -rest, 0);
        float appear = s.appear > 0 ? easeOut(heldAge / s.appear) : 1;
        if (appear < 1) pose.scale(appear, appear, appear);
        drawKey(canvas, s);

        pose.popPose();
    }

    /** The key standing on its shaft: iron shaft, gold collars and a two-looped gold bow. */
    private static void drawKey(PropCanvas c, Shape s) {
        // Iron shaft from below the ground up to the bow.
        c.column(IRON, 0, 0, s.t, s.t, -s.embed, s.shaftTop);
        // Gold collar at the base.
        c.column(GOLD, 0, 0, s.t * 2, s.t * 2, 0, s.L * 0.05F);
        // Gold collar just below the bow.
        c.column(GOLD, 0, 0, s.t * 1.6F, s.t * 1.6F, s.shaftTop - s.L * 0.08F, s.shaftTop - s.L * 0.04F);
        // Spine through the middle of the bow.
        c.column(GOLD, 0, 0, s.spine, s.depth, s.shaftTop, s.bowTop);
        // Both bow loops, mirrored across the spine.
        loop(c, s, 1);
        loop(c, s, -1);
    }

    /** One side of the bow: top, bottom and outer bars plus corner blocks. */
    private static void loop(PropCanvas c, Shape s, float side) {
        // A loop spans x from the spine to spine + loopW and y from bowBottom to bowTop; its
        // straight bars stop 1.25 bars short of the outer corners.
        float b = s.bar;
        float xi = s.spine;
        float xo = s.spine + s.loopW;
        float y0 = s.bowBottom;
        float y1 = s.bowTop;
        bar(c, s, side, xi, xo - b * 1.25f, y1 - b, y1);
        bar(c, s, side, xi, xo - b * 1.25f, y0, y0 + b);
        bar(c, s, side, xo - b, xo, y0 + b * 1.25f, y1 - b * 1.25f);
        // Corner blocks inset 0.45 to 1.7 bars from each outer corner overlap the shortened bars
        // and round off the corners.
        bar(c, s, side, xo - b * 1.7f, xo - b * .45f, y1 - b * 1.7f, y1 - b * .45f);
        bar(c, s, side, xo - b * 1.7f, xo - b * .45f, y0 + b * .45f, y0 + b * 1.7f);
    }

    /**
     * For side -1 the x span is negated and its ends swapped, e.g. 0.1..0.4 becomes -0.4..-0.1, so
     * the lower bound stays first; every box is 2·depth thick in z.
     */
    private static void bar(PropCanvas c, Shape s, float side, float x0, float x1, float y0, float y1) {
        float a = side > 0 ? x0 : -x1;
        float z = side > 0 ? x1 : -x0;
        c.box(GOLD, a, y0, -s.depth, z, y1, s.depth);
    }

    @Override
    public void cast(StasisCue cue) {
        cue.play(ChronoSounds.stasisKeyWind());
    }

    @Override
    public void tick(StasisCue cue) {
        // While held, only sounds are played here; the held visuals come from draw.
        if (!cue.released()) {
            // A turn sound at each second mark, the escape tick for the last two.
            int mark = cue.secondsLeftMark();
            // leads() gates the sound, and the last two marks get the escape tick instead of the
            // turn sound.
            if (mark > 0 && cue.leads()) cue.play(mark <= 2 ? ChronoSounds.tickEscape() : ChronoSounds.stasisKeyTurn());
            return;
        }
        Shape s = Shape.of(cue.width(), cue.height());
        // Matches once, on the first whole tick at or after landing: crank 3 and landT 10.3 give
        // tick 3 + 11 = 14.
        if (cue.sinceRelease() == s.crank + Mth.ceil(s.landT)) chips(cue, s);
    }

    @Override
    public void release(StasisCue cue) {
        cue.play(ChronoSounds.stasisKeyRelease());
    }

    /** Iron and gold chips where the key lands. */
    private static void chips(StasisCue cue, Shape s) {
        // Landing point from the same parabola draw uses, taken at landT and mapped through
        // cue.local.
        float t = s.landT;
        Vec3 at = cue.local(s.cx0, s.cy0 + s.vy * t - 0.5F * s.g * t * t, s.cz0 + s.vz * t);
        net.minecraft.core.particles.BlockParticleOption iron =
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, IRON);
        net.minecraft.core.particles.BlockParticleOption gold =
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, GOLD);
        int count = CHIPS.getI();
        net.minecraft.util.RandomSource random = cue.level().random;
        for (int i = 0; i < count; i++) {
            // Gaussian x/z scatter scaled by 0.2·L around the landing point; each chip moves
            // outward at 0.3 of its offset and up at 0.08, with gold on even and iron on odd
            // indices.
            Vec3 off = new Vec3(random.nextGaussian(), 0, random.nextGaussian()).scale(s.L * .2);
            cue.particle((i & 1) == 0 ? gold : iron, at.add(off),
                    new Vec3(off.x * .3, .08, off.z * .3));
        }
    }

    /** Key dimensions and motion parameters, built from the tunables and the body size. */
    private static final class Shape {
        final float L, t, embed, shaftTop, spine, loopW, bowBottom, bowTop, bar, depth, mid;
        final float phi, cx0, cy0, cz0, vy, vz, g, landT, tumble;
        final float appear, crank, lie, shrink, turnT, turnLead, overshoot;
        final int windSteps;
        final float windGap, windDeg, roll;

        private Shape(float width, float height) {
            // The length comes from sized with the body width and the size bounds; every other
            // dimension scales with it.
            L = sized(width, SIZE.getF(), SIZE_MIN.getF(), SIZE_MAX.getF());
            t = L * THICK.getF() * .5f;
            embed = L * EMBED.getF();
            shaftTop = L * SHAFT.getF();
            spine = t * 1.6f;
            loopW = L * LOOP_W.getF();
            bowTop = shaftTop + L * BOW_H.getF();
            // The loops' bottom bars sit 12% of the bow height above the shaft top, while the
            // spine starts at the shaft top itself.
            bowBottom = shaftTop + L * BOW_H.getF() * .12f;
            bar = L * BAR.getF();
            depth = Math.max(t, bar * .5f);
            // Half of bowTop: the pose pivots here, and the mount places this point mid along the
            // key's axis.
            mid = bowTop * .5f;
            // Upright bodies carry the key in the back, others on top.
            boolean upright = height >= width * UPRIGHT.getF();
            float my, mz;
            if (upright) {
                phi = (90f - BACK_TILT.getF()) * Mth.DEG_TO_RAD;
                my = height * BACK_Y.getF();
                mz = -width * BACK_Z.getF();
            } else {
                phi = TOP_TILT.getF() * Mth.DEG_TO_RAD;
                my = height * TOP_Y.getF();
                mz = -width * TOP_Z.getF();
            }
            // (ay, az) is the key's unit axis after tilting by phi, so the centre lies mid along
            // it and the key's base sits on the mount point.
            float mx = 0, ay = Mth.cos(phi), az = -Mth.sin(phi);
            cx0 = mx;
            cy0 = my + ay * mid;
            cz0 = mz + az * mid;
            float out = OUT.getF();
            // Launch velocity is OUT along the key's axis, plus UP in y, minus BACK in z.
            vy = ay * out + UP.getF();
            vz = az * out - BACK.getF();
            g = GRAVITY.getF();
            // Flight time until the key falls to its resting height.
            float rest = depth;
            float drop = Math.max(0, cy0 - rest);
            // Positive root of cy0 + vy·t - g·t²/2 = rest: vy 0.213, g 0.06 and drop 1 give (0.213
            // + 0.407)/0.06 ≈ 10.3 ticks, then clamped to 1..FLY_MAX.
            landT = Mth.clamp((vy + Mth.sqrt(vy * vy + 2 * g * drop)) / g, 1, FLY_MAX);
            // Chosen so that -phi + tumble ends at -(90 + 360·TUMBLES) degrees.
            tumble = phi - (90f + 360f * TUMBLES.getI()) * Mth.DEG_TO_RAD;
            appear = APPEAR.getF();
            // Crank and shrink are kept at 1 tick or more and the turn at half a tick or more,
            // because draw and spin divide by them.
            crank = Math.max(1, CRANK_TICKS.getI());
            lie = LIE_TICKS.getF();
            shrink = Math.max(1, SHRINK_TICKS.getF());
            turnT = Math.max(.5f, TURN_TICKS.getF());
            turnLead = TURN_LEAD.getF();
            overshoot = OVERSHOOT.getF();
            windSteps = WIND_STEPS.getI();
            windGap = WIND_GAP.getF();
            windDeg = WIND_DEG.getF();
            roll = ROLL.getF();
        }

        static Shape of(float width, float height) {
            return new Shape(width, height);
        }

        /** Ticks from release until the key is gone. */
        float gone() {
            return crank + landT + lie + shrink;
        }

        /** Key rotation in degrees: wind-in while appearing, a quarter turn before each held second, a full crank after release. */
        float spin(float heldAge, int hold, float sinceRelease) {
            float wind = 0;
            // Step k starts k·windGap ticks into the hold; the sum is averaged below so that all
            // steps together turn windDeg, subtracted from the total.
            for (int k = 0; k < windSteps; k++) wind += easeOut(heldAge - k * windGap);
            float quarters = 0;
            // One quarter turn for each whole second that still has ticks of hold after it: hold
            // 60 gives turns aimed at ages 40 and 20, each starting turnLead ticks early and
            // lasting turnT ticks.
            for (int m = 1; hold - 20 * m > 0; m++) {
                float x = (heldAge - (hold - 20 * m - turnLead)) / turnT;
                // Turns in progress use backOut and may overshoot; finished ones count exactly 1.
                if (x > 0) quarters += x >= 1 ? 1 : backOut(x, overshoot);
            }
            // After release the crank adds a full 360 degrees over crank ticks.
            float crankTurn = easeIn(sinceRelease / crank);
            return roll - (windSteps > 0 ? (wind / windSteps) * windDeg : 0) + quarters * 90f
                    + crankTurn * 360f;
        }

        /** Ease-out-back: overshoots the target, then settles. */
        private static float backOut(float x, float c) {
            // Runs from 0 at x=0 to 1 at x=1; with c 1.2 at x 0.8, u is -0.2 and the result is 1 -
            // 0.0176 + 0.048 ≈ 1.03, the overshoot.
            float u = x - 1;
            return 1 + (c + 1) * u * u * u + c * u * u;
        }
    }
}
