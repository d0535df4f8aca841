/*
 * Draws the crumbs a purple sphere chews off: each shard starts where it broke loose and is drawn
 * into the sphere's centre over its 10-tick life, spinning, shrinking and darkening as it goes.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.client.render.limitless.SpaceBend;

import java.util.List;
import java.util.function.DoubleFunction;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The sphere's crumbs. Positions are resolved against the sphere's path at draw time, so a shard
 * always falls toward where the sphere is now.
 */
public final class PurpleFragments {

    /** Ticks a shard lives. */
    private static final float LIFE = 10F;

    private PurpleFragments() {}

    /**
     * One shed cube: where it broke loose, the tick it did, its colour (RGB), size, spin (radians
     * per tick, signed) and seed.
     */
    public record Shard(Vec3 from, int born, int rgb, float size, float spin, int seed) {}

    /** Sphere age at game tick {@code tick}: 50 at the release tick. */
    public static double age(double tick, int releaseTick) {
        return 50.0 + (tick - releaseTick);
    }

    /**
     * Draws {@code shards} falling into the sphere; {@code centreAt} gives the sphere's centre at a
     * (fractional) game tick.
     */
    public static void draw(LimitlessFrame f, List<Shard> shards, Vec3 fwd, DoubleFunction<Vec3> centreAt) {
        double now = f.gameTime + f.partialTick;
        Vec3 c = centreAt.apply(now);
        Vector3f axis = new Vector3f();
        LimitlessMesh m = f.begin(FxLayer.PAINT);
        for (Shard s : shards) {
            float u = Ease.clamp01((float) (now - s.born()) / LIFE);
            if (u >= 1F) continue;
            // Slow to come loose, then sucked in fast: the pull grows with u².
            float pull = u * u;
            Vec3 p = s.from().add(c.subtract(s.from()).scale(pull));
            // Tumbles about a seeded axis leaning along the flight.
            axis.set(SpaceBend.hash(s.seed(), 1) - 0.5F + (float) fwd.x,
                    SpaceBend.hash(s.seed(), 2) - 0.5F + (float) fwd.y,
                    SpaceBend.hash(s.seed(), 3) - 0.5F + (float) fwd.z);
            if (axis.lengthSquared() < 1.0e-6F) axis.set(0, 1, 0);
            axis.normalize();
            Quaternionf rot = new Quaternionf().rotationAxis(s.spin() * (float) (now - s.born()) + s.seed(), axis);
            float size = s.size() * (1F - 0.8F * Ease.smooth(u));
            float a = 1F - Ease.ramp(u, 0.75F, 0.25F);
            int color = LimitlessMesh.rgba(LimitlessMesh.mix(0xFF000000 | s.rgb(), 0xFF24004A, u) & 0xFFFFFF, a);
            m.shard(f.rel(p), size, rot, color, LimitlessMesh.fade(color, 0.55F));
        }
        f.end(FxLayer.PAINT);
    }
}
