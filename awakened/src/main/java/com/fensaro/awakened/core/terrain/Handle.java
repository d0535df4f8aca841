/*
 * Holds the running state of one carve: the resolved waves, a cursor into them, per-column floors
 * and the set of planned positions. removeDue starts each wave once its tick offset is due and
 * passes every key to CarveStep: take, or show for visual-only carves. It then hands the wave
 * listener whatever was fired. A spent budget can stop it mid-wave, and the next call resumes at
 * the cursor. When the last wave drains or the waves are cancelled, release drops the waves,
 * floors and planned set. Ledger writes go through record and forget, which do nothing for
 * permanent carves, and finish runs the finish hook at most once.
 */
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
 * Control surface for one carve: its waves, its listeners and its restore.
 */
public final class Handle {
    final ServerLevel level;
    /** Nullable for carves that have no job to restore. */
    @Nullable
    final JobClock clock;

    /**
     * The index entry that record adds each touched chunk to.
     */
    private final @Nullable TempTerrainData.Job indexed;
    /**
     * Wave i becomes due at startTick + waveTicks[i].
     */
    private final long startTick;
    private final boolean permanent;   // PERMANENT: carved blocks stay, nothing to ledger or restore
    private final boolean visualOnly;

    /** Parallel arrays, one slot per wave, drained in order; the waves are dropped once the carve
     *  finishes. */
    private final int[] waveTicks;
    private final long[][] waves;
    /**
     * Index of the wave being drained. It equals waves.length once every wave is done or
     * cancelled, and wavesPending tests exactly that.
     */
    private int wave;
    /**
     * Offset of the next key within the current wave. It survives between calls so a wave cut
     * short by the budget resumes at the same key.
     */
    private int cursor;

    /** Per-column carve floor; blocks below it are skipped. */
    private Long2IntOpenHashMap floors;
    /** Same lifetime; answers "does any planned block stand here" for the survival checks. */
    private LongSet plannedPositions;
    private final int planned;
    /**
     * Starts true only for an empty plan; afterwards only finish sets it.
     */
    private boolean done;

    /**
     * No-op defaults let the hooks be called before any listener is registered.
     */
    private WaveListener onWave = (wave, blocks) -> {};
    private LayerListener onLayer = (y, blocks) -> {};
    private Runnable onFinish = () -> {};

    Handle(ServerLevel level, @Nullable JobClock clock, @Nullable TempTerrainData.Job indexed, long startTick,
           PlanResolver.Resolved resolved, boolean permanent, boolean visualOnly) {
        this.level = level;
        // Visual-only overrides permanent, since a carve that removes nothing has nothing to leave
        // behind.
        this.permanent = permanent && !visualOnly;
        this.visualOnly = visualOnly;
        this.clock = clock;
        this.indexed = indexed;
        this.startTick = startTick;
        this.waveTicks = resolved.waveTicks();
        this.waves = resolved.waves();
        this.floors = resolved.floors();
        this.plannedPositions = resolved.positions();
        this.planned = resolved.size();
        this.done = resolved.isEmpty();
    }

    /** Delivered after each wave's blocks left the world. */
    public Handle onWaveRemoved(WaveListener listener) {
        this.onWave = listener;
        return this;
    }

    /** Delivered while a layer is being put back, with exactly what was removed at that layer. */
    public Handle onLayerRestored(LayerListener listener) {
        this.onLayer = listener;
        return this;
    }

    /**
     * Delivered once every block is accounted for — immediately, if it is already over.
     */
    public Handle onFinished(Runnable listener) {
        this.onFinish = listener;
        if (this.done) {
            safely(listener);   // an empty plan finishes before its first hook exists
        }
        return this;
    }

    public int planned() {
        return this.planned;
    }

    public boolean visualOnly() {
        return this.visualOnly;
    }

    public boolean permanent() {
        return this.permanent;
    }

    /** True once the carve has finished. */
    public boolean isDone() {
        return this.done;
    }

    /** True while the carve is not done and waves are still pending. */
    public boolean carving() {
        // After release the waves array keeps its length, so wavesPending stays false and this
        // reports false.
        return !this.done && this.wavesPending();
    }

    /** Forces the restore now. */
    public void restoreNow() {
        TerrainScheduler.restoreNow(this);
    }

