/*
 * Per-level saved data that holds carve jobs in a map keyed by job id. Each job keeps the ticket
 * chunk and radius it was created with and the set of chunks it has touched. Jobs are created on
 * demand from a JobClock, gain chunks as they are added and are removed by finish. Each of these
 * changes marks the data dirty so it is saved.
 */
package com.fensaro.awakened.core.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.LongStream;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved carve jobs, keyed by job id, with their ticket and the chunks each has touched.
 */
final class TempTerrainData extends SavedData {
    private static final String DATA_ID = "awakened_temp_terrain";

    /**
     * A missing jobs field reads as an empty list, and a job that fails to parse is logged and
     * dropped rather than failing the load.
     */
    static final Codec<TempTerrainData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Lenient.list(Job.CODEC, "temporary terrain index entry").optionalFieldOf("jobs", List.of())
            .forGetter(d -> new ArrayList<>(d.jobs.values()))
    ).apply(i, TempTerrainData::new));

    private final Long2ObjectLinkedOpenHashMap<Job> jobs = new Long2ObjectLinkedOpenHashMap<>();

    TempTerrainData() {}

    /**
     * When jobs share an id, the last one read wins.
     */
    private TempTerrainData(List<Job> read) {
        read.forEach(job -> this.jobs.put(job.id, job));
    }

    private static final SavedDataType<TempTerrainData> TYPE = new SavedDataType<>(
        DATA_ID, TempTerrainData::new, CODEC
    );

    static TempTerrainData of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** The data if it already exists, without creating it. */
    static @Nullable TempTerrainData peek(ServerLevel level) {
        return level.getDataStorage().get(TYPE);
    }

    Collection<Job> jobs() {
        return this.jobs.values();
    }

    @Nullable Job job(long id) {
        return this.jobs.get(id);
    }

    /**
     * An existing job is returned as it is, even if the clock's ticket chunk or radius differ;
     * only a new job marks the data dirty.
     */
    Job jobFor(JobClock clock) {
        Job job = this.jobs.get(clock.id);
        if (job == null) {
            job = new Job(clock.id, clock.ticketChunk, clock.ticketRadius, LongStream.empty());
            this.jobs.put(clock.id, job);
            setDirty();
        }
        return job;
    }

    /**
     * Marks the data dirty only when the chunk was not recorded before.
     */
    void addChunk(Job job, long chunkPos) {
        if (job.chunks.add(chunkPos)) {
            setDirty();
        }
    }

    /**
     * Marks the data dirty even when the job was already gone.
     */
    void finish(Job job) {
        this.jobs.remove(job.id);
        setDirty();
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
        /**
         * Saved as a long stream and read back into this set, so duplicate chunks collapse.
         */
        final LongOpenHashSet chunks = new LongOpenHashSet();

        private Job(long id, long ticketChunk, int ticketRadius, LongStream chunks) {
            this.id = id;
            this.ticketChunk = ticketChunk;
            this.ticketRadius = ticketRadius;
            chunks.forEach(this.chunks::add);
        }
    }
}
