/*
 * Per-level saved data that lists each carve job by id, with its ticket chunk, ticket radius and
 * the chunks it recorded ledger entries into. The block states themselves live in TerrainLedger.
 * jobFor creates an entry the first time a JobClock is seen, addChunk grows its chunk set, and
 * finish removes it. Each real change calls setDirty so the level's data storage writes the index.
 * It is stored under a "terrain" tag through a codec whose job list goes through Lenient.list.
 */
package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.Awakened;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-level index of the temporary terrain jobs and the chunks each one recorded into.
 */
final class TempTerrainData extends SavedData {
    private static final String DATA_ID = "awakened_temp_terrain";

    /**
     * A linked map keeps insertion order, so jobs() and the saved list follow the order in which
     * jobs were created or read.
     */
    private final Long2ObjectLinkedOpenHashMap<Job> jobs = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * A missing "jobs" field decodes as an empty list, giving an empty index.
     */
    static final Codec<TempTerrainData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Lenient.list(Job.CODEC, "temporary terrain index entry").optionalFieldOf("jobs", List.of())
                    .forGetter(d -> new ArrayList<>(d.jobs.values()))
    ).apply(i, TempTerrainData::new));

    TempTerrainData() {
    }

    private TempTerrainData(List<Job> read) {
        // Should two read entries share an id, the later one replaces the earlier.
        read.forEach(j -> this.jobs.put(j.id, j));
    }

    /**
     * No data-fix type is given, so stored data is read as it was written.
     */
    private static final SavedData.Factory<TempTerrainData> FACTORY =
            new SavedData.Factory<>(TempTerrainData::new, TempTerrainData::load, null);

    private static TempTerrainData load(CompoundTag tag, HolderLookup.Provider provider) {
        // Decode errors are logged; a partial result is used if one exists, otherwise a fresh
        // empty index.
        return CODEC.parse(NbtOps.INSTANCE, tag.get("terrain"))
                .resultOrPartial(Awakened.LOGGER::error)
                .orElseGet(TempTerrainData::new);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CODEC.encodeStart(NbtOps.INSTANCE, this).resultOrPartial(Awakened.LOGGER::error)
                .ifPresent(e -> tag.put("terrain", e));
        return tag;
    }

    /** The level's index, created if missing. */
    static TempTerrainData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    /** Without creating anything — for code that must be able to ask whether restoration is pending. */
    @Nullable
    static TempTerrainData peek(ServerLevel level) {
        // Returns null when no index exists, instead of creating and registering one as of does.
        return level.getDataStorage().get(FACTORY, DATA_ID);
    }

    Collection<Job> jobs() {
        return this.jobs.values();
    }

    @Nullable
    Job job(long id) {
        return this.jobs.get(id);
    }

    /** The index entry for a clock, created on first use. */
    Job jobFor(JobClock clock) {
        Job job = this.jobs.get(clock.id);
        if (job == null) {
            // A new entry starts with no chunks, and the index is marked dirty so it gets saved.
            job = new Job(clock.id, clock.ticketChunk, clock.ticketRadius, LongStream.empty());
            this.jobs.put(clock.id, job);
            this.setDirty();
        }
        return job;
    }

    /** Remembers a chunk the job recorded into; positions themselves live in the ledger. */
    void addChunk(Job job, long chunkPos) {
        // add returns true only for a chunk not yet in the set, so repeat records in one chunk do
        // not re-dirty the index.
        if (job.chunks.add(chunkPos)) {
            this.setDirty();
        }
    }

    void finish(Job job) {
        this.jobs.remove(job.id);
        this.setDirty();
    }

    static final class Job {
        static final Codec<Job> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("id").forGetter(j -> j.id),
                Codec.LONG.fieldOf("ticket_chunk").forGetter(j -> j.ticketChunk),
                Codec.INT.fieldOf("ticket_radius").forGetter(j -> j.ticketRadius),
                Codec.LONG_STREAM.fieldOf("chunks").forGetter(j -> LongStream.of(j.chunks.toLongArray()))
        ).apply(i, Job::new));

        final long id;
        final long ticketChunk;
        final int ticketRadius;
        final LongOpenHashSet chunks = new LongOpenHashSet();

        private Job(long id, long ticketChunk, int ticketRadius, LongStream chunks) {
            this.id = id;
            this.ticketChunk = ticketChunk;
            this.ticketRadius = ticketRadius;
            chunks.forEach(this.chunks::add);
        }
    }
}
