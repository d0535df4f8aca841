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
 * Per-chunk temporary-terrain ledger: a {@link ChunkHole} for every job that touched a chunk,
 * stored as one chunk attachment that is only serialized while it holds something.
 */
final class TerrainLedger {
	private static final DeferredRegister<AttachmentType<?>> TYPES =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "awakened");

	/**
	 * Empty ledgers are not serialized, so a chunk whose jobs have all drained saves no ledger
	 * data.
	 */
	static final Supplier<AttachmentType<ChunkLedger>> LEDGER = TYPES.register("temp_terrain",
			() -> AttachmentType.builder(ChunkLedger::new)
					.serialize(ChunkLedger.MAP_CODEC, ledger -> !ledger.isEmpty())
					.build());

	private TerrainLedger() {}

	static void register(IEventBus modBus) {
		TYPES.register(modBus);
	}

	/** Existing ledger on {@code chunk} without creating an empty one. */
	@Nullable
	static ChunkLedger existing(LevelChunk chunk) {
		// Unlike getData, this never attaches an empty ledger, so read-only checks leave chunks
		// without one untouched.
		return chunk.getExistingDataOrNull(LEDGER.get());
	}

	/**
	 * Journal one block's original state on {@code pos}'s chunk and return that chunk's packed
	 * position so the caller can index it.
	 */
	static long record(ServerLevel level, JobClock clock, BlockPos pos, BlockState state) {
		LevelChunk chunk = level.getChunkAt(pos);
		// getData attaches a new ledger if the chunk has none; holeFor gives this job's hole in
		// it.
		chunk.getData(LEDGER.get()).holeFor(clock).add(pos.asLong(), state);
		touch(chunk);
		return chunk.getPos().toLong();
	}

	/** Drop one position from the job's hole in the ledger. */
	static void forget(ServerLevel level, JobClock clock, BlockPos pos) {
		LevelChunk chunk = level.getChunkAt(pos);
		ChunkLedger ledger = existing(chunk);
		// With no ledger or no hole for this job there is nothing to drop, and the chunk is not
		// marked unsaved.
		ChunkHole hole = ledger == null ? null : ledger.hole(clock.id);
		if (hole != null) {
			hole.forget(pos.asLong());
			ledger.dropIfEmpty(clock.id);
			touch(chunk);
		}
	}

	/**
	 * One held position with the chunk, ledger and hole it belongs to. {@link #release()} drops it
	 * from the hole and marks the chunk.
	 */
	record Claim(LevelChunk chunk, ChunkLedger ledger, ChunkHole hole, long pos) {
		/** The hole's held state here if still holding it, the world's current block if edited. */
		BlockState original(BlockState standing) {
			// Once a position counts as edited, the block standing in the world is treated as its
			// original.
			return hole.isEdited(pos) ? standing : hole.state(hole.indexOf(pos));
		}

		/** Drop this position from its hole and remove the attachment once the ledger is empty. */
		void release() {
			hole.forget(pos);
			ledger.dropIfEmpty(hole.clock.id);
			// Removing the attachment once the ledger is empty keeps an empty ledger from staying
			// on the chunk.
			if (ledger.isEmpty()) chunk.removeData(LEDGER.get());
			touch(chunk);
		}
	}

	/** A claim on {@code pos} by a hole of a job other than {@code jobId}, in a loaded chunk. */
	@Nullable
	static Claim claimAt(ServerLevel level, long jobId, BlockPos pos) {
		return find(level, pos, jobId, false);
	}

	/** Whether any loaded hole still holds {@code pos}. */
	static boolean pendingAt(ServerLevel level, BlockPos pos) {
		// The job id is ignored when anyJob is true, so 0 is only a placeholder.
		return find(level, pos, 0, true) != null;
	}

	@Nullable
	private static Claim find(ServerLevel level, BlockPos pos, long jobId, boolean anyJob) {
		// Only loaded chunks are searched, so a position in an unloaded chunk has no claim and is
		// not pending.
		LevelChunk chunk = loaded(level, chunkOf(pos));
		ChunkLedger ledger = chunk == null ? null : existing(chunk);
		if (ledger == null) return null;
		long packed = pos.asLong();
		for (ChunkHole hole : ledger.holes()) {
			// The first matching hole wins, so when several jobs hold a position, the order of
			// holes() decides which claim is returned.
			if ((anyJob || hole.clock.id != jobId) && hole.contains(packed)) {
				return new Claim(chunk, ledger, hole, packed);
			}
		}
		return null;
	}

	@Nullable
	static LevelChunk loaded(ServerLevel level, long chunkPos) {
		// getChunkNow returns null for a chunk that is not fully loaded and never loads it.
		return level.getChunkSource().getChunkNow(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
	}

	static long chunkOf(BlockPos pos) {
		// Block to chunk coordinate is a floor shift by 4: x = -1 gives chunk -1, and x = 17 gives
		// chunk 1.
		return ChunkPos.asLong(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
	}

	/** Mark the chunk unsaved so ledger changes are written out. */
	static void touch(LevelChunk chunk) {
		chunk.markUnsaved();
	}
}
