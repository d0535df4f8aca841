package com.fensaro.awakened.core.terrain;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The shape and timing of a carve: waves of positions removed at given ticks, positions to keep,
 * and how long the carve holds and rises.
 *
 * <ul>
 *   <li><b>Waves</b> - positions grouped by the tick they're removed, soonest first.</li>
 *   <li><b>Keep</b> - positions collected separately from the waves.</li>
 * </ul>
 */
public final class CarvePlan {
    /** The most positions a single plan may hold across all its waves. */
    private static final int MAX_POSITIONS = 262_144;

    final List<Wave> waves;
    final LongSet keep;
    final int holdTicks;
    final int riseTicks;
    final boolean permanent;

    private CarvePlan(List<Wave> waves, LongSet keep, int holdTicks, int riseTicks, boolean permanent) {
        this.waves = waves;
        this.keep = keep;
        this.holdTicks = holdTicks;
        this.riseTicks = riseTicks;
        this.permanent = permanent;
    }

    /** A blank builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** The tick of the last wave, or {@code 0} when there are none. */
    int lastWaveTick() {
        return waves.isEmpty() ? 0 : waves.get(waves.size() - 1).atTick;
    }

    /** One wave: the positions removed at {@link #atTick} (ticks from when the carve starts). */
    record Wave(int atTick, long[] positions) {}

    /** Accumulates waves and settings, then {@linkplain #build() bakes} them into a plan. */
    public static final class Builder {
        private final List<Wave> waves = new ArrayList<>();
        private final LongSet keep = new LongOpenHashSet();
        private int holdTicks;
        private int riseTicks;
        private boolean permanent;
        private int size;

        private Builder() {}

        /** Removes {@code positions} {@code atTick} ticks after the carve begins. Any iteration order is fine. */
        public Builder wave(int atTick, Iterable<BlockPos> positions) {
            if (atTick < 0) throw new IllegalArgumentException("A wave cannot start before the carve: " + atTick);
            var packed = new LongArrayList();
            positions.forEach(pos -> packed.add(pos.asLong()));
            size += packed.size();
            if (size > MAX_POSITIONS) {
                throw new IllegalArgumentException("Carve plan over " + MAX_POSITIONS + " blocks");
            }
            waves.add(new Wave(atTick, packed.toLongArray()));
            return this;
        }

        /** Adds positions to the plan's keep set. */
        public Builder keep(Iterable<BlockPos> positions) {
            positions.forEach(pos -> this.keep.add(pos.asLong()));
            return this;
        }

        /** How long the carve stays empty before it starts rising back; negative values count as zero. */
        public Builder hold(int ticks) {
            this.holdTicks = Math.max(0, ticks);
            return this;
        }

        /** How long the rise itself takes; negative values count as zero. */
        public Builder rise(int ticks) {
            this.riseTicks = Math.max(0, ticks);
            return this;
        }

        /** Whether the carve is permanent, so nothing is recorded for restoring it. */
        public Builder permanent(boolean value) {
            this.permanent = value;
            return this;
        }

        /** Sorts the waves into start order and seals the plan. */
        public CarvePlan build() {
            var sorted = new ArrayList<>(waves);
            sorted.sort(Comparator.comparingInt(Wave::atTick));
            return new CarvePlan(List.copyOf(sorted), new LongOpenHashSet(keep), holdTicks, riseTicks, permanent);
        }
    }
}
