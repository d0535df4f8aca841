/*
 * Stores original block states as a chunk data attachment, with one ChunkHole per job inside each
 * chunk's ChunkLedger. record and forget write and drop one job's entries. claimAt and pendingAt
 * look up entries only in chunks that are already loaded. A Claim lets a later job take over
 * another job's original, then release that entry once its own take stands. Every change marks the
 * chunk unsaved so the attachment is written with it.
 */
package com.fensaro.awakened.core.terrain;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-chunk store of the original block states that the carve jobs owe back to the world.
 */
final class TerrainLedger {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

    /** Serialized with the chunk while it holds anything. */
    static final Supplier<AttachmentType<ChunkLedger>> LEDGER = TYPES.register("temp_terrain", () ->
            AttachmentType.builder(ChunkLedger::new)
                    .serialize(ChunkLedger.MAP_CODEC, l -> !l.isEmpty())
                    .build());

    private TerrainLedger() { }

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    @Nullable
    static ChunkLedger existing(LevelChunk chunk) {
        return chunk.getExistingDataOrNull(LEDGER.get());
    }

    /**
     * Records one block's pre-removal state under its own job, creating the chunk's ledger if needed.
     *
     * @return the chunk packed position
     */
    static long record(ServerLevel level, JobClock job, BlockPos pos, BlockState original) {
        // record and forget use getChunkAt, which loads the chunk when needed, unlike find, which
        // looks only at loaded chunks.
        LevelChunk chunk = level.getChunkAt(pos);
        // getData creates the chunk's ledger through ChunkLedger::new when none is attached.
        ChunkHole hole = chunk.getData(LEDGER.get()).holeFor(job);
        hole.add(pos.asLong(), original);
        touch(chunk);
        return chunk.getPos().toLong();
    }

    /**
     * Drops the job's entry for this position. No-op on chunks never recorded into.
     */
    static void forget(ServerLevel level, JobClock job, BlockPos pos) {
        LevelChunk chunk = level.getChunkAt(pos);
        ChunkLedger ledger = existing(chunk);
        ChunkHole hole = ledger == null ? null : ledger.hole(job.id);
        if (hole != null) {
            hole.forget(pos.asLong());
            // An emptied ledger stays attached here, unlike in Claim.release; the serialize
            // predicate still keeps it off disk.
            ledger.dropIfEmpty(job.id);
            touch(chunk);
        }
    }

    // -- claims --------------------------------------------------------------

    /**
     * A ledger entry found at a position, with the chunk, ledger and hole holding it.
     */
    record Claim(LevelChunk chunk, ChunkLedger ledger, ChunkHole hole, long pos) {
        /** The state to record: the standing one if the position was edited, else the stored original. */
        BlockState original(BlockState standing) {
            // Example: if a player edited the position after the first job took it, the standing
            // state is returned; otherwise it is the state the first job stored.
            return this.hole.isEdited(this.pos) ? standing : this.hole.state(this.hole.indexOf(this.pos));
        }

        /** Removes the entry, and the chunk's ledger once it is empty. */
        void release() {
            this.hole.forget(this.pos);
            this.ledger.dropIfEmpty(this.hole.clock.id);
            if (this.ledger.isEmpty()) {
                // Removing the attachment once the last hole is gone leaves the chunk without
                // ledger data.
                this.chunk.removeData(TerrainLedger.LEDGER.get());
            }
            TerrainLedger.touch(this.chunk);
        }
    }

    /**
     * Finds another job's entry on this exact position in a loaded chunk, without removing it.
     */
    @Nullable
    static Claim claimAt(ServerLevel level, long ownJob, BlockPos pos) {
        return find(level, pos, ownJob, false);
    }

    /** Whether any job has an entry on this position in a loaded chunk. */
    static boolean pendingAt(ServerLevel level, BlockPos pos) {
        // With anyJob true the ownJob argument is ignored, so the 0 here excludes no job.
        return find(level, pos, 0L, true) != null;
    }

    @Nullable
    private static Claim find(ServerLevel level, BlockPos pos, long ownJob, boolean anyJob) {
        LevelChunk chunk = loaded(level, chunkOf(pos));
        ChunkLedger ledger = chunk == null ? null : existing(chunk);
        if (ledger == null) {
            return null;
        }
        long key = pos.asLong();
        for (ChunkHole hole : ledger.holes()) {
            // The first matching hole in the ledger's iteration order is returned; other holes at
            // the same key are not looked at.
            if ((anyJob || hole.clock.id != ownJob) && hole.contains(key)) {
                return new Claim(chunk, ledger, hole, key);
            }
        }
        return null;
    }

    // -- chunk helpers -------------------------------------------------------

    @Nullable
    static LevelChunk loaded(ServerLevel level, long chunkPos) {
        return level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }

    static long chunkOf(BlockPos pos) {
        // blockToSectionCoord divides by 16 rounding down. For example, x = -1 falls in chunk -1
        // and x = 17 in chunk 1.
        return ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /** Marks the chunk unsaved so its ledger attachment is written. */
    static void touch(LevelChunk chunk) {
        chunk.markUnsaved();
    }
}
