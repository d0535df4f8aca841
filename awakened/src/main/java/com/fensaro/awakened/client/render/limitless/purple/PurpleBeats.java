/*
 * The timeline of one purple ball, resolved from a cue: the charge envelopes (form, fuse), the
 * release at age 50, and the flight's centre, radius and distance travelled, all through
 * PurpleStrength so the drawing sits where the server's sphere is.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.content.limitless.purple.PurpleStrength;

import net.minecraft.world.phys.Vec3;

/**
 * Every timing the purple look reads. Ages count from the charge start; release is pinned at 50.
 */
public final class PurpleBeats {

    /** Age of release. */
    static final float RELEASE = 50F;

    public final Vec3 left, right, merge, fwd;
    public final PurpleStrength strength;
    /** Pull-in progress (0..1) and overcharge beats held (0..4). */
    public final float pullIn, overcharge;
    /** Age at which the flight ends. */
    public final int gone;

    public PurpleBeats(PurpleCue cue) {
        left = cue.left();
        right = cue.right();
        merge = cue.merge();
        fwd = cue.fwd();
        strength = cue.strength();
        pullIn = Ease.clamp01(cue.pullIn());
        overcharge = Math.max(0F, Math.min(4F, cue.overcharge()));
        gone = cue.gone();
    }

    /** Whether the ball has been thrown at {@code age}. */
    public static boolean released(float age) {
        return age >= RELEASE;
    }

    /** 0-1: the pair of hand orbs forming, over the first 10 ticks of the charge. */
    public static float form(float clock) {
        return Ease.ramp(clock, 0F, 10F);
    }

    /** 0-1: the pair fusing into the ball, from tick 16 to tick 40 of the charge. */
    public static float fuse(float clock) {
        return Ease.ramp(clock, 16F, 24F);
    }

    /** Overcharge glow, 0..1 over the four beats. */
    public float glow() {
        return overcharge / 4F;
    }

    /**
     * The held ball's scale: grows with the beats toward the overcharged size, then eases to the
     * launched strength's scale and squeezes to its launch radius (0.6) as the pull-in completes.
     */
    public float heldScale() {
        float p = Ease.smooth(pullIn);
        float grown = 1F + (float) (PurpleStrength.OVERCHARGED.ballScale() - 1.0) * overcharge / 4F;
        float scale = grown + ((float) strength.ballScale() - grown) * p;
        return scale * (1F - 0.4F * p);
    }

    /** 0-1: the flying ball's life, fading over 6 ticks once the flight ends. */
    public float live(float age) {
        return 1F - Ease.ramp(age, gone, 6F);
    }

    /** The ball's centre at {@code age}. */
    public Vec3 centre(float age) {
        return strength.centre(merge, fwd, age, gone);
    }

    /** The shell radius at {@code age}. */
    public float radius(float age) {
        return (float) strength.radius(age);
    }

    /** Path distance flown from the merge point by {@code age}. */
    public double travelled(float age) {
        return Math.max(0.0, Math.min(age, gone) - RELEASE) * strength.speed();
    }

    /**
     * The cut the ball leaves: a line from the merge point to where the ball is (or ended), kindling
     * at release and fading out over {@code life} ticks once the flight ends.
     */
    public void cutLine(LimitlessFrame f, LimitlessMesh m, float age, float width, int color, float life) {
        double d = travelled(age);
        float k = Ease.ramp(age, RELEASE, 2F) * (1F - Ease.ramp(age, gone, life));
        if (d < 0.05 || k <= 0.003F) return;
        int c = LimitlessMesh.fade(color, k);
        m.streak(f.rel(merge), f.rel(merge, fwd, d), width * 0.5F, width, LimitlessMesh.fade(c, 0.4F), c);
    }
}
