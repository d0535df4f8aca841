/*
 * Holds one chunk's holes keyed by carve id, in insertion order. The holes are saved as a list and
 * re-keyed by their clock's id when loaded. holeFor creates a hole on first use with its own copy
 * of the clock, so a later change to the caller's restoreAt does not reach it.
 */
package com.fensaro.awakened.core.terrain;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/** The temporary-terrain holes in one chunk, keyed by the carve they belong to. */
final class ChunkLedger {
    /**
     * Each hole in the list is read leniently, and a missing field reads as no holes.
     */
    static final MapCodec<ChunkLedger> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Lenient.list(ChunkHole.CODEC, "temporary terrain hole")
                    .optionalFieldOf("holes", List.of())
                    .forGetter(l -> new ArrayList<>(l.holes.values()))
    ).apply(i, ChunkLedger::new));

    private final Long2ObjectLinkedOpenHashMap<ChunkHole> holes = new Long2ObjectLinkedOpenHashMap<>();

    ChunkLedger() {}

    /**
     * If two read holes share an id, the later one replaces the earlier.
     */
    private ChunkLedger(List<ChunkHole> read) {
        // A read hole may have no entries left; those are dropped.
        read.forEach(hole -> { if (!hole.isEmpty()) holes.put(hole.clock.id, hole); });
    }

    boolean isEmpty() {
        return holes.isEmpty();
    }

    @Nullable
    ChunkHole hole(long jobId) {
        return holes.get(jobId);
    }

    ChunkHole holeFor(JobClock clock) {
        return holes.computeIfAbsent(clock.id, id -> new ChunkHole(clock.copy()));
    }

    Collection<ChunkHole> holes() {
        return holes.values();
    }

    /**
     * Removes the hole only when it exists and has no entries left, so it can be called after any
     * forget.
     */
    void dropIfEmpty(long jobId) {
        var hole = holes.get(jobId);
        if (hole != null && hole.isEmpty()) {
            holes.remove(jobId);
        }
    }
}
