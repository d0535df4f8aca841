/*
 * Draws the purple ball in one of two phases, chosen each frame by `PurpleBeats.released(age)`.
 * Before release, `charge` draws the merging pair, the growing ball, pulses and pull-in. After
 * release, `flight` draws the release ring, trail, pull-in and moving ball. Each phase builds one
 * `Ball` and passes it to the subclass's `paintBall` and `lightBall`, with the paint layer fully
 * drawn before the light layer. Only the trail ticks, and only after release.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessLook;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;

/**
 * The purple ball, decomposed: the merging pair ({@link PurpleBinary}), the release effects
 * ({@link PurpleRelease}) and the flight trail ({@link PurpleTrail}). Subclasses draw the ball itself.
 */
public abstract class PurpleBallLook implements LimitlessLook<PurpleCue> {
    private final PurpleBinary binary = new PurpleBinary();
    private final PurpleRelease release = new PurpleRelease();
    private final PurpleTrail trail = new PurpleTrail();

    /** Everything one ball's surface rendering reads, resolved once per draw. */
    public record Ball(Vector3f c, float r, float glow, float a, float age, long seed, float calm,
                       Vector3f fwd, boolean flying) {}

    /** Paints the ball's body. */
    protected abstract void paintBall(LimitlessFrame f, LimitlessMesh m, Ball ball);

    /** Draws the ball's light. */
    protected abstract void lightBall(LimitlessFrame f, LimitlessMesh m, Ball ball);

    @Override
    public void draw(LimitlessFrame f, PurpleCue cue, float age) {
        // Rebuilt from the cue on every draw.
        PurpleBeats b = new PurpleBeats(cue);
        float calm = LimitlessComfort.distortion(f.mc);
        Vector3f fwd = new Vector3f((float) b.fwd.x, (float) b.fwd.y, (float) b.fwd.z);
        float motion = cue.motion(age);
        // The same test decides in `tick`, so the trail only ticks in the phase that draws it.
        if (!PurpleBeats.released(age)) {
            // Presence is clamped to 0..1 before it scales form, alpha and pulses.
            charge(f, b, age, cue.chargeAge(age), motion, Ease.clamp01(cue.presence()), cue.seed(), calm, fwd);
        } else {
            flight(f, b, age, motion, cue.seed(), calm, fwd);
        }
    }

    @Override
    public void tick(ClientLevel level, PurpleCue cue, int age) {
        if (PurpleBeats.released(age)) {
            trail.tick(level, new PurpleBeats(cue), age);
        }
    }

    /** The ball's glow: fuse, pull-in and a late ramp, plus an overcharge boost. */
    private static float glow(PurpleBeats b, float age, float fuse) {
        // The three base terms weigh 0.30, 0.35 and 0.35, adding up to 1 at most. Overcharge in
        // flight adds 0.3, and charging adds half of `b.glow()`, so the result can exceed 1;
        // `PurpleArcs.glow` clamps it.
        boolean flying = PurpleBeats.released(age);
        float base = 0.30F * Ease.smooth(fuse)
            + 0.35F * (flying ? 1F : Ease.smooth(b.pullIn))
            + 0.35F * Ease.ramp(age, 50F, 6F);
        float over = flying ? (b.strength.overcharged() ? 0.3F : 0F) : 0.5F * b.glow();
        return base + over;
    }

    private void charge(LimitlessFrame f, PurpleBeats b, float age, float clock, float motion,
                        float presence, long seed, float calm, Vector3f fwd) {
        float form = PurpleBeats.form(clock) * presence;
        float fuse = PurpleBeats.fuse(clock);
        float held = b.heldScale();
        // The radius grows with the fuse, scaled by the held scale.
        float r = 0.42F * held * Ease.smooth(fuse);
        // Alpha is fuse × presence, and `flying` is false, which halves the arc count.
        Ball ball = new Ball(f.rel(b.merge), r, glow(b, age, fuse), fuse * presence,
            motion, seed, calm, fwd, false);

        LimitlessMesh paint = f.begin(FxLayer.PAINT);
        binary.paint(paint, f, b, clock, form);
        // The same 0.01 floor that `PurpleArcs.draw` uses.
        if (r > 0.01F) paintBall(f, paint, ball);
        f.end(FxLayer.PAINT);

        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        binary.light(light, f, b, clock, form, presence, held);
        if (r > 0.01F) {
            lightBall(f, light, ball);
            // Pulses need a ball, so they only appear once it has a radius.
            release.pulses(light, ball.c(), r, b.overcharge, presence);
        }
        // Drawn even before the ball appears.
        release.pullIn(light, f, b, age, motion, r, seed, presence);
        f.end(FxLayer.LIGHT);
    }

    private void flight(LimitlessFrame f, PurpleBeats b, float age, float motion, long seed,
                        float calm, Vector3f fwd) {
        // With no life left there is no ball, but the ring and trail are still drawn.
        float live = b.live(age);
        Ball ball = live > 0 ? new Ball(f.rel(b.centre(age)), b.radius(age),
            glow(b, age, 1F), live, motion, seed, calm, fwd, true) : null;

        LimitlessMesh paint = f.begin(FxLayer.PAINT);
        release.paintRing(paint, f, b, age);
        trail.paint(paint, f, b, age, seed, calm);
        if (ball != null) paintBall(f, paint, ball);
        f.end(FxLayer.PAINT);

        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        // in flight the pull-in uses the launch radius at full presence
        release.pullIn(light, f, b, age, motion, (float) b.strength.launchRadius(), seed, 1F);
        release.lightRing(light, f, b, age);
        trail.light(light, f, b, age, seed, calm);
        if (ball != null) lightBall(f, light, ball);
        f.end(FxLayer.LIGHT);
    }

    /** Fades out as the camera gets within the disc radius of {@code c}; 1 for no disc. */
    public static float nearFade(Vector3f c, float discR) {
        // `discR` at or below 0 disables the fade.
        return discR <= 0 ? 1F : Ease.ramp(c.length() / discR, 0.6F, 0.6F);
    }

    /** The strength's radius relative to 3. */
    static float scale(PurpleBeats b) {
        // A strength radius of 6 gives a scale of 2.
        return (float) (b.strength.radius() / 3.0);
    }
}
