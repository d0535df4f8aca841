package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.Awakened;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A running carve: the resolved plan plus the bookkeeping of which waves have been taken.
 */
public final class Handle {
    /** Receives a wave's index and the blocks removed from it. */
    @FunctionalInterface
    public interface WaveListener {
        void removed(int wave, List<RemovedBlock> blocks);
    }

    /** Receives a restored layer's Y and the blocks put back in it. */
    @FunctionalInterface
    public interface LayerListener {
        void restored(int y, List<RemovedBlock> blocks);
    }

    final ServerLevel level;
    @Nullable
    final JobClock clock;
    @Nullable
    private final TempTerrainData.Job indexed;

    private final long startTick;
    private final boolean permanent;
    private final int[] waveTicks;
    private final long[][] waves;
    /** Per column, the lowest Y that may still be taken; positions below it are skipped. */
    private Long2IntOpenHashMap floors;
    /** Every position in the plan, for asking whether a neighbour is going to be taken anyway. */
    private LongSet plannedPositions;
    private final int planned;
    private int wave;
    private int cursor;
    private boolean done;

    private WaveListener onWave = (w, blocks) -> {};
    private LayerListener onLayer = (y, blocks) -> {};
    private Runnable onFinish = () -> {};

    Handle(ServerLevel level, @Nullable JobClock clock, @Nullable TempTerrainData.Job indexed, long startTick,
           PlanResolver.Resolved plan, boolean permanent) {
        this.level = level;
        this.permanent = permanent;
        this.clock = clock;
        this.indexed = indexed;
        this.startTick = startTick;
        this.waveTicks = plan.waveTicks();
        this.waves = plan.waves();
        this.floors = plan.floors();
        this.plannedPositions = plan.positions();
        this.planned = plan.size();
        this.done = plan.isEmpty();
    }

    /** Runs after a wave's blocks are taken, with the wave's index and what came out. */
    public Handle onWaveRemoved(WaveListener listener) {
        this.onWave = listener;
        return this;
    }

    /** Runs as each layer is restored, with its Y and what came back. */
    public Handle onLayerRestored(LayerListener listener) {
        this.onLayer = listener;
        return this;
    }

    /** Runs once the carve finishes; runs right away when it already has. */
    public Handle onFinished(Runnable listener) {
        this.onFinish = listener;
        if (done) {
            safely(listener);
        }
        return this;
    }

    public int planned() {
        return planned;
    }

    /** Whether the carve has finished. */
    public boolean isDone() {
        return done;
    }

    /** Whether the carve still has blocks left to take. */
    public boolean carving() {
        return !done && wavesPending();
    }

    /** Restores the carve now instead of waiting for its time. */
    public void restoreNow() {
        TerrainScheduler.restoreNow(this);
    }

    /** Stops the remaining waves; blocks not yet taken stay in place. */
    public void stopWaves() {
        cancelWaves();
    }

    /** Whether waves remain to be taken. */
    boolean wavesPending() {
        return wave < waves.length;
    }

    /** Skips the remaining waves and drops the per-wave bookkeeping. */
    void cancelWaves() {
        this.wave = this.waves.length;
        release();
    }

    /** Drops the position arrays and planning data once no wave remains. */
    private void release() {
        Arrays.fill(this.waves, null);
        this.floors = new Long2IntOpenHashMap();
        this.floors.defaultReturnValue(Integer.MIN_VALUE);
        this.plannedPositions = LongSets.EMPTY_SET;
    }

    /** @return blocks touched this call, so the caller can cap the work per tick */
    int removeDue(long now, int budget) {
        var removed = 0;
        while (wavesPending() && startTick + waveTicks[wave] <= now && removed < budget) {
            var positions = waves[wave];
            var batch = new ArrayList<RemovedBlock>();
            while (cursor < positions.length && removed < budget) {
                removed += CarveStep.take(this, positions[cursor++], batch);
            }
            // Report the blocks taken in this pass.
            if (!batch.isEmpty()) {
                var index = wave;
                safely(() -> onWave.removed(index, batch));
            }
            if (cursor < positions.length) {
                break;
            }
            waves[wave++] = null;
            cursor = 0;
            if (!wavesPending()) {
                release();
            }
        }
        return removed;
    }

    // Used by CarveStep.
    Long2IntOpenHashMap floors() {
        return floors;
    }

    /** Whether the carve plans to remove the position. */
    boolean isPlanned(long packed) {
        return plannedPositions.contains(packed);
    }

    void record(BlockPos pos, BlockState state) {
        if (permanent) return; // a permanent carve is never restored, so nothing is recorded
        var chunk = TerrainLedger.record(level, clock, pos, state);
        TempTerrainData.of(level).addChunk(indexed, chunk);
    }

    void forget(BlockPos pos) {
        if (permanent) return; // matches record(): the ledger never held anything for this carve
        TerrainLedger.forget(level, clock, pos);
    }

    void layerRestored(int y, List<RemovedBlock> blocks) {
        safely(() -> onLayer.restored(y, blocks));
    }

    void finish() {
        if (!done) {
            done = true;
            safely(onFinish);
        }
    }

    private static void safely(Runnable hook) {
        try {
            hook.run();
        } catch (RuntimeException e) {
            Awakened.LOGGER.error("Awakened: a temporary terrain hook threw", e);
        }
    }
}