    /**
     * Stops the remaining waves; blocks already removed stay recorded for the restore.
     */
    public void stopWaves() {
        this.cancelWaves();
    }

    // -- runner-facing -------------------------------------------------------

    boolean wavesPending() {
        return this.wave < this.waves.length;
    }

    void cancelWaves() {
        // Moving the wave index to the end makes wavesPending false. The cursor is not reset, but
        // no wave is read again.
        this.wave = this.waves.length;
        this.release();
    }

    /** A finished carve has nothing left to plan, query, raise or resume from. */
    private void release() {
        // Filling with nulls keeps the array length that wavesPending compares against. The fresh
        // floor map returns Integer.MIN_VALUE for every column, so no Y lies below a floor.
        Arrays.fill(this.waves, null);
        this.floors = new Long2IntOpenHashMap();
        this.floors.defaultReturnValue(Integer.MIN_VALUE);
        this.plannedPositions = LongSets.EMPTY_SET;
    }

    /**
     * Removes due waves in order until the budget is spent; a wave cut short resumes on a later call.
     *
     * @return blocks removed
     */
    int removeDue(long tick, int budget) {
        int removed = 0;
        // Example: with startTick 100 and waveTicks {0, 5}, a call at tick 103 drains only wave 0;
        // wave 1 waits until tick 105.
        while (this.wavesPending() && this.startTick + this.waveTicks[this.wave] <= tick
                && removed < budget) {
            long[] wave = this.waves[this.wave];
            List<RemovedBlock> fired = new ArrayList<>();
            // The budget is checked before each key and a double block adds 2, so removed can end
            // one above budget.
            while (this.cursor < wave.length && removed < budget) {
                long key = wave[this.cursor++];
                // show adds nothing to removed, so in visual-only mode a due wave is always
                // drained in a single call when budget is positive.
                if (this.visualOnly) {
                    CarveStep.show(this, key, fired);
                } else {
                    removed += CarveStep.take(this, key, fired);
                }
            }
            if (!fired.isEmpty()) {
                int index = this.wave;
                // The listener gets only the blocks fired in this call, so a wave split by the
                // budget is reported in several pieces under the same index.
                safely(() -> this.onWave.removed(index, fired));
            }
            if (this.cursor < wave.length) {
                break;         // budget spent mid-wave; the rest waits for a later tick
            }
            // The drained wave is dropped at once so its keys do not stay in memory.
            this.waves[this.wave++] = null;
            this.cursor = 0;
            if (!this.wavesPending()) {
                this.release();
            }
        }
        return removed;
    }

    Long2IntOpenHashMap floors() {
        return this.floors;
    }

    /** Does this carve plan a block here? Survival checks ask that. */
    boolean isPlanned(long key) {
        return this.plannedPositions.contains(key);
    }

    void record(BlockPos pos, BlockState original) {
        // Permanent carves write nothing to the ledger, so there is nothing to restore.
        if (this.permanent) {
            return;
        }
        long chunk = TerrainLedger.record(this.level, this.clock, pos, original);
        // The chunk is also noted in the level's job index, which is what lists where this job
        // left entries.
        TempTerrainData.of(this.level).addChunk(this.indexed, chunk);
    }

    void forget(BlockPos pos) {
        if (this.permanent) {
            return;
        }
        TerrainLedger.forget(this.level, this.clock, pos);
    }

    void layerRestored(int y, List<RemovedBlock> blocks) {
        safely(() -> this.onLayer.restored(y, blocks));
    }

    void finish() {
        // This guard makes the finish hook run at most once, however many times finish is called.
        if (!this.done) {
            this.done = true;
            safely(this.onFinish);
        }
    }

    /** A throwing hook is logged and must not stop the carve or the restore. */
    private static void safely(Runnable hook) {
        // Only RuntimeException is caught; an Error still propagates.
        try {
            hook.run();
        } catch (RuntimeException e) {
            Awakened.LOGGER.error("Awakened: a temporary terrain hook threw", e);
        }
    }

    @FunctionalInterface
    public interface WaveListener {
        void removed(int wave, List<RemovedBlock> blocks);
    }

    @FunctionalInterface
    public interface LayerListener {
        void restored(int y, List<RemovedBlock> blocks);
    }
}
