/*
 * Computes, on the server, the cells and shards of a glacier or of a shard burst as plain data
 * that GlacierEntity copies. build runs body first, which scans a square of columns around the
 * origin and keeps those inside the forward cone that have ground below their stepped top. It
 * fills each kept column with voxels and records it in cells, and its top and delay in tops. Only
 * if some column was filled does spikes run, and every spike placed on the ice looks up tops, so
 * the order matters. Positions are relative to origin, and delays count ticks after the cast.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.AimUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The shape of a glacier: a stepped mass of ice filling a 60° forward cone out to 20 blocks, grown
 * over the ground toward where the caster looked, rising toward the far edge and sloping down at the
 * flanks, each column running down to its own ground. Shards stand on top of it and around its base.
 * {@link #burst} builds a ring of shards flying out of a single point instead.
 */
final class GlacierShape {

    /**
     * Kind codes stored in Voxel.kind; their order matches GlacierEntity.KINDS.
     */
    static final int PACKED = 0, BLUE = 1, CLEAR = 2;

    private static final double REACH = 20.0;
    private static final double HALF_ANGLE = Math.toRadians(30.0); // the 60°-wide forward frost cone
    private static final int SURGE_TICKS = 12;   // ticks the build front takes to reach the rim
    private static final double RISE = 0.5;      // half a block per block of forward reach
    private static final double SHOULDER = 3.5;  // lateral blocks over which the flanks slope down
    private static final int MAX_DEPTH = 12;     // a column reaches at most this far below its top

    final BlockPos origin;

    /** One cell of the glacier, relative to the origin: position, kind, whether it is a half block,
     *  and how many ticks after the cast it appears. */
    record Voxel(int x, int y, int z, int kind, boolean half, int delay) {}

    /** A shard: base position relative to the origin, cone axis, length and radius, roll, the tick
     *  it appears at, and whether it is clear ice. */
    record Shard(float x, float y, float z, float dx, float dy, float dz,
                 float length, float radius, float roll, int delay, boolean clear) {}

    /** A footprint column: its world-space ground point, the ice height above it, and its build delay. */
    record Cell(Vec3 feet, float height, int delay) {}

    final List<Voxel> voxels = new ArrayList<>();
    /** Footprint columns in build order. */
    final List<Cell> cells = new ArrayList<>();
    /** The shards in the order they were added. */
    final List<Shard> shards = new ArrayList<>();

    /** Builder state: voxels by cell key, and per column key its stepped top (half-blocks above origin.y) and delay. */
    private final Map<Long, Voxel> placed = new HashMap<>();
    private final Map<Long, int[]> tops = new HashMap<>();

    private GlacierShape(BlockPos origin) { this.origin = origin; }

