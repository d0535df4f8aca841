package com.fensaro.awakened.content.phytokinetic;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Shared phytokinetic presentation: the palette, particle options, vine paths, vine growth timing
 * and the bursts the abilities reuse.
 */
final class PhytoFx {
    private PhytoFx() {}

    /**
     * Plain 0xRRGGBB values with no alpha byte. PhytokineticPower.themeColor repeats LEAF with an
     * opaque alpha, so change both together.
     */
    static final int LEAF = 0x58C24A;   // leaf-green
    static final int VINE = 0x3E9C34;   // vine green
    static final int SPROUT = 0x8CE870; // bright sprout-green
    static final int BARK = 0x9A6A33;   // bark brown
    static final int GOLD = 0xFFD23A;   // pollen/sunlight gold
    static final int LIFE = 0xD8452F;   // life red

    // Dust and block-crumb particle options.
    static final DustParticleOptions BARK_DUST = Fx.dust(0x6B4425, 0.9f);
    static final DustParticleOptions LEAF_DUST = Fx.dust(LEAF, 0.8f);
    static final DustParticleOptions POLLEN_DUST = Fx.dust(GOLD, 0.7f);
    static final DustParticleOptions LIFE_DUST = Fx.dust(LIFE, 0.75f);
    static final BlockParticleOption MOSS_CRUMBS = new BlockParticleOption(ParticleTypes.BLOCK,
            Blocks.MOSS_BLOCK.defaultBlockState());
    static final BlockParticleOption WOOD_CRUMBS = new BlockParticleOption(ParticleTypes.BLOCK,
            Blocks.SPRUCE_WOOD.defaultBlockState());
    static final BlockParticleOption ROOT_DIRT_CRUMBS = new BlockParticleOption(ParticleTypes.BLOCK,
            Blocks.ROOTED_DIRT.defaultBlockState());

    // ── tuning ──
    static final double VINE_GROWTH_PER_TICK = 2.2;
    /**
     * Each drawn braid chunk covers at least this much arc, except the last one, which takes
     * whatever arc is left.
     */
    private static final double SEGMENT = 0.7;           // path resolution (finer = smoother coil/braid)
    /**
     * At 3.2 radians per block, the braid makes one full turn about every 1.96 blocks (2π / 3.2).
     */
    private static final double TWIST_PER_BLOCK = 3.2;   // radians of strand-braid turn per block (tight but readable)
    private static final double BRAID_RADIUS = 0.13;     // strand offset in the braid
    /**
     * Every braid chunk and leaf-fleck of a grown vine ends on the same tick: growTicks +
     * VINE_LINGER.
     */
    private static final int VINE_LINGER = 9;            // ticks a segment stays after the tip
    private static final double LEAF_SPACING = 1.3;      // blocks between the trunk's green leaf-flecks

    /**
     * A whip-like path from {@code from} to {@code toward}: a cubic bezier bowed to a random side
     * with a slight rise, sampled about every 0.6 blocks.
     */
    static List<Vec3> whipPath(RandomSource r, Vec3 from, Vec3 toward) {
        Vec3 d = toward.subtract(from);
        double len = d.length();
        List<Vec3> pts = new ArrayList<>();
        // A degenerate path still has two points, so callers that read the first and last entries
        // keep working.
        if (len < 0.01) {
            pts.add(from);
            pts.add(toward);
            return pts;
        }
        Vec3 dir = d.scale(1.0 / len);
        // For a straight vertical throw the cross product with up is zero, so fall back to the x
        // axis.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0); else side = side.normalize();
        double sign = r.nextBoolean() ? 1 : -1;
        // The bow is 16–26% of the length, on a random side. The second control point swings back
        // by 35% of it on the other side.
        double bow = sign * len * (0.16 + r.nextDouble() * 0.10); // side bow toward the first third
        double sag = len * 0.06;                                  // slight rise, then a dip near the end
        Vec3 c1 = from.add(dir.scale(len * 0.33)).add(side.scale(bow)).add(0, sag, 0);
        Vec3 c2 = from.add(dir.scale(len * 0.72)).add(side.scale(-bow * 0.35)).add(0, -sag * 0.5, 0);
        // There are at least 2 segments, and both endpoints are hit exactly. For example, a
        // 4-block throw gives ceil(6.67) = 7 segments and 8 points.
        int segs = Math.max(2, (int) Math.ceil(len / 0.60));
        for (int i = 0; i <= segs; i++) {
            double t = (double) i / segs;
            pts.add(cubic(from, c1, c2, toward, t));
        }
        return pts;
    }

