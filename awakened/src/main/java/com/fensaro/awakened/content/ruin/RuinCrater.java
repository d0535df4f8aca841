package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.terrain.CarveReads;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A planned crater around the caster: the blocks to carve, grouped into waves by tick, and the pillar of
 * blocks under the caster. Planned in slices by {@link Planner}, so the scan can be spread over ticks.
 */
record RuinCrater(
        double radius,
        int depth,
        /** The block level under the caster's feet. */
        int groundY,
        /** Highest block any wave carves. */
        int topY,
        Map<Integer, List<BlockPos>> waves,
        /** Blocks of the columns under the caster, from their ground top down to the dig depth. */
        List<BlockPos> pillar) {

    /**
     * The rim's shape: three sines with random phases make the circle an irregular boundary, wobbling the
     * radius by up to 12% either way.
     */
    private static final class Rim {
        private final double phaseA;
        private final double phaseB;
        private final double phaseC;

        Rim(net.minecraft.util.RandomSource random) {
            this.phaseA = random.nextDouble() * 2 * Math.PI;
            this.phaseB = random.nextDouble() * 2 * Math.PI;
            this.phaseC = random.nextDouble() * 2 * Math.PI;
        }

        /** Multiplier on the dialed radius along this bearing. */
        double scale(double bearing) {
            // The weights 0.5, 0.3 and 0.2 add up to 1, so the sum stays within -1 to 1 and the
            // scale within 0.88 to 1.12.
            double sum = 0.5 * Math.sin(3.0 * bearing + phaseA) + 0.3 * Math.sin(5.0 * bearing + phaseB)
                    + 0.2 * Math.sin(9.0 * bearing + phaseC);
            return 1.0 + 0.12 * sum;
        }
    }

    /** The lowest carved y per affected column. */
    Map<Long, Integer> restingFloors() {
        Map<Long, Integer> floors = new HashMap<>();
        // Keeps the smallest y per column key. Columns that no wave carves get no entry.
        waves.values().forEach(wave -> wave.forEach(pos -> floors.merge(
                RuinGroundFx.columnKey(pos), pos.getY(), Math::min)));
        return floors;
    }

    /**
     * Start planning a crater. Feed it {@link Planner#scan} slices, then call {@link Planner#finish}, which
     * reads whatever is left and fits the result.
     */
    static Planner plan(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos feet,
            double radius, int depth, long seed, CarveReads reads) {
        return new Planner(level, feet, radius, depth, seed, reads);
    }

    /**
     * The crater, scanned in slices: each {@link #scan} call reads the next cells of the square window
     * around the caster, and {@link #finish} fits the scanned columns into the block budget.
     */
    static final class Planner {
        private static final int PROBE_POINTS = 8;

        private final net.minecraft.server.level.ServerLevel level;
        private final net.minecraft.core.BlockPos feet;
        private final double radius;
        private final int depth;
        private final int ground;
        private final int reach;
        private final int side;
        private final double farthest;
        private final Rim rim;
        private final CarveReads reads;
        private final List<Column> columns = new ArrayList<>();
        private final List<net.minecraft.core.BlockPos> pillar = new ArrayList<>();
        private final net.minecraft.core.BlockPos.MutableBlockPos probe = new net.minecraft.core.BlockPos.MutableBlockPos();
        private int cursor;

        private Planner(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos feet,
                double radius, int depth, long seed, CarveReads reads) {
            this.level = level;
            this.feet = feet.immutable();
            this.radius = radius;
            this.depth = depth;
            this.ground = feet.getY() - 1;
            // Covers the widest rim (1.12 times the radius) plus a cell. For example, radius 10
            // gives ceil(11.2) + 1 = 13, so side is 27 and the window has 729 cells.
            this.reach = (int) Math.ceil(radius * 1.12) + 1;
            this.side = 2 * reach + 1;
            // This is the largest rimAt can be, so d / farthest stays at or under 1 and rings run
            // from 0 to 50.
            this.farthest = radius * 1.12 + 0.5;
            this.rim = new Rim(net.minecraft.util.RandomSource.create(seed));
            this.reads = reads;
        }

        /** Columns the window still needs read. */
        int left() {
            return side * side - cursor;
        }

        /** Read up to this many cells (or what is left); no-op once the window is whole. */
        void scan(int cells) {
            // Clamped to the window, so cursor never passes side * side and left() never goes
            // negative.
            int end = Math.min(side * side, cursor + Math.max(0, cells));
            while (cursor < end) {
                int cell = cursor++;
                // Row-major order: with reach 13 and side 27, cell 0 is (-13, -13) and cell 728 is
                // (13, 13).
                scanColumn(cell / side - reach, cell % side - reach);
            }
        }

        /**
         * Whether the crater may carve: true as soon as a probed surface block is allowed, and also when no
         * loaded probe found any solid surface at all.
         */
        boolean mayRot() {
            int solid = 0;
            for (int ring = 0; ring <= 2; ring++) {
                int count = ring == 0 ? 1 : PROBE_POINTS;
                // Ring 0 is the centre alone. Ring 1 sits at half the radius and ring 2 at 0.9 of
                // it.
                double at = ring == 0 ? 0.0 : radius * (ring == 1 ? 0.5 : 0.9);
                for (int i = 0; i < count; i++) {
                    // Ring 2 is turned half a step (22.5 degrees with 8 points) against ring 1.
                    // The centre's bearing does not matter because its distance is 0.
                    double bearing = (i + 0.5 * (ring - 1)) * Math.PI * 2 / count;
                    int x = feet.getX() + (int) Math.round(Math.cos(bearing) * at);
                    int z = feet.getZ() + (int) Math.round(Math.sin(bearing) * at);
                    // Unloaded probes are skipped and do not count toward solid.
                    if (!level.isLoaded(probe.set(x, ground, z))) {
                        continue;
                    }
                    int surface = surface(x, z);
                    if (reads.state(probe.set(x, surface, z)).isAir()) {
                        continue;
                    }
                    solid++;
                    // probe still points at the surface block just read.
                    if (reads.allows(probe)) {
                        return true;
                    }
                }
            }
            // True when every loaded probe hit air, or when no probe was loaded.
            return solid == 0;
        }

        /** Read the rest of the window and fit the crater. */
        RuinCrater finish() {
            scan(left());
            // Scanning the rest first means fit always sees every column of the window.
            return fit(radius, depth, ground, columns, pillar);
        }

        private void scanColumn(int dx, int dz) {
            double d = Math.sqrt(dx * dx + dz * dz);
            // The extra 0.5 keeps cells whose centre lies on the boundary.
            double rimAt = radius * rim.scale(Math.atan2(dz, dx)) + 0.5;
            if (d > rimAt) {
                return;
            }
            int x = feet.getX() + dx;
            int z = feet.getZ() + dz;
            // Unloaded columns add nothing: no column and no pillar blocks.
            if (!level.isLoaded(probe.set(x, ground, z))) {
                return;
            }
            int half = 1;
            // Covers the 3x3 columns around the feet.
            boolean underCaster = Math.abs(dx) <= half && Math.abs(dz) <= half;
            // WORLD_SURFACE gives the y above the top non-air block, so minus one is that block.
            int worldTop = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            double e = Math.min(1.0, d / rimAt);
            // Ellipsoid profile, at least 1 deep. For example, depth 8 at e = 0.6 gives 8 * 0.8 =
            // 6.4, which rounds to 6. The caster's columns always get the full depth.
            int columnDepth = underCaster ? depth : Math.max(1, (int) Math.round(depth * Math.sqrt(1.0 - e * e)));
            // The caster's columns are ring 0, so they are dealt first.
            int ring = underCaster ? 0 : (int) Math.round(d / farthest * 50.0);

            int groundTop = surface(x, z);
            // Held: something with collision stands right on top of the ground.
            int surface = groundTop + 1;
            BlockState atSurface = reads.state(probe.set(x, surface, z));
            boolean held = !atSurface.getCollisionShape(level, probe).isEmpty();

            // Solid blocks top-down, from the scan ceiling down to the column's depth.
            IntArrayList solids = new IntArrayList();
            boolean tree = false;
            // Capped at 32 above the ground, the same as fit's starting window.
            int scanTop = Math.min(worldTop, ground + 32);
            int bottom = ground - columnDepth;
            // Collected top-down, so solids and everything take copies from it stay highest first.
            for (int y = scanTop; y > bottom; y--) {
                BlockState state = reads.state(probe.set(x, y, z));
                if (state.isAir()) {
                    continue;
                }
                solids.add(y);
                tree |= y > groundTop && (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES));
            }
            if (!solids.isEmpty()) {
                // Only the column's topmost solid is run past the carve rules here.
                if (!reads.allows(probe.set(x, solids.getInt(0), z))) {
                    return;
                }
            }
            if (underCaster) {
                for (int y = groundTop; y > ground - depth; y--) {
                    pillar.add(new BlockPos(x, y, z));
                }
            }
            // A tree above the ground within 6 blocks of the rim.
            boolean rimTree = tree && !underCaster && rimAt - d < 6.0;
            columns.add(new Column(x, z, ring, groundTop, worldTop, columnDepth, held, underCaster, rimTree,
                    solids));
        }

        /** Highest non-air block from two above the ground down to the dig depth; the ground level if none. */
        private int surface(int x, int z) {
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            // Looks from two above the ground down to ground - depth + 1.
            for (int y = ground + 2; y > ground - depth; y--) {
                if (!reads.state(p.set(x, y, z)).isAir()) {
                    return y;
                }
            }
            return ground;
        }


    }

    /**
     * The one fit: lower the height cap above the ground first, then scale the dig depth down, until the
     * block budget holds; then deal the columns into waves, nearest ring first.
     */
    private static RuinCrater fit(
            double radius, int depth, int ground, List<Column> columns, List<BlockPos> pillar) {
        // At most 150000 blocks are carved.
        int budget = Math.min(150000, 262144);
        int windowAbove = 32;
        double taperScale = 1.0;
        // Lowers the window in steps of 4 (32, 28, ... 0), recounting every column on each pass.
        while (windowAbove > 0 && count(columns, ground, ground + windowAbove, taperScale) > budget) {
            windowAbove = Math.max(0, windowAbove - 4);
        }
        // Then shrinks the dig depth in steps of 0.125, down to no less than 0.25. If the count is
        // still over budget, the deal below stops at the budget.
        while (taperScale > 0.25 && count(columns, ground, ground + windowAbove, taperScale) > budget) {
            taperScale -= 0.125;
        }
        List<Column> byRing = new ArrayList<>(columns);
        // Nearest rings first, so a budget cut drops the outermost columns.
        byRing.sort(java.util.Comparator.comparingInt(Column::ring));
        Map<Integer, List<BlockPos>> waves = new TreeMap<>();
        int blocks = 0;
        int topY = ground;
        int waveDivisor = Math.max(1, 2);
        IntArrayList taken = new IntArrayList();
        for (Column column : byRing) {
            taken.clear();
            column.take(ground, ground + windowAbove, taperScale, taken);
            if (taken.isEmpty()) {
                continue;
            }
            // Stops outright: no later column is dealt, even a smaller one that would fit.
            if (blocks + taken.size() > budget) {
                break;
            }
            blocks += taken.size();
            // taken is top-down, so index 0 is the column's highest block.
            int waveTop = taken.getInt(0);
            topY = Math.max(topY, waveTop);
            for (int i = 0; i < taken.size(); i++) {
                int y = taken.getInt(i);
                int below = waveTop - Math.max(y, column.groundTop());
                // Blocks below groundTop share one delay. For example, ring 10, waveTop 70,
                // groundTop 64: y = 66 gives 10 + round(1.0) = 11, and y = 60 gives 10 +
                // round(1.5) = 12.
                int tick = column.ring() + (int) Math.round(Math.max(0, below) * 0.25);
                // Ticks are bucketed to even numbers, so 11 lands in wave 10.
                waves.computeIfAbsent(tick / waveDivisor * waveDivisor, t -> new ArrayList<>())
                        .add(new BlockPos(column.x(), y, column.z()));
            }
        }
        return new RuinCrater(radius, depth, ground, topY, waves, pillar);
    }

    /**
     * windowAbove here is an absolute y, not a height above the ground.
     */
    private static int count(List<Column> columns, int ground, int windowAbove, double taperScale) {
        IntArrayList scratch = new IntArrayList();
        int blocks = 0;
        for (Column column : columns) {
            scratch.clear();
            column.take(ground, windowAbove, taperScale, scratch);
            blocks += scratch.size();
        }
        return blocks;
    }

    private record Column(int x, int z, int ring, int groundTop, int worldTop, int depth,
            boolean held, boolean underCaster, boolean rimTree, IntArrayList solids) {

        /** Drop this column onto the buffer: the scanned solids from its break height down to its depth. */
        void take(int ground, int windowAbove, double taperScale, IntArrayList out) {
            int taper = Math.max(1, (int) Math.round(depth * taperScale));
            // The caster's columns keep their ground; only what stands above it is taken.
            int lowest = underCaster ? groundTop + 1 : ground - taper + 1;
            int breakAt;
            // windowAbove is an absolute y (ground plus the window).
            if (worldTop > windowAbove || rimTree) {
                // Too tall or a tree at the rim: take nothing above the ground, and nothing at all if
                // something stands on it.
                if (held) {
                    return;
                }
                breakAt = groundTop;
            } else {
                breakAt = worldTop;
            }
            for (int i = 0; i < solids.size(); i++) {
                int y = solids.getInt(i);
                // Both bounds are inclusive.
                if (y <= breakAt && y >= lowest) {
                    out.add(y);
                }
            }
        }
    }
}
