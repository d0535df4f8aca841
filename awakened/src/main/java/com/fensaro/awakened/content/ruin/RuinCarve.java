package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.terrain.CarvePlan;
import com.fensaro.awakened.core.terrain.CarveReads;
import com.fensaro.awakened.core.terrain.Handle;
import com.fensaro.awakened.core.terrain.RemovedBlock;
import com.fensaro.awakened.core.terrain.TempTerrain;
import com.fensaro.awakened.core.terrain.TerrainDrops;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The carve of a ruin slam: waves of positions removed on a tick clock through {@link TempTerrain},
 * or, when terrain is {@linkplain #pretends() visual only}, a pretend carve that reports the same
 * waves against the live blocks without changing any.
 */
final class RuinCarve {
    /** Told as the carve happens: one call per wave carved. */
    interface Listener {
        void wave(List<RemovedBlock> blocks);
        /** A layer was restored (real carves only). */
        default void layer(int layer, List<RemovedBlock> blocks) {}
        /** A temporary carve that planned blocks has finished. */
        default void done() {}
    }

    /** One carve in flight: {@link #tick} drives the waves, {@link #carving} reports. */
    interface Run {
        /** The blocks this run cuts (kept positions and air left out). */
        int planned();

        /** Drives the waves: fires every wave now due. Call once per tick. */
        void tick(ServerLevel level);

        /** Whether some wave is still to come. */
        boolean carving();

        /** Calls the carve off and puts the face back at once. */
        void cancel();

        /** Stops any further waves. */
        void stop();
    }

    // ---- Builder --------------------------------------------------------------------------------

    private final TreeMap<Integer, List<BlockPos>> waves = new TreeMap<>();
    /**
     * Kept positions are stored as packed longs and unpacked again for the plan.
     */
    private final LongSet keep = new LongOpenHashSet();
    private int hold;
    private int rise;
    private boolean drops;
    @Nullable
    private CarveReads reads;

    /** True when ruin terrain is visual only: the carve only reports its waves and no block is changed. */
    static boolean pretends() {
        // Read on every call. start checks it once, so a run keeps its mode even if the setting
        // changes.
        return TempTerrain.visualOnly();
    }

    /** One wave: positions removed together at {@code atTick}. */
    RuinCarve wave(int atTick, Collection<BlockPos> positions) {
        // Waves given for the same tick merge into one.
        waves.computeIfAbsent(atTick, t -> new ArrayList<>()).addAll(positions);
        return this;
    }

    /** Never touch these positions. */
    RuinCarve keep(Collection<BlockPos> positions) {
        positions.forEach(p -> keep.add(p.asLong()));
        return this;
    }

    /** How long carved waves hold before they are restored, in ticks. */
    RuinCarve hold(int ticks) {
        this.hold = ticks;
        return this;
    }

    /** The plan's rise time, in ticks (see {@link CarvePlan}). */
    RuinCarve rise(int ticks) {
        this.rise = ticks;
        return this;
    }

    /**
     * Drops the removed blocks as if mined ({@link TerrainDrops#asMined}), on permanent carves only.
     */
    RuinCarve drops() {
        this.drops = true;
        return this;
    }

    /** A snapshot read instead of the live level when planning and counting the carve. */
    RuinCarve reads(CarveReads reads) {
        this.reads = reads;
        return this;
    }

    /**
     * Starts the carve: a {@linkplain #pretends() visual} run when terrain is visual only, else a
     * real carve through {@link TempTerrain}, permanent when terrain damage is allowed.
     */
    Run start(ServerLevel level, ServerPlayer actor, Listener listener) {
        // A pretend run ignores the actor, hold, rise and drops settings.
        if (pretends()) {
            return new Pretend(level, listener);
        }
        // Read once, so the whole run is either permanent or temporary.
        boolean permanent = TempTerrain.permanent();

        CarvePlan.Builder plan = CarvePlan.builder()
                .hold(hold)
                .rise(rise)
                .permanent(permanent);
        List<BlockPos> kept = new ArrayList<>(keep.size());
        keep.forEach(l -> kept.add(BlockPos.of(l)));
        plan.keep(kept);
        // The TreeMap hands waves to the plan in ascending tick order.
        waves.forEach(plan::wave);

        Handle handle = TempTerrain.carve(level, actor, plan.build(), reads)
                .onWaveRemoved((w, blocks) -> {
                    // A permanent carve really breaks the blocks, so they may drop.
                    if (permanent && drops) {
                        // Drops need both a permanent carve and drops() having been set.
                        TerrainDrops.asMined(level, actor, blocks);
                    }
                    listener.wave(blocks);
                })
                .onLayerRestored(listener::layer);
        // done() only for temporary carves that planned something.
        if (handle.planned() > 0 && !permanent) {
            // Permanent carves, empty plans and pretend runs never call done().
            handle.onFinished(listener::done);
        }

        return new Real(handle);
    }

    private record Real(Handle handle) implements Run {
        @Override
        public int planned() {
            return handle.planned();
        }

        /**
         * Real runs need no per-tick call, but calling tick is harmless.
         */
        @Override
        public void tick(ServerLevel level) {
            // TempTerrain releases the waves itself: nothing for the run to drive.
        }

        @Override
        public boolean carving() {
            return handle.carving();
        }

        @Override
        public void cancel() {
            // cancel puts the face back at once, while stop leaves carved blocks to their normal
            // restore.
            handle.restoreNow();
        }

        @Override
        public void stop() {
            handle.stopWaves();
        }
    }

    /** The visual carve: the same wave clock, reporting the blocks each wave would take; no block is changed. */
    private final class Pretend implements Run {
        private final Listener listener;
        /**
         * Wave ticks count from the game time at which the run started.
         */
        private final long start;
        private final int planned;
        private boolean cancelled;

        Pretend(ServerLevel level, Listener listener) {
            this.listener = listener;
            this.start = level.getGameTime();
            int count = 0;
            for (List<BlockPos> positions : waves.values()) {
                for (BlockPos pos : positions) {
                    // Counted against the snapshot when one is given. The waves themselves later
                    // read the live level, so reported blocks can differ from this count.
                    BlockState state = (reads != null ? reads.state(pos) : level.getBlockState(pos));
                    if (!keep.contains(pos.asLong()) && !state.isAir()) {
                        count++;
                    }
                }
            }
            this.planned = count;
        }

        @Override
        public int planned() {
            return planned;
        }

        @Override
        public void tick(ServerLevel level) {
            if (cancelled) {
                return;
            }

            long age = level.getGameTime() - start;
            // Drains the builder's own wave map, so waves already fired are gone for any later
            // start. After skipped ticks, every overdue wave fires in this one call, in tick
            // order.
            while (!waves.isEmpty() && waves.firstKey() <= age) {
                Map.Entry<Integer, List<BlockPos>> due = waves.pollFirstEntry();
                List<RemovedBlock> blocks = new ArrayList<>();
                for (BlockPos pos : due.getValue()) {
                    BlockState state = level.getBlockState(pos);
                    if (!keep.contains(pos.asLong()) && !state.isAir()) {
                        blocks.add(new RemovedBlock(pos, state));
                    }
                }

                // A wave with nothing solid left to take is not reported.
                if (!blocks.isEmpty()) {
                    listener.wave(blocks);
                }
            }
        }

        @Override
        public boolean carving() {
            return !cancelled && !waves.isEmpty();
        }

        @Override
        public void cancel() {
            // Nothing was changed, so cancelling only stops further waves, the same as stop.
            cancelled = true;
        }

        @Override
        public void stop() {
            cancelled = true;
        }
    }
}