    /** A hanging path that sags in the middle in proportion to its span. */
    static List<Vec3> sagPath(Vec3 from, Vec3 to, double sagFraction) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        List<Vec3> pts = new ArrayList<>();
        if (len < 0.01) {
            pts.add(from);
            pts.add(to);
            return pts;
        }
        // With both controls lowered by sag, the curve's midpoint sits 0.75 × sag below the chord.
        // For example, a span of 4 with a sagFraction of 0.1 gives sag 0.4 and a 0.3 drop. A
        // negative fraction bows the path upward.
        double sag = len * sagFraction;
        Vec3 c1 = from.add(d.scale(0.33)).add(0, -sag, 0);
        Vec3 c2 = from.add(d.scale(0.67)).add(0, -sag, 0);
        int segs = Math.max(2, (int) Math.ceil(len / 0.60));
        for (int i = 0; i <= segs; i++) {
            pts.add(cubic(from, c1, c2, to, (double) i / segs));
        }
        return pts;
    }

    private static Vec3 cubic(Vec3 p0, Vec3 c1, Vec3 c2, Vec3 p1, double t) {
        double u = 1 - t;
        // Bernstein form of the cubic. t = 0 returns p0 and t = 1 returns p1 exactly.
        return p0.scale(u * u * u).add(c1.scale(3 * u * u * t)).add(c2.scale(3 * u * t * t)).add(p1.scale(t * t * t));
    }

    /**
     * Polyline length. It is 0 for a path with fewer than two points.
     */
    static double pathLength(List<Vec3> path) {
        double len = 0;
        for (int i = 1; i < path.size(); i++) len += path.get(i).distanceTo(path.get(i - 1));
        return len;
    }

    /** The point at a 0..1 fraction of the path's length. */
    static Vec3 pointAt(List<Vec3> path, double fraction) {
        double target = Math.max(0, Math.min(1, fraction)) * pathLength(path);
        for (int i = 1; i < path.size(); i++) {
            double seg = path.get(i).distanceTo(path.get(i - 1));
            // The last segment absorbs whatever target remains, so rounding in the summed lengths
            // cannot run past the end.
            if (target <= seg || i == path.size() - 1) {
                // A zero-length segment would divide by zero, so use its start point instead.
                double t = seg < 1.0e-6 ? 0 : target / seg;
                return path.get(i - 1).add(path.get(i).subtract(path.get(i - 1)).scale(t));
            }
            target -= seg;
        }
        // Reached only for a single-point path. An empty path throws here.
        return path.get(path.size() - 1);
    }

    /**
     * Grows a vine along {@code path} as a two-strand braid: each segment appears when the growing
     * tip reaches it and lingers {@link #VINE_LINGER} ticks after the tip finishes. Leaf-flecks are
     * placed at regular spacing along the trunk. Returns the ticks the tip takes to travel the path.
     */
    static int growVine(ServerLevel level, RandomSource r, List<Vec3> path, double radius) {
        return growVine(level, r, path, radius, VINE_GROWTH_PER_TICK);
    }

    static int growVine(ServerLevel level, RandomSource r, List<Vec3> path, double radius, double growth) {
        double total = pathLength(path);
        // A near-zero path spawns nothing and reports 0 ticks.
        if (total < 0.01) return 0;
        // The growth rate must be positive. Example: a 10-block path at 2.2 blocks per tick gives
        // ceil(4.55) = 5 ticks.
        int growTicks = Math.max(1, (int) Math.ceil(total / growth));
        // strand braid between segments
        walkSegments(path, (p0, p1, a0, a1) -> {
            // The delay plus the lifetime always adds up to growTicks + VINE_LINGER. A chunk
            // starting 6 blocks into a 10-block, 5-tick vine gets delay 3 and lifetime 2 + 9 = 11.
            int delay = (int) Math.floor(a0 / total * growTicks);
            braidStrands(level, p0, p1, p1.subtract(p0), a0, a1, radius, delay, (growTicks - delay) + VINE_LINGER);
        });
        // sparse body leaf-flecks (deterministic spacing)
        double since = LEAF_SPACING * 0.6;
        double accum = 0;
        // The first and last samples are skipped, so flecks never sit on the endpoints.
        for (int i = 1; i < path.size() - 1; i++) {
            accum += path.get(i).distanceTo(path.get(i - 1));
            since += path.get(i).distanceTo(path.get(i - 1));
            if (since >= LEAF_SPACING) {
                since = 0;
                double af = accum / total;
                // The flecks come in pairs, one just above and one just below the trunk.
                leafFleck(level, r, path.get(i).add(0, 0.12, 0), af, growTicks);
                leafFleck(level, r, path.get(i).add(0, -0.12, 0), af, growTicks);
            }
        }
        return growTicks;
    }

    /** Lays the whole braid along the path at once, held for {@code lifetime} ticks. */
    static void tautVine(ServerLevel level, List<Vec3> path, double radius, int lifetime) {
        // Same near-zero cutoff as growVine, so a degenerate path spawns nothing.
        if (pathLength(path) < 0.01) return;
        walkSegments(path, (p0, p1, a0, a1) -> braidStrands(level, p0, p1, p1.subtract(p0), a0, a1, radius, 0, lifetime));
    }

    /** Walks the path in SEGMENT chunks, calling back with each chunk's endpoints and arc-lengths. */
    private static void walkSegments(List<Vec3> path, BraidSink sink) {
        double accum = 0;
        double arc = 0;
        Vec3 segStart = path.get(0);
        double segStartArc = 0;
        for (int i = 1; i < path.size(); i++) {
            Vec3 p = path.get(i);
            double step = p.distanceTo(path.get(i - 1));
            arc += step;
            accum += step;
            // The final sample always closes a chunk, so a tail shorter than SEGMENT is still
            // drawn.
            if (accum >= SEGMENT || i == path.size() - 1) {
                // A chunk is a straight line between samples. Its arc values are true polyline arc
                // lengths, so the twist phase carries over between chunks.
                sink.segment(segStart, p, segStartArc, arc);
                segStart = p;
                segStartArc = arc;
                accum = 0;
            }
        }
    }

    /**
     * Renders one chunk of the braid: two strands on opposite sides of the path whose offsets turn
     * around it as the arc length advances ({@link #TWIST_PER_BLOCK} radians per block).
     */
    private static void braidStrands(ServerLevel level, Vec3 p0, Vec3 p1, Vec3 tangent,
            double a0, double a1, double radius, int startDelay, int lifetime) {
        // u is horizontal and perpendicular to the chunk. A vertical chunk falls back to the x
        // axis.
        Vec3 u = tangent.cross(new Vec3(0, 1, 0));
        if (u.lengthSqr() < 1.0e-4) u = new Vec3(1, 0, 0); else u = u.normalize();
        // v is perpendicular to both the tangent and u, so the offsets turn in the plane across
        // the path.
        Vec3 v = tangent.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : tangent.normalize().cross(u);
        // twist phase advancing with the arc length; strand B runs half a turn behind strand A
        Vec3 a0u = braidOffset(u, v, a0 * TWIST_PER_BLOCK);
        Vec3 a1u = braidOffset(u, v, a1 * TWIST_PER_BLOCK);
        // Adding π puts strand B on the opposite side of the path from strand A at every arc
        // length.
        Vec3 b0 = braidOffset(u, v, a0 * TWIST_PER_BLOCK + Math.PI);
        Vec3 b1 = braidOffset(u, v, a1 * TWIST_PER_BLOCK + Math.PI);
        // strand A = trunk (vine body, sprout core); strand B = thinner, lighter green thread
        strand(level, p0.add(a0u), p1.add(a1u), radius, VINE, SPROUT, 0.85f, startDelay, lifetime);
        strand(level, p0.add(b0), p1.add(b1), radius * 0.55, SPROUT, 0xEFFFD8, 0.65f, startDelay, lifetime);
    }

    private static Vec3 braidOffset(Vec3 u, Vec3 v, double phase) {
        return u.scale(Math.cos(phase) * BRAID_RADIUS).add(v.scale(Math.sin(phase) * BRAID_RADIUS));
    }

    private static void strand(ServerLevel level, Vec3 a, Vec3 b, double width, int color, int spot,
            float alpha, int startDelay, int lifetime) {
        // The beam's secondary is the offset b − a from the start point, not the end point itself.
        Vfx.effect(VfxEntity.Kind.BEAM, a).scale(width).secondary(b.subtract(a)).color(color, spot)
                .lifetime(lifetime).delay(startDelay).intensity(alpha).spawn(level);
    }

    /** A green leaf-fleck at a trunk sample, staged so it appears when the tip passes. */
    private static void leafFleck(ServerLevel level, RandomSource r, Vec3 at, double arcFraction,
            int growTicks) {
        // The +1 makes the fleck appear one tick after the braid chunk beneath it. Its life
        // shrinks by one to match, so it still ends with the braid.
        int delay = (int) Math.floor(arcFraction * growTicks) + 1;
        int life = (growTicks - delay) + VINE_LINGER;
        Vfx.effect(VfxEntity.Kind.SPLAT, at.add((r.nextDouble() - 0.5) * 0.2, (r.nextDouble() - 0.5) * 0.2, (r.nextDouble() - 0.5) * 0.2))
                .scale(0.14 + r.nextDouble() * 0.10).color(LEAF, SPROUT).lifetime(Math.max(4, life))
                .delay(delay).intensity(0.75f).orient(r.nextFloat() * 360f, 30 + r.nextFloat() * 60f).spawn(level);
    }

    /**
     * Roots bursting out of the ground: mangrove-root block displays, dirt and moss crumbs, and a
     * ring of green spikes thrusting up around the point.
     */
    static void rootBurst(ServerLevel level, RandomSource r, Vec3 at) {
        // mangrove-roots sprouts near the point
        for (int i = 0; i < 2; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 base = at.add(Math.cos(a) * 0.35, 0.0, Math.sin(a) * 0.35);
            Vfx.blockState(level, base, Blocks.MANGROVE_ROOTS.defaultBlockState(),
                    0.75 + r.nextDouble() * 0.20, 0.45 + r.nextDouble() * 0.25, 0.75 + r.nextDouble() * 0.20,
                    16 + r.nextInt(5), r.nextFloat() * 360.0F, 3, true);
        }
        // dirt and moss crumbs scattering
        Fx.burst(level, PhytoFx.ROOT_DIRT_CRUMBS, at.add(0, 0.15, 0), 14, 0.45, 0.12);
        Fx.burst(level, PhytoFx.MOSS_CRUMBS, at, 8, 0.4, 0.08);
        // Four or five spikes.
        int pad = 4 + r.nextInt(2); // green spikes flanking the sprouts
        for (int i = 0; i < pad; i++) {
            // The jitter of at most 0.6 rad is smaller than the smallest spacing, 2π/5 ≈ 1.26 rad,
            // so the spikes never swap order.
            double a = (Math.PI * 2 * i) / pad + r.nextDouble() * 0.6;
            double dd = 0.35 + r.nextDouble() * 0.3;
            // The spikes start 0.1 below the point so they appear to rise out of the ground.
            Vec3 leaf = at.add(Math.cos(a) * dd, -0.1, Math.sin(a) * dd);
            Vfx.effect(VfxEntity.Kind.PILLAR, leaf).scale(0.05 + r.nextDouble() * 0.025)
                    .secondary(new Vec3(0, 0.5 + r.nextDouble() * 0.4, 0)).color(LEAF, SPROUT)
                    .lifetime(10 + r.nextInt(5)).intensity(0.75f)
                    .orient((float) Math.toDegrees(a) + 90f, 14 + r.nextFloat() * 22f).spawn(level);
        }
    }

    /** Leaf-green burst around a point. */
    static void leafBurst(ServerLevel level, Vec3 at, int count) {
        // happy-villager flecks plus a green dust undercurrent
        Fx.burst(level, ParticleTypes.HAPPY_VILLAGER, at, count, 0.5, 0.10);
        Fx.burst(level, LEAF_DUST, at, count * 2, 0.45, 0.05);
    }

    /** A faint green drift for the sunlit passive. */
    static void sunlitDrift(ServerLevel level, Vec3 at) {
        Fx.burst(level, ParticleTypes.HAPPY_VILLAGER, at, 2, 0.45, 0.015);
        Fx.burst(level, LEAF_DUST, at, 3, 0.45, 0.02);
    }

    /** A little gather of leaf dust drawn in toward the hand. */
    static void gatherAtHand(ServerLevel level, Vec3 hand) {
        // This uses the level's random source because no RandomSource is passed in.
        RandomSource r = level.getRandom();
        for (int i = 0; i < 4; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double dist = 0.5 + r.nextDouble() * 0.4;
            Vec3 from = hand.add(Math.cos(a) * dist, (r.nextDouble() - 0.5) * 0.6, Math.sin(a) * dist);
            Vec3 vel = hand.subtract(from).scale(0.35); // drift toward the hand
            // With a count of 0, sendParticles treats the offset values as the particle's
            // velocity, scaled by the last argument (1.0).
            level.sendParticles(LEAF_DUST, from.x, from.y, from.z, 0, vel.x, vel.y, vel.z, 1.0);
        }
    }

    /** Motes at the vine tip; happy-villager flecks every other tick. */
    static void tipMotes(ServerLevel level, Vec3 tip, int tick) {
        Fx.burst(level, LEAF_DUST, tip, 3, 0.15, 0.02);
        // Flecks on even ticks only, so the tip stays lighter than the dust.
        if (tick % 2 == 0) {
            Fx.burst(level, ParticleTypes.HAPPY_VILLAGER, tip, 1, 0.1, 0.02);
        }
    }

    /** A burst of tinted leaves drifting around a point. */
    static void fallingPetals(ServerLevel level, Vec3 at, int argb, int count) {
        Fx.burst(level, ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, argb), at, count, 0.3, 0.02);
    }

    /** A uniformly random point in a horizontal disc. */
    static Vec3 inDisc(RandomSource r, Vec3 center, double radius) {
        double a = r.nextDouble() * Math.PI * 2;
        // The square root makes the density uniform per area. Without it, points crowd the center.
        // Half of all points land within radius / √2.
        double dd = radius * Math.sqrt(r.nextDouble());
        return center.add(Math.cos(a) * dd, 0, Math.sin(a) * dd);
    }

    /** Receives each path chunk's endpoints and arc-lengths from {@link #walkSegments}. */
    @FunctionalInterface
    private interface BraidSink {
        void segment(Vec3 p0, Vec3 p1, double a0, double a1);
    }
}
