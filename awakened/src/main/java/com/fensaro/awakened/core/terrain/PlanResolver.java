/*
 * Resolves a carve plan in three passes over one map from position to wave. First it collects the
 * plan's cells and widens the set with collision-free blocks just above column tops and the
 * partner halves of double blocks. Next it decides which cells stay put and raises per-column
 * floors. Last it filters the cells and packs the survivors. The order matters: the floors come
 * from the skipped set and the kept cells, and guardColumns reads those floors before raising them
 * further.
 */
package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.core.TeleportUtil;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Turns a {@link CarvePlan} into the form a carve runs on: the cells of each wave,
 * sorted top down, the column floors below which nothing is carved, and the bounds.
 */
final class PlanResolver {
    private PlanResolver() {}

    /**
     * waveTicks[w] is the tick of waves[w], and each wave holds packed positions, highest Y first.
     * floors maps a column key to the lowest Y that may be carved, with Integer.MIN_VALUE meaning
     * no floor. The min and max fields bound positions and are all zero when nothing is left.
     */
    record Resolved(
        int[] waveTicks,
        long[][] waves,
        Long2IntOpenHashMap floors,
        LongSet positions,
        int size,
        int minX, int minY, int minZ, int maxX, int maxY, int maxZ
    ) {
        boolean isEmpty() {
            return this.size == 0;
        }
    }

    static Resolved resolve(ServerLevel level, @Nullable ServerPlayer actor, CarvePlan plan, @Nullable CarveReads given) {
        // Given reads are reused only when they match this level and actor; otherwise fresh ones
        // are built.
        CarveReads reads = given != null && given.isFor(level, actor)
            ? given
            : new CarveReads(level, actor);

        // putIfAbsent keeps the earliest wave for a cell listed twice, and kept cells never enter.
        // Example: a cell listed in waves 0 and 2 is carved in wave 0.
        Long2IntLinkedOpenHashMap waveOf = new Long2IntLinkedOpenHashMap();
        for (int w = 0; w < plan.waves.size(); w++) {
            for (long pos : plan.waves.get(w).positions()) {
                if (!plan.keep.contains(pos)) {
                    waveOf.putIfAbsent(pos, w);
                }
            }
        }
        // Tops are taken before loose tops join, so each column gains at most one extra cell above
        // it.
        Long2IntOpenHashMap tops = columnTops(waveOf);
        addLooseTops(level, reads, plan.keep, waveOf, tops);
        addPartners(reads, plan.keep, waveOf);

        // Skipping runs after partners have joined, so a half that stays can pull its partner out
        // too.
        LongSet skipped = skipped(level, reads, plan.keep, waveOf);

        // A column's floor becomes one above its highest skipped or kept cell, so nothing below a
        // cell that stays is carved. Example: a kept cell at Y 64 gives floor 65, which drops Y 63
        // while Y 65 may still go.
        Long2IntOpenHashMap floors = new Long2IntOpenHashMap();
        floors.defaultReturnValue(Integer.MIN_VALUE);
        LongSet floorSources = new LongOpenHashSet(skipped);
        floorSources.addAll(plan.keep);
        floorSources.forEach(pos -> raise(floors, pos));
        guardColumns(level, reads, waveOf, skipped, floors);

        List<LongArrayList> kept = new ArrayList<>();
        plan.waves.forEach(w -> kept.add(new LongArrayList()));
        for (Long2IntMap.Entry e : waveOf.long2IntEntrySet()) {
            long pos = e.getLongKey();
            if (skipped.contains(pos)) {
                continue;
            }
            if (BlockPos.getY(pos) < floors.get(TerrainColumns.key(pos))) {
                continue;
            }
            // Cells that are already air are left out here, though they still shaped the column
            // tops and the support search box.
            if (reads.state(BlockPos.of(pos)).isAir()) {
                continue;
            }
            kept.get(e.getIntValue()).add(pos);
        }
        return pack(plan, kept, floors);
    }

    /**
     * Gives the highest Y per column over every planned cell, air included; Integer.MIN_VALUE
     * stands for a column with no entry.
     */
    private static Long2IntOpenHashMap columnTops(Long2IntLinkedOpenHashMap waveOf) {
        Long2IntOpenHashMap tops = new Long2IntOpenHashMap();
        tops.defaultReturnValue(Integer.MIN_VALUE);
        waveOf.keySet().forEach(pos -> {
            long column = TerrainColumns.key(pos);
            tops.put(column, Math.max(tops.get(column), BlockPos.getY(pos)));
        });
        return tops;
    }

