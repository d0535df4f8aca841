/*
 * Keeps the blocks one carve removed from one chunk as two parallel lists, packed positions and
 * indices into a palette of distinct states, plus a set of the same positions for quick lookup and
 * a set of positions marked as edited. Each entry goes in through add, both when the world is
 * carved and when a saved hole is decoded. sortBottomUp reorders the entries lowest Y first.
 * removeAll and forget compact entries out, keeping the rest in order and clearing their
 * membership and edited marks.
 */
package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.Awakened;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks one carve has taken out of a single chunk, kept so they can be put back.
 */
final class ChunkHole {
    /**
     * The palette is saved as a list of optional states, so one unreadable state does not fail the
     * whole hole, and each entry as a palette index. The edited field is written only when some
     * position is marked.
     */
    static final Codec<ChunkHole> CODEC = RecordCodecBuilder.create(i -> i.group(
            JobClock.MAP_CODEC.forGetter(h -> h.clock),
            Lenient.optional(BlockState.CODEC, "block state").listOf().fieldOf("palette")
                    .forGetter(h -> h.palette.stream().map(Optional::<BlockState>of).toList()),
            Codec.LONG_STREAM.fieldOf("pos").forGetter(h -> LongStream.of(h.pos.toLongArray())),
            Codec.INT_STREAM.fieldOf("state").forGetter(h -> IntStream.of(h.state.toIntArray())),
            Codec.LONG_STREAM.optionalFieldOf("edited")
                    .forGetter(h -> h.edited.isEmpty() ? Optional.empty()
                            : Optional.of(LongStream.of(h.edited.toLongArray())))
    ).apply(i, ChunkHole::decoded));

    final JobClock clock;
    /** States are stored as indices into this palette. */
    private final List<BlockState> palette = new ArrayList<>();
    /**
     * Maps each distinct state to its palette slot so that add reuses an index instead of growing
     * the palette.
     */
    private final Object2IntOpenHashMap<BlockState> paletteIndex = new Object2IntOpenHashMap<>();
    private final LongArrayList pos = new LongArrayList();
    private final IntArrayList state = new IntArrayList();
    /** Positions marked as edited; only positions with an entry can be marked. */
    private final LongOpenHashSet edited = new LongOpenHashSet();
    /**
     * Holds the same positions as pos, so contains, and indexOf on a miss, answer without
     * scanning.
     */
    private final LongOpenHashSet members = new LongOpenHashSet();
    /**
     * Set by sortBottomUp and cleared by add. removeAll keeps order, so it leaves the flag as it
     * is.
     */
    private boolean sorted;

    ChunkHole(JobClock clock) {
        this.clock = clock;
    }

    /**
     * Pairs positions with state indices only up to the shorter stream, and counts any extra on
     * either side as lost. Example: 5 positions and 3 states give count 3 and lost 2, plus one
     * more for each of those 3 whose index is out of range or whose palette state did not load.
     * Edited marks are restored as read, not checked against the entries.
     */
    private static ChunkHole decoded(JobClock clock, List<Optional<BlockState>> palette, LongStream positions,
                                     IntStream states, Optional<LongStream> edited) {
        var hole = new ChunkHole(clock);
        var positionArray = positions.toArray();
        var stateArray = states.toArray();
        var count = Math.min(positionArray.length, stateArray.length);
        var lost = Math.max(positionArray.length, stateArray.length) - count;
        for (var i = 0; i < count; i++) {
            var index = stateArray[i];
            // Drop a broken index or an unloadable state rather than the whole carve.
            if (index < 0 || index >= palette.size() || palette.get(index).isEmpty()) {
                lost++;
                continue;
            }
            hole.add(positionArray[i], palette.get(index).get());
        }
        edited.ifPresent(s -> s.forEach(hole.edited::add));
        if (lost > 0) {
            Awakened.LOGGER.warn(
                    "Awakened: {} saved temporary terrain block(s) of carve {} could not be read and will not come back",
                    lost, clock.id);
        }
        return hole;
    }

    int size() {
        return pos.size();
    }

    boolean isEmpty() {
        return pos.isEmpty();
    }

    long pos(int i) {
        return pos.getLong(i);
    }

    BlockState state(int i) {
        return palette.get(state.getInt(i));
    }

    void add(long at, BlockState removed) {
        // A state already seen reuses its slot. A new state is appended and gets the next index,
        // so the third distinct state gets index 2.
        var index = paletteIndex.computeIfAbsent(removed, s -> {
            palette.add(removed);
            return palette.size() - 1;
        });
        pos.add(at);
        state.add(index);
        members.add(at);
        sorted = false;
    }

    /** Whether the position has an entry. */
    boolean contains(long at) {
        return members.contains(at);
    }

    /** The entry's index, or {@code -1} when the position has none. */
    int indexOf(long at) {
        // The set rules out a missing position cheaply. A present one still costs a linear scan,
        // and the first matching entry wins.
        if (!members.contains(at)) {
            return -1;
        }
        for (var i = 0; i < pos.size(); i++) {
            if (pos.getLong(i) == at) {
                return i;
            }
        }
        return -1;
    }

    /** Drops a position's entry, if it has one. */
    void forget(long at) {
        var i = indexOf(at);
        if (i >= 0) {
            // A one-bit set reuses removeAll's compaction, which also clears the position's
            // membership and edited mark.
            var one = new BitSet();
            one.set(i);
            removeAll(one);
        }
    }

    boolean markEdited(long at) {
        // Returns false when the position has no entry or is already marked.
        return indexOf(at) >= 0 && edited.add(at);
    }

    boolean isEdited(long at) {
        return edited.contains(at);
    }

    /** Sorts the entries by Y, lowest first. */
    void sortBottomUp() {
        if (sorted) {
            return;
        }
        // Sorts entry indices rather than the lists themselves, so each position stays paired with
        // its state. Arrays.sort on objects is stable, so entries at the same Y keep their earlier
        // order.
        var n = pos.size();
        var order = new Integer[n];
        for (var i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Integer.compare(
                BlockPos.getY(pos.getLong(a)), BlockPos.getY(pos.getLong(b))));
        var packedPos = new long[n];
        var packedState = new int[n];
        for (var i = 0; i < n; i++) {
            packedPos[i] = pos.getLong(order[i]);
            packedState[i] = state.getInt(order[i]);
        }
        pos.clear();
        pos.addElements(0, packedPos);
        state.clear();
        state.addElements(0, packedState);
        sorted = true;
    }

    /** Drops the entries whose indices are set in {@code done}, keeping the rest in order. */
    void removeAll(BitSet done) {
        if (done.isEmpty()) {
            return;
        }
        // Compacts in place, with write trailing read, then truncates both lists. Example: five
        // entries with bits 1 and 3 set leave entries 0, 2 and 4 at indices 0 to 2.
        var write = 0;
        for (var read = 0; read < pos.size(); read++) {
            if (done.get(read)) {
                var p = pos.getLong(read);
                edited.remove(p);
                members.remove(p);
                continue;
            }
            pos.set(write, pos.getLong(read));
            state.set(write, state.getInt(read));
            write++;
        }
        pos.size(write);
        state.size(write);
    }
}