    /** A burst of ice: {@code count} jittered shards radiating from {@code center} all around it,
     *  tipped up off the horizontal. */
    static GlacierShape burst(net.minecraft.world.phys.Vec3 center, int count, double length, double radius, net.minecraft.util.RandomSource rng) {
        // Shard positions are stored relative to the corner of the block that contains center.
        BlockPos origin = BlockPos.containing(center);
        GlacierShape g = new GlacierShape(origin);
        net.minecraft.world.phys.Vec3 rel = center.subtract(origin.getX(), origin.getY(), origin.getZ());
        // Stratified around the full circle, tilted 25–95° off vertical, their lengths and radii jittered.
        double base = rng.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            // Each shard gets its own 1/count slice of the circle and is jittered within the first
            // half of it. With count 4, the azimuths fall in the first halves of four 90° quarters
            // after base.
            double az = base + (i + rng.nextDouble() * 0.5) / count * Math.PI * 2.0;
            double tilt = Math.toRadians(25.0 + rng.nextDouble() * 70.0);
            // Tilt is measured from straight up, so 25° points steeply upward and 95° dips just
            // below the horizontal.
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(Math.cos(az) * Math.sin(tilt), Math.cos(tilt), Math.sin(az) * Math.sin(tilt));
            // Pulled back 0.3 along the direction so each shard starts just behind the centre
            // point.
            net.minecraft.world.phys.Vec3 base2 = rel.subtract(dir.scale(0.3));
            double len = length * (0.7 + rng.nextDouble() * 0.6);
            g.shards.add(new Shard((float) base2.x, (float) base2.y, (float) base2.z, (float) dir.x, (float) dir.y, (float) dir.z,
                    (float) len, (float) (radius * (0.8 + rng.nextDouble() * 0.4)), rng.nextFloat() * 60.0f,
                    i % 3, false));
        }
        return g;
    }

    static GlacierShape build(ServerLevel level, BlockPos origin, Vec3 forward, RandomSource rng) {
        GlacierShape g = new GlacierShape(origin);
        g.body(level, forward);
        if (!g.cells.isEmpty()) g.spikes(level, forward, rng);
        return g;
    }

    private void body(ServerLevel level, Vec3 f) {
        // Horizontal perpendicular to forward. When forward is a horizontal unit vector, d and lat
        // are the column's forward and sideways distances in blocks.
        Vec3 right = new Vec3(-f.z, 0, f.x);
        int span = (int) REACH + 1;
        for (int x = -span; x <= span; x++) {
            for (int z = -span; z <= span; z++) {
                double dx = x, dz = z;
                double d = dx * f.x + dz * f.z;
                double lat = dx * right.x + dz * right.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                // Only columns ahead of the caster, within reach and inside the forward cone get ice.
                if (d < 1.0 || r > REACH || Math.abs(Math.atan2(lat, d)) > HALF_ANGLE) continue;
                double angle = Math.abs(Math.atan2(lat, d));
                double edgeFade = 1.0 - 0.35 * angle / HALF_ANGLE;
                // The flanks slope down over the last few blocks before the cone's edge.
                double shoulder = Mth.clamp((HALF_ANGLE - angle) * r / SHOULDER, 0.0, 1.0);
                // Smoothstep of the ratio. (HALF_ANGLE - angle) * r approximates the sideways
                // distance to the cone's edge, so columns 3.5 or more blocks inside the edge keep
                // the full factor of 1.
                shoulder = shoulder * shoulder * (3.0 - 2.0 * shoulder);
                // The height rises half a block per whole block forward. On the axis at d = 10
                // this gives (0.5 + 0.5 * 9) * 1 * 1 = 5 blocks, so topHalves is 10; near the
                // cone's edge the multiplier can fall to 0.65 * 0.3.
                double topD = (RISE + RISE * Math.floor(d - 1.0)) * edgeFade * (0.3 + 0.7 * shoulder);
                // The ice's own stepped top, in half-blocks above origin.y
                int topHalves = Math.max(1, (int) Math.floor(topD * 2.0));
                double topY = origin.getY() + topHalves / 2.0;
                // The ground under this column; skip it if there is none below the top.
                Vec3 probe = new Vec3(origin.getX() + 0.5 + x, topY + 2.0, origin.getZ() + 0.5 + z);
                Optional<Vec3> ground = AimUtil.groundedPositionIfFound(level, probe);
                if (ground.isEmpty() || ground.get().y >= topY) continue;
                // The column starts at its ground, but never more than MAX_DEPTH below its top.
                int floorY = Math.max((int) Math.floor(ground.get().y), (int) Math.floor(topY) - MAX_DEPTH);
                // The build front sweeps out from the centre to the rim.
                int delay = (int) Math.round(Math.min(r / REACH, 1.0) * SURGE_TICKS);
                int fullTop = (int) Math.floor(topY);
                // topY always lies on a half-block step, so this holds exactly when topHalves is
                // odd; that upper half becomes a packed half block.
                boolean half = topY - fullTop > 0.25;
                for (int y = floorY; y < fullTop; y++) {
                    // The top full layer is always packed. Below it, about one layer in five,
                    // staggered by x and z, is packed and the rest are blue.
                    int kind = y == fullTop - 1 || Math.floorMod(y + x * 3 + z * 7, 5) == 0 ? PACKED : BLUE;
                    // Each column grows upward, one tick later for every three layers above its
                    // floor.
                    add(x, y - origin.getY(), z, kind, false, delay + (y - floorY) / 3);
                }
                if (half) add(x, fullTop - origin.getY(), z, PACKED, true, delay + (fullTop - floorY) / 3);
                cells.add(new Cell(new Vec3(origin.getX() + x + 0.5, floorY, origin.getZ() + z + 0.5),
                        (float) (topY - floorY), delay));
                // Spikes read this entry to stand on the column's top and to appear after the
                // column does.
                tops.put(key(x, z), new int[]{topHalves, delay});
            }
        }
    }

    // ---- shards ----

    private void spikes(ServerLevel level, Vec3 f, RandomSource rng) {
        // LONG spikes: a fan along the aim, each rising from the ice top of its own column.
        for (int deg = -20; deg <= 20; deg += 8) {
            // The six angles -20, -12, -4, 4, 12, 20 each get one long spike. t grows from 0.2 to
            // 1 toward the ends, shortening the outer spikes.
            double t = Math.abs(deg) / 20.0;
            // Each spike leans 1.2 times its position angle, so the fan splays outward.
            Vec3 dir = f.yRot((float) Math.toRadians(deg * 1.2));
            spike(f.yRot((float) Math.toRadians(deg)).scale(14.5), (21.0 - 6.0 * t) * (0.85 + rng.nextDouble() * 0.3), 1.6, dir, 8.0 + rng.nextDouble() * 10, rng, false);
        }
        // The crown: slimmer spikes scattered across the middle of the glacier.
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians((rng.nextDouble() * 2.0 - 1.0) * 25.0);
            Vec3 dir = f.yRot((float) (a * 1.3));
            Vec3 at = f.yRot((float) a);
            spike(at.scale(11.0 + rng.nextDouble() * 8.0), 8.0 + rng.nextDouble() * 7.0, 0.7 + rng.nextDouble() * 0.4, dir, 12.0 + rng.nextDouble() * 22.0, rng, false);
        }
        // Shorter spikes along the far edge, shortest toward the flanks.
        for (int deg = -28; deg <= 28; deg += 4) {
            double t = Math.abs(deg) / 28.0;
            // Fifteen spikes set 17.5 to 18.5 blocks out, inside the cone; their base length falls
            // from 13 at the centre to 8 at ±28°.
            Vec3 at = f.yRot((float) Math.toRadians(deg)).scale(18.5 - rng.nextDouble());
            Vec3 dir = f.yRot((float) Math.toRadians(deg * 1.4));
            spike(at, (13.0 - 5.0 * t) * (0.7 + rng.nextDouble() * 0.6), 1.1 + rng.nextDouble() * 0.4, dir, 30.0 + rng.nextDouble() * 20.0, rng, false);
        }
        // THE JAGGED RING: short spikes just past the rim, standing on each column's own ground.
        for (double deg = -28.0; deg <= 28.0; deg += 3.5) {
            Vec3 dir = f.yRot((float) Math.toRadians((deg + (rng.nextDouble() - 0.5) * 3.0)));
            // Set 20.3 to 21.5 blocks out, beyond REACH, so they stand on the ground rather than
            // on the ice.
            Vec3 at = dir.scale(20.3 + rng.nextDouble() * 1.2);
            groundSpike(level, at, 3.0 + rng.nextDouble() * 4.0, 0.7 + rng.nextDouble() * 0.5, dir, 18.0 + rng.nextDouble() * 22, rng);
        }
        // SKIRT SHARDS: shards along both flanks just outside the cone, leaning outward, growing with distance.
        for (int sign = -1; sign <= 1; sign += 2) {
            // Two degrees past the half angle on each side, just outside the ice.
            Vec3 outer = f.yRot((float) (sign * (HALF_ANGLE + Math.toRadians(2.0))));
            Vec3 lean = f.yRot((float) (sign * Math.toRadians(75.0)));
            // Spaced 1.6 to 2.6 blocks apart; the height gains a quarter block per block of
            // distance.
            for (double r = 3.5; r <= REACH; r += 1.6 + rng.nextDouble()) {
                groundSpike(level, outer.scale(r),
                        2.0 + r * 0.25 + rng.nextDouble() * 2.5, 0.55 + rng.nextDouble() * 0.4, lean, 25.0 + rng.nextDouble() * 25.0, rng);
            }
        }
        // Taller, steeper shards on the ground along the rim.
        for (double deg = -26.0; deg <= 26.0; deg += 5.0) {
            Vec3 dir = f.yRot((float) Math.toRadians(deg + (rng.nextDouble() - 0.5) * 3.0));
            Vec3 at = dir.scale(20.1 + rng.nextDouble() * 0.5);
            groundSpike(level, at, 7.0 + rng.nextDouble() * 5.0, 0.9 + rng.nextDouble() * 0.5, dir, 8.0 + rng.nextDouble() * 14.0, rng);
        }
        // FACE SHARDS: two rows of shards jutting out of the front face at fractions of its height.
        for (double height : new double[]{0.3, 0.6}) {
            // The rows start at -22.5° and -21°, offsetting the upper row from the lower one.
            for (double deg = -24.0 + height * 5.0; deg <= 24.0; deg += 6.0) {
                Vec3 dir = f.yRot((float) Math.toRadians(deg + (rng.nextDouble() - 0.5) * 3.0));
                faceSpike(dir.scale(19.2), height, 4.0 + rng.nextDouble() * 4.0, 0.8 + rng.nextDouble() * 0.5, dir,
                        50.0 + rng.nextDouble() * 22.0, rng);
            }
        }
        // SPIRES: short spikes just inside each flank, leaning outward.
        for (int sign = -1; sign <= 1; sign += 2) {
            for (double r : new double[]{6.0, 10.5, 15.0}) {
                // Five degrees inside each flank, at three fixed distances.
                Vec3 at = f.yRot((float) (sign * (HALF_ANGLE - Math.toRadians(5.0)))).scale(r);
                Vec3 lean = f.yRot((float) (sign * Math.toRadians(70.0)));
                spike(at, 5.0 + rng.nextDouble() * 4.0, 0.9, lean, 45.0 + rng.nextDouble() * 15.0, rng, false);
            }
        }
        // SLIVERS: the smallest shards, clear ice, scattered toward the flanks.
        for (int i = 0; i < 16; i++) {
            double a = Math.toRadians((rng.nextBoolean() ? 1 : -1) * (16.0 + rng.nextDouble() * 12.0));
            Vec3 dir = f.yRot((float) a);
            spike(dir.scale(4.0 + rng.nextDouble() * 14.0), 2.0 + rng.nextDouble() * 2.5, 0.35 + rng.nextDouble() * 0.2, dir, 15.0 + rng.nextDouble() * 30.0, rng, true);
        }
    }

    /** A spike standing on the ice top of its column; skipped where that column has no ice. */
    private void spike(Vec3 at, double height, double radius, Vec3 lean, double tilt, RandomSource rng, boolean clear) {
        // Rounds the offset to the nearest column. A column with no ice has no entry in tops, so
        // the spike is dropped.
        int bx = Mth.floor(at.x + 0.5), bz = Mth.floor(at.z + 0.5);
        int[] top = tops.get(key(bx, bz));
        if (top == null) return;
        // The base sits one block below the ice top, and the spike appears four ticks after its
        // column.
        shard(new Vec3(bx + 0.5, top[0] / 2.0 - 1.0, bz + 0.5), top[1] + 4, height, radius, lean, tilt, rng, clear);
    }

    /** A shard jutting from the face of its column at the given fraction of that column's top,
     *  nudged slightly toward its lean; skipped where that column has no ice. */
    private void faceSpike(Vec3 at, double frac, double height, double radius, Vec3 lean, double tilt, RandomSource rng) {
        int bx = Mth.floor(at.x + 0.5), bz = Mth.floor(at.z + 0.5);
        int[] top = tops.get(key(bx, bz));
        if (top == null) return;
        Vec3 plane = new Vec3(lean.x, 0, lean.z).normalize();
        // The height is frac times the column's top above origin.y. The shard appears three ticks
        // after its column.
        shard(new Vec3(bx + 0.5 + plane.x * 0.2, (top[0] / 2.0) * frac,
                bz + 0.5 + plane.z * 0.2), top[1] + 3, height, radius, lean, tilt, rng, false);
    }

    /** A shard sunk slightly into the actual ground of its column; skipped where no ground is found
     *  within 6 blocks of the origin's height. */
    private void groundSpike(ServerLevel level, Vec3 at, double height, double radius, Vec3 lean, double tilt, RandomSource rng) {
        // Probes from four blocks above the origin's height.
        Vec3 probe = new Vec3(origin.getX() + 0.5 + at.x, origin.getY() + 4, origin.getZ() + 0.5 + at.z);
        Optional<Vec3> ground = AimUtil.groundedPositionIfFound(level, probe);
        if (ground.isEmpty() || Math.abs(ground.get().y - origin.getY()) > 6) return;
        // Sunk 0.6 into the ground. The fixed delay of 13 is one tick after SURGE_TICKS, when the
        // build front has reached the rim.
        shard(new Vec3(at.x + 0.5, ground.get().y - origin.getY() - 0.6, at.z + 0.5), 13, height, radius, lean, tilt, rng, false);
    }

    private void shard(Vec3 base, int delay, double length, double radius, Vec3 lean, double tilt, RandomSource rng, boolean clear) {
        double tiltRad = Math.toRadians(tilt); // tilt off straight-up, toward the lean plane
        Vec3 plane = new Vec3(lean.x, 0, lean.z).normalize();
        // A tilt of 0 points straight up and 90 points horizontally along the lean; a tilt of 45
        // with the lean along +x gives about (0.71, 0.71, 0).
        Vec3 dir = plane.scale(Math.sin(tiltRad)).add(0, Math.cos(tiltRad), 0).normalize();
        shards.add(new Shard((float) base.x, (float) base.y, (float) base.z, (float) dir.x, (float) dir.y, (float) dir.z,
                (float) length, (float) radius, 45f + (rng.nextFloat() - 0.5f) * 40f, delay, clear));
    }

    private void add(int x, int y, int z, int kind, boolean half, int delay) {
        // Combines the column key and y. The multiply by 1024 leaves 10 bits for y + 512.
        long k = key(x, z) * 1024 + (y + 512);
        Voxel had = placed.get(k);
        // An existing full cell always stays, and a half cell never replaces anything.
        if (had != null && (!had.half() || half)) return; // only a full block may replace a half one
        // A full block that replaces a half one keeps the earlier delay and, below, the earlier
        // list slot.
        Voxel v = new Voxel(x, y, z, kind, half, had != null ? had.delay() : delay);
        if (had != null) voxels.set(voxels.indexOf(had), v);
        else voxels.add(v);
        placed.put(k, v);
    }

    private static long key(int x, int z) {
        // Offsets by 512; z fills the low 20 bits and x the bits above, so x and z must stay
        // within -512..511 for keys to be unique.
        return ((long) (x + 512) << 20) | (z + 512);
    }
}