    /**
     * A non-air block without collision standing right above a column's top joins the
     * carve in the top's wave, and becomes the column's new top.
     */
    private static void addLooseTops(
        ServerLevel level, CarveReads reads, LongSet keep, Long2IntLinkedOpenHashMap waveOf, Long2IntOpenHashMap tops
    ) {
        for (Long2IntMap.Entry column : tops.long2IntEntrySet()) {
            BlockPos top = BlockPos.of(column.getLongKey()).atY(column.getIntValue());
            BlockPos above = top.above();
            long packed = above.asLong();
            // A cell above the top that is already planned or kept is left alone.
            if (waveOf.containsKey(packed) || keep.contains(packed)) {
                continue;
            }
            BlockState state = reads.state(above);
            if (!state.isAir() && state.getCollisionShape(level, above).isEmpty()) {
                // The new cell takes the top's wave. Example: a column top at Y 70 in wave 2, with
                // a collision-free non-air block at Y 71, puts that block in wave 2 and makes 71
                // the new top.
                waveOf.put(packed, waveOf.get(top.asLong()));
                column.setValue(above.getY());
            }
        }
    }

    /** Both halves of a double block ride in the same, earlier, wave unless the partner is kept. */
    private static void addPartners(CarveReads reads, LongSet keep, Long2IntLinkedOpenHashMap waveOf) {
        // The keys are copied first because the loop adds partners to the map it walks; partners
        // added here are not visited again.
        for (long pos : waveOf.keySet().toLongArray()) {
            BlockPos at = BlockPos.of(pos);
            BlockState state = reads.state(at);
            if (!TerrainSafety.isDouble(state)) {
                continue;
            }
            long partner = TerrainSafety.partner(at, state).asLong();
            if (keep.contains(partner)) {
                continue;
            }
            // Example: a lower half in wave 3 and an upper half in wave 1 both end in wave 1. A
            // partner that was not yet planned joins in this cell's wave.
            int wave = waveOf.containsKey(partner)
                ? Math.min(waveOf.get(partner), waveOf.get(pos))
                : waveOf.get(pos);
            waveOf.put(pos, wave);
            waveOf.put(partner, wave);
        }
    }

    /**
     * The cells that stay put: hanging supports, blocks that may not be taken, cells whose
     * column top the reads do not allow, and halves whose partner stays.
     */
    private static LongSet skipped(
        ServerLevel level, CarveReads reads, LongSet keep, Long2IntLinkedOpenHashMap waveOf
    ) {
        // The search box covers every planned cell. Each max gets one added because a block spans
        // a full unit from its corner.
        int[] box = bounds(waveOf.keySet());
        LongSet supports = HangingSupports.in(
            level, new AABB(box[0], box[1], box[2], box[3] + 1, box[4] + 1, box[5] + 1)
        );

        // Holds the highest non-air planned Y per column, the one position the reads are asked
        // about for the whole column.
        Long2IntOpenHashMap solidTops = new Long2IntOpenHashMap();
        solidTops.defaultReturnValue(Integer.MIN_VALUE);
        for (long pos : waveOf.keySet()) {
            if (!reads.state(BlockPos.of(pos)).isAir()) {
                long column = TerrainColumns.key(pos);
                solidTops.put(column, Math.max(solidTops.get(column), BlockPos.getY(pos)));
            }
        }

        LongSet skipped = new LongOpenHashSet();
        for (long pos : waveOf.keySet()) {
            BlockPos at = BlockPos.of(pos);
            BlockState state = reads.state(at);
            if (state.isAir()) {
                continue;
            }
            // The reads check runs on the column's highest solid planned cell, so one refusal
            // there skips every solid cell of that column.
            BlockPos top = at.atY(solidTops.get(TerrainColumns.key(pos)));
            if (supports.contains(pos)
                || !TerrainSafety.canTake(level, at, state)
                || !reads.allows(top)) {
                skipped.add(pos);
                // The partner is skipped as well, so a double block never loses only one half.
                if (TerrainSafety.isDouble(state)) {
                    skipped.add(TerrainSafety.partner(at, state).asLong());
                }
            } else if (TerrainSafety.isDouble(state)
                && keep.contains(TerrainSafety.partner(at, state).asLong())) {
                // A half whose partner is kept stays with it.
                skipped.add(pos);
            }
        }
        return skipped;
    }

