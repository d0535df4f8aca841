/*
 * Casts a ring of parallel rays around a start point and samples each ray at fixed steps for
 * changes between open and solid blocks. Each change is refined by bisection into a Hit. The hits
 * are then chained ray by ray, in angle order, into arcs: a hit extends the open arc whose last
 * hit crosses the same way and lies at the nearest depth. solid and solidAt share one mutable
 * position, which each call overwrites.
 */
package com.fensaro.awakened.client.render.limitless;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finds where a fan of parallel rays crosses between air and solid blocks and stitches the
 * crossings of neighbouring rays into open edges.
 *
 * <p>Entering a block is nudged back by {@link #LIFT} so the seam lands a hair in front of the
 * face; leaving one is nudged forward so it lands a hair past the far face.
 */
public final class CutEdge {
    public static final double LIFT = 0.02;

    public record Hit(Vec3 pos, double along, boolean entering) {}

    private CutEdge() {}

    /** Solid test: anything that is not air and occludes. */
    public static boolean solid(BlockGetter level, BlockPos.MutableBlockPos m,
            double x, double y, double z) {
        // Flooring maps the sample to the block that contains it, so -0.5 lands in block -1, not
        // 0.
        m.set(Math.floor(x), Math.floor(y), Math.floor(z));
        BlockState state = level.getBlockState(m);
        return !state.isAir() && state.canOcclude();
    }

    /**
     * Boundary crossings along {@code angles} parallel rays.
     *
     * @param from first parameter sampled, measured along {@code dir} from the start point
     * @param to   last parameter sampled
     * @param step sample size; crossings of neighbouring rays within {@code 2.5 * step} of each
     *             other join into one edge
     * @return one open arc per edge, each ordered by ray angle
     */
    public static List<List<Hit>> arcs(BlockGetter level, Vec3 start, Vec3 dir,
            double from, double to, double radius, int angles, double step) {
        // Any stable axis for the ring: swap to +X when dir is near vertical so the basis never
        // collapses.
        Vec3 ref = Math.abs(dir.y) < 0.95 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // u and v are unit vectors perpendicular to dir and to each other, and they span the plane
        // that the ray origins lie in.
        Vec3 u = ref.cross(dir).normalize();
        Vec3 v = dir.cross(u).normalize();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        List<List<Hit>> perAngle = new ArrayList<>(angles);
        int empty = -1;
        for (int i = 0; i < angles; i++) {
            double a = Math.PI * 2 * i / angles;
            Vec3 off = u.scale(Math.cos(a) * radius).add(v.scale(Math.sin(a) * radius));
            Vec3 base = start.add(off);

            List<Hit> hits = new ArrayList<>(2);
            double s0 = from;
            boolean prev = solidAt(level, m, base, dir, s0);
            // The small slack keeps the final sample at to even when repeatedly adding step drifts
            // slightly above it.
            for (double s = from + step; s <= to + 1e-6; s += step) {
                boolean now = solidAt(level, m, base, dir, s);
                if (now != prev) {
                    // Bisect the last step to refine where the crossing lies.
                    double lo = s - step, hi = s;
                    // Each halving keeps solidAt(lo) equal to prev and solidAt(hi) different, so
                    // seven of them narrow the crossing to step/128, about 0.002 for a step of
                    // 0.25.
                    for (int k = 0; k < 7; k++) {
                        double mid = (lo + hi) * 0.5;
                        if (solidAt(level, m, base, dir, mid) == prev) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    // When entering solid, the seam uses lo, the last open point, pulled back by
                    // LIFT; when leaving, it uses hi, the first open point, pushed on by LIFT, so
                    // both seams sit in open space.
                    double t = now ? lo - LIFT : hi + LIFT;
                    hits.add(new Hit(base.add(dir.scale(t)), t, now));
                }
                prev = now;
            }
            // The first ray with no crossings is where joining starts; if every ray has a
            // crossing, the ring is treated as closed.
            if (hits.isEmpty() && empty < 0) {
                empty = i;
            }
            perAngle.add(hits);
        }
        // The tolerance is 2.5 steps, so with a step of 0.1, hits on neighbouring rays join only
        // when their depths differ by at most 0.25.
        return join(perAngle, Math.max(0, empty), empty < 0, step * 2.5);
    }

    private static boolean solidAt(BlockGetter level, BlockPos.MutableBlockPos m,
            Vec3 base, Vec3 dir, double s) {
        return solid(level, m, base.x + dir.x * s, base.y + dir.y * s, base.z + dir.z * s);
    }

    /**
     * Stitch crossings that line up across neighbouring rays into continuous edges. Matched by
     * depth and by entering versus leaving so two holes close together do not merge into one.
     */
    private static List<List<Hit>> join(List<List<Hit>> perAngle, int first, boolean closed, double tol) {
        int n = perAngle.size();
        List<List<Hit>> done = new ArrayList<>();
        List<List<Hit>> open = new ArrayList<>();
        // Starting at an empty ray puts the wrap-around where no edge runs. When the ring is
        // closed, one extra pass revisits the starting ray so that an edge going all the way round
        // ends on the hit it began with.
        int steps = closed ? n + 1 : n;
        for (int k = 0; k < steps; k++) {
            List<Hit> hits = perAngle.get((first + k) % n);
            List<List<Hit>> next = new ArrayList<>();
            for (Hit h : hits) {
                List<Hit> best = null;
                double bestD = tol;
                for (List<Hit> arc : open) {
                    Hit last = arc.get(arc.size() - 1);
                    double d = Math.abs(last.along() - h.along());
                    // The search starts at tol, so nothing farther away matches, and because of <=
                    // a tie goes to the later arc.
                    if (last.entering() == h.entering() && d <= bestD) {
                        best = arc;
                        bestD = d;
                    }
                }
                if (best != null) {
                    // Removing the chosen arc from open stops a second hit on the same ray from
                    // extending it as well.
                    open.remove(best);
                    best.add(h);
                    next.add(best);
                } else {
                    List<Hit> arc = new ArrayList<>();
                    arc.add(h);
                    next.add(arc);
                }
            }
            // Arcs that no hit on this ray extended are finished and never grow again.
            done.addAll(open);
            open = next;
        }
        done.addAll(open);
        // Drop arcs made of a single crossing.
        done.removeIf(a -> a.size() < 2);
        return done;
    }
}
