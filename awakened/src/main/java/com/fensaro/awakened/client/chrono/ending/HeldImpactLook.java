/*
 * Draws one impact on a held field as a planar crack, with its phase chosen from the effect's age
 * and its time since end. The crack faces from the impact centre toward its first point, or along
 * +Z when there are no points. While running, the crack grows. After the end it slides inward for
 * the slam ticks, then fades while a burst plays. tailTicks tells callers how long after the end
 * to keep drawing. The Lab values are read on every draw.
 */
package com.fensaro.awakened.client.chrono.ending;

import com.fensaro.awakened.client.chrono.ChronoFxClient;
import com.fensaro.awakened.client.chrono.ChronoTimeStop;
import com.fensaro.awakened.client.render.ChronoGlass;
import com.fensaro.awakened.core.Lab;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws an impact on a held field: a crack that grows while the impact runs, then slams inward and
 * shatters once it has ended.
 */
public final class HeldImpactLook {
    private HeldImpactLook() {}

    /** Size of the crack. */
    public static final Lab.Value SIZE =
            Lab.CLIENT.def("chrono.impact.size", 0.45, 0.05, 2.0, 0.01);
    /** Ticks the crack takes to finish growing. */
    public static final Lab.Value GROW =
            Lab.CLIENT.def("chrono.impact.grow", 2.0, 0.5, 20.0, 0.5);
    /** Distance the crack is pushed inward by the slam. */
    public static final Lab.Value SLAM =
            Lab.CLIENT.def("chrono.impact.slam", 0.4, 0.0, 2.0, 0.05);
    /** Ticks the slam takes before the shatter. */
    public static final Lab.Value SLAM_TICKS =
            Lab.CLIENT.def("chrono.impact.slam_ticks", 2.0, 0.5, 10.0, 0.5);

    /**
     * Client ticks the impact is drawn after it ends: the slam, then the shatter
     * (see {@link ChronoTimeStop#impactTailTicks}).
     */
    public static int tailTicks() {
        // Slam ticks are rounded up so a partial slam tick is still covered: 2.0 gives 2, 2.5
        // gives 3, and the shatter tail is added on top.
        return Mth.ceil(SLAM_TICKS.getF()) + ChronoTimeStop.impactTailTicks();
    }

    public static void draw(StopDraw d, ChronoFxClient.Effect impact) {
        // The centre is made camera-relative once, and every phase draws from it.
        var c = d.rel(impact.pos);
        var facing = impact.points.isEmpty()
                ? new Vec3(0, 0, 1)
                : impact.points.get(0).subtract(impact.pos);
        float size = SIZE.getF();

        if (!impact.ended()) {
            // While the impact runs, the crack grows.
            float growth = Mth.clamp(impact.age(d.partialTick()) / Math.max(0.5f, GROW.getF()), 0f, 1f);
            ChronoGlass.planarCrack(d.pose(), d.vc(), d.layer(), c, facing, size, impact.seed, growth, 1f);
            return;
        }

        float t = impact.sinceEnd(d.partialTick());
        float slamTicks = Math.max(0.5f, SLAM_TICKS.getF());
        // A near-zero facing gives no inward direction, so normalize is never asked to scale a
        // vanishing vector and the crack stays in place.
        var into = facing.lengthSqr() < 1.0e-6 ? Vec3.ZERO : facing.normalize().scale(-1);

        // The slam: the full crack moves inward, accelerating over the slam ticks.
        float s = Mth.clamp(t / slamTicks, 0f, 1f);
        // at is computed before the branch: once t passes the slam, s is clamped to 1 and the
        // shatter draws at the fully pushed position.
        var at = c.add(into.scale(SLAM.getF() * s * s));
        if (t < slamTicks) {
            ChronoGlass.planarCrack(d.pose(), d.vc(), d.layer(), at, facing, size, impact.seed, 1f, 1f);
            return;
        }
        float bt = t - slamTicks;

        // The shatter: the crack fades while the burst plays out.
        float life = ChronoTimeStop.impactTailTicks();
        // The crack fades over 40% of the tail, with a floor of 1 tick. With a tail of 10 it is
        // gone 4 ticks into the shatter, while the burst runs the whole 10.
        float fade = 1f - Mth.clamp(bt / Math.max(1f, life * 0.4f), 0f, 1f);
        ChronoGlass.planarCrack(d.pose(), d.vc(), d.layer(), at, facing, size, impact.seed, 1f, fade);
        ChronoGlass.burst(d.pose(), d.vc(), d.layer(), at, into, size, impact.seed, bt, life);
    }
}