    /**
     * Raises the floor above a column's carved cells when a falling block sits on top of
     * them, when they reach within four blocks of the world bottom, or when nothing solid
     * lies within four blocks below them.
     */
    private static void guardColumns(
        ServerLevel level, CarveReads reads, Long2IntLinkedOpenHashMap waveOf, LongSet skipped,
        Long2IntOpenHashMap floors
    ) {
        // Holds the top and bottom of the cells that will really be carved in each column; skipped
        // cells, cells below the floor and air do not count.
        Long2IntOpenHashMap tops = new Long2IntOpenHashMap();
        Long2IntOpenHashMap bottoms = new Long2IntOpenHashMap();
        tops.defaultReturnValue(Integer.MIN_VALUE);
        bottoms.defaultReturnValue(Integer.MAX_VALUE);
        for (long pos : waveOf.keySet()) {
            long column = TerrainColumns.key(pos);
            int y = BlockPos.getY(pos);
            if (skipped.contains(pos) || y < floors.get(column) || reads.state(BlockPos.of(pos)).isAir()) {
                continue;
            }
            tops.put(column, Math.max(tops.get(column), y));
            bottoms.put(column, Math.min(bottoms.get(column), y));
        }

        int worldBottom = TeleportUtil.minY(level);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Long2IntMap.Entry column : tops.long2IntEntrySet()) {
            long key = column.getLongKey();
            BlockPos top = BlockPos.of(key).atY(column.getIntValue());
            int bottom = bottoms.get(key);
            // A falling block right above the top would drop into the hole. A bottom less than
            // four above the world's lowest Y is also unsafe. Example: with a world bottom of -64,
            // a bottom at -61 gives 3 and is unsafe.
            boolean unsafe = reads.state(top.above()).getBlock() instanceof FallingBlock
                || bottom - worldBottom < 4;
            if (!unsafe) {
                boolean floor = false;
                // Checks up to four cells below the bottom for anything with collision; the loop
                // stops at the first hit.
                for (int d = 1; d <= 4 && !floor; d++) {
                    probe.set(top.getX(), bottom - d, top.getZ());
                    floor = !reads.state(probe).getCollisionShape(level, probe).isEmpty();
                }
                unsafe = !floor;
            }
            if (unsafe) {
                // The floor becomes top + 1, which drops every carved cell of the column. Example:
                // a top at Y 70 sets the floor to 71.
                raise(floors, top.asLong());
            }
        }
    }

    /**
     * Floors only move up: the result is the larger of the old floor and Y + 1.
     */
    static void raise(Long2IntOpenHashMap floors, long pos) {
        long column = TerrainColumns.key(pos);
        floors.put(column, Math.max(floors.get(column), BlockPos.getY(pos) + 1));
    }

    private static Resolved pack(CarvePlan plan, List<LongArrayList> kept, Long2IntOpenHashMap floors) {
        int[] ticks = new int[kept.size()];
        long[][] waves = new long[kept.size()][];
        LongOpenHashSet all = new LongOpenHashSet();
        for (int w = 0; w < kept.size(); w++) {
            // kept has one list per plan wave, even an empty one, so the indexes line up with the
            // plan's ticks.
            ticks[w] = plan.waves.get(w).atTick();
            LongArrayList list = kept.get(w);
            // Sorts by Y, highest first, so each wave's cells run top down.
            list.sort((a, b) -> Integer.compare(BlockPos.getY(b), BlockPos.getY(a)));
            waves[w] = list.toLongArray();
            all.addAll(list);
        }
        int[] b = bounds(all);
        // size counts the distinct cells across all waves.
        return new Resolved(ticks, waves, floors, all, all.size(), b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /**
     * Returns minX, minY, minZ, maxX, maxY, maxZ in that order; an empty collection gives all
     * zeros rather than the sentinel extremes.
     */
    private static int[] bounds(LongCollection positions) {
        if (positions.isEmpty()) {
            return new int[6];
        }
        int[] b = {
            Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE
        };
        var it = positions.iterator();
        while (it.hasNext()) {
            long pos = it.nextLong();
            b[0] = Math.min(b[0], BlockPos.getX(pos));
            b[1] = Math.min(b[1], BlockPos.getY(pos));
            b[2] = Math.min(b[2], BlockPos.getZ(pos));
            b[3] = Math.max(b[3], BlockPos.getX(pos));
            b[4] = Math.max(b[4], BlockPos.getY(pos));
            b[5] = Math.max(b[5], BlockPos.getZ(pos));
        }
        return b;
    }
}
