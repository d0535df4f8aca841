package com.fensaro.awakened.core.terrain;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drains each job's restore waves at a bounded block rate shared across all levels. Only loaded,
 * ticking chunks are restored; chunks that load later are re-indexed from their ledgers.
 */
final class TerrainScheduler {
	/** Live handles of running jobs, for cancellation that must not wait for a drain tick. */
	private static final Map<ResourceKey<Level>, Long2ObjectMap<Handle>> LIVE = new HashMap<>();
	/** Packed positions of ledger-bearing chunks that just loaded, bucketed per dimension so each
	 * tick indexes them in bulk. */
	private static final Map<ResourceKey<Level>, LongSet> LOADED = new HashMap<>();

	private TerrainScheduler() {}

	static void register(IEventBus gameBus) {
		gameBus.addListener(TerrainScheduler::onServerTick);
		gameBus.addListener(TerrainScheduler::onServerStopping);
		gameBus.addListener(TerrainScheduler::onServerStopped);
		gameBus.addListener(TerrainScheduler::onChunkLoad);
	}

	/** Allocate the restore clock and persist the job as a drain record before the first block changes. */
	static Handle start(ServerLevel level, PlanResolver.Resolved plan, CarvePlan source) {
		long now = level.getGameTime();
		if (plan.isEmpty()) {
			// Nothing to restore: a handle without a clock or job.
			return new Handle(level, null, null, now, plan, source.permanent);
		}
		int minCx = SectionPos.blockToSectionCoord(plan.minX());
		int maxCx = SectionPos.blockToSectionCoord(plan.maxX());
		int minCz = SectionPos.blockToSectionCoord(plan.minZ());
		int maxCz = SectionPos.blockToSectionCoord(plan.maxZ());
		// The shift floors toward negative infinity. With chunks -3 to 0, the center is -2 and the
		// radius is max(1, 2) = 2.
		int cx = (minCx + maxCx) >> 1;
		int cz = (minCz + maxCz) >> 1;
		// A job always spans at least its center chunk, so the radius is at least 0.
		int chunkRadius = Math.max(Math.max(cx - minCx, maxCx - cx), Math.max(cz - minCz, maxCz - cz));
		long ticketChunk = ChunkPos.asLong(cx, cz);
		int ticketRadius = TerrainTickets.radiusFor(chunkRadius);
		TempTerrainData data = TempTerrainData.of(level);
		// A reused id would merge the new job into an existing one, so draw until it is unused.
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong();
		} while (data.job(id) != null);
		// The restore time is measured from the end of the last wave. For example, now 1000, last
		// wave 60 and hold 200 give 1260.
		JobClock clock = new JobClock(id, now + source.lastWaveTick() + source.holdTicks, source.riseTicks,
				plan.minY(), plan.maxY(),
				ticketChunk, ticketRadius);
		// The drain record is created before the ticket and the handle, so a crash after this
		// point still leaves the job recorded.
		TempTerrainData.Job indexed = data.jobFor(clock);
		TerrainTickets.hold(level, ticketChunk, ticketRadius);
		Handle handle = new Handle(level, clock, indexed, now, plan, source.permanent);
		LIVE.computeIfAbsent(level.dimension(), k -> new Long2ObjectOpenHashMap<>()).put(id, handle);
		return handle;
	}

	/**
	 * Cancel pending waves and make every remaining restore of the job due now.
	 */
	static void restoreNow(Handle handle) {
		handle.cancelWaves();
		// A handle without a clock has nothing to restore.
		JobClock clock = handle.clock;
		if (clock == null) return;
		long now = handle.level.getGameTime();
		// Taking the minimum never pushes back a restore that was already due earlier.
		clock.restoreAt = Math.min(clock.restoreAt, now);
		TempTerrainData data = TempTerrainData.peek(handle.level);
		TempTerrainData.Job job = data == null ? null : data.job(clock.id);
		if (job == null) return; // no holes left
		// Only loaded chunks are pulled forward here. Holes in unloaded chunks keep their stored
		// time.
		for (long chunkPos : job.chunks.toLongArray()) {
			LevelChunk chunk = TerrainLedger.loaded(handle.level, chunkPos);
			ChunkLedger ledger = chunk == null ? null : TerrainLedger.existing(chunk);
			ChunkHole hole = ledger == null ? null : ledger.hole(clock.id);
			if (hole != null && hole.clock.restoreAt > now) {
				hole.clock.restoreAt = now;
				TerrainLedger.touch(chunk);
			}
		}
	}

	/** Queue chunks with a non-empty ledger as they load; the tick indexes them per dimension. */
	private static void onChunkLoad(ChunkEvent.Load event) {
		if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
			ChunkLedger ledger = TerrainLedger.existing(chunk);
			if (ledger != null && !ledger.isEmpty()) {
				// Every access to LOADED holds this lock.
				synchronized (LOADED) {
					LOADED.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet()).add(chunk.getPos().toLong());
				}
			}
		}
	}

	private record Work(ServerLevel level, TempTerrainData data, TempTerrainData.Job job, @Nullable Handle handle) {}

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// With a refresh interval of 100, tickets are renewed on ticks 0, 100, 200, and so on.
		boolean refreshTickets = server.getTickCount() % TerrainLimits.TICKET_REFRESH_TICKS == 0;
		List<Work> work = new ArrayList<>();
		// One write budget shared across the server.
		for (ServerLevel level : server.getAllLevels()) {
			indexLoaded(level);
			TempTerrainData data = TempTerrainData.peek(level);
			if (data == null || data.jobs().isEmpty()) continue;
			Long2ObjectMap<Handle> live = LIVE.get(level.dimension());
			// This is a snapshot, so changes to the job list cannot disturb the loop.
			for (TempTerrainData.Job job : List.copyOf(data.jobs())) {
				if (refreshTickets) {
					TerrainTickets.hold(level, job.ticketChunk, job.ticketRadius);
				}
				work.add(new Work(level, data, job, live == null ? null : live.get(job.id)));
			}
		}
		// The budget is split evenly over the jobs, and the starting job rotates each tick.
		if (work.isEmpty()) return;
		int n = work.size();
		// The starting job rotates each tick so the rounding surplus does not always go to the
		// same job.
		int first = Math.floorMod(event.getServer().getTickCount(), n);
		int budget = TerrainLimits.WRITES_PER_TICK;
		for (int i = 0; i < n && budget > 0; i++) {
			// The share is the remaining budget rounded up over the remaining jobs, so budget one
			// job leaves unused flows on to later ones. For 2048 over 3 jobs that all use their
			// full share, the shares are 683, 683 and 682.
			budget -= run(work.get((first + i) % n), (budget + (n - i) - 1) / (n - i));
		}
		for (Work w : work) {
			// A job is done once no chunks remain and no waves are pending.
			if (w.job().chunks.isEmpty() && (w.handle() == null || !w.handle().wavesPending())) {
				w.data().finish(w.job());
				if (w.handle() != null) {
					// The handle came from LIVE for this dimension, so this map is present.
					LIVE.get(w.level().dimension()).remove(w.job().id);
					w.handle().finish();
				}
			}
		}
	}

	private static int run(Work w, int share) {
		long now = w.level().getGameTime();
		int used = 0;
		// Waves first, then refill with whatever is left of the share.
		if (w.handle() != null && w.handle().wavesPending()) {
			used += w.handle().removeDue(now, share);
		}
		// Refill runs only if the waves left part of the share unused.
		if (used < share) used += refill(w.level(), w.data(), w.job(), w.handle(), now, share - used, false);
		return used;
	}

	/** Index ledger-bearing chunks that loaded since the last tick for this dimension. */
	private static void indexLoaded(ServerLevel level) {
		LongSet chunks;
		synchronized (LOADED) {
			// The whole bucket is taken at once, so chunks that load meanwhile go into a new
			// bucket for the next tick.
			chunks = LOADED.remove(level.dimension());
		}
		if (chunks == null) return;
		long now = level.getGameTime();
		Long2ObjectMap<Handle> live = LIVE.get(level.dimension());
		for (long chunkPos : chunks.toLongArray()) {
			LevelChunk chunk = TerrainLedger.loaded(level, chunkPos);
			ChunkLedger ledger = chunk == null ? null : TerrainLedger.existing(chunk);
			if (ledger != null && !ledger.isEmpty()) {
				TempTerrainData data = TempTerrainData.of(level);
				for (ChunkHole hole : ledger.holes()) {
					// Holes of jobs that are not running restore at most RESUME_MAX_DELAY_TICKS from now.
					boolean running = live != null && live.containsKey(hole.clock.id);
					// For example, with now at 5000 and restoreAt at 9000, restoreAt becomes 5400.
					if (!running && hole.clock.restoreAt > now + TerrainLimits.RESUME_MAX_DELAY_TICKS) {
						hole.clock.restoreAt = now + TerrainLimits.RESUME_MAX_DELAY_TICKS;
						TerrainLedger.touch(chunk);
					}
					// The chunk is indexed under the hole's job, so reloaded holes join the drain
					// record.
					data.addChunk(data.jobFor(hole.clock), chunkPos);
				}
			}
		}
	}

	/** One due ledger entry, its site and its height. */
	private record Due(Site site, int entry, int y) {}

	/** A ledger chunk with entries due, and the entry indices to drop once it is drained. */
	private record Site(long chunkPos, LevelChunk chunk, ChunkLedger ledger, ChunkHole hole, BitSet settled) {}

	/** Restore due entries bottom-up; completed chunks are pruned from the drain record. */
	private static int refill(ServerLevel level, TempTerrainData data, TempTerrainData.Job job,
			@Nullable Handle handle, long now, int budget, boolean stopping) {
		List<Due> due = new ArrayList<>();
		List<Site> sites = new ArrayList<>();
		for (long chunkPos : job.chunks.toLongArray()) {
			LevelChunk chunk = TerrainLedger.loaded(level, chunkPos);
			if (chunk == null || (!stopping && !level.shouldTickBlocksAt(chunkPos))) {
				// Unloaded or non-ticking chunks wait, unless the server is stopping.
				continue;
			}
			ChunkLedger ledger = TerrainLedger.existing(chunk);
			ChunkHole hole = ledger == null ? null : ledger.hole(job.id);
			if (hole == null || hole.isEmpty()) {
				// Nothing left for this job here: prune the chunk from the drain record.
				if (ledger != null) {
					ledger.dropIfEmpty(job.id);
					tidy(chunk, ledger);
				}
				job.chunks.remove(chunkPos);
				data.setDirty();
				continue;
			}
			// Sorting bottom-up makes the break below valid. This relies on dueAt never falling as
			// y rises, otherwise higher due entries wait.
			hole.sortBottomUp();
			Site site = new Site(chunkPos, chunk, ledger, hole, new BitSet());
			sites.add(site);
			for (int e = 0; e < hole.size(); e++) {
				// A stopping server restores every entry regardless of due time.
				int y = BlockPos.getY(hole.pos(e));
				if (!stopping && hole.clock.dueAt(y) > now) break; // bottom-up: the rest is not yet
				due.add(new Due(site, e, y));
			}
		}
		// Due entries from all chunks are merged by height, so lower layers across the whole job
		// restore before the budget cuts off.
		due.sort(Comparator.comparingInt(Due::y));
		// Restored blocks grouped by height for the handle.
		TreeMap<Integer, List<RemovedBlock>> layers = new TreeMap<>();
		int used = 0;
		for (Due d : due) {
			// A pair can overrun the budget by one (2047 + 2 = 2049). The caller's budget > 0
			// check then stops further jobs.
			if (used >= budget) break;
			used += restore(level, d, layers);
		}
		for (Site site : sites) {
			if (site.settled().isEmpty()) continue;
			// Entries are removed only after all restores, so the indices held in Due and settled
			// stay valid throughout.
			site.hole().removeAll(site.settled());
			site.ledger().dropIfEmpty(job.id);
			tidy(site.chunk(), site.ledger());
			if (site.hole().isEmpty()) {
				job.chunks.remove(site.chunkPos());
				data.setDirty();
			}
		}
		if (handle != null) {
			// A TreeMap hands over the layers in ascending height.
			layers.forEach(handle::layerRestored);
		}
		return used;
	}

	/** Replace one due entry, together with its other half when that is held too. */
	private static int restore(ServerLevel level, Due d, Map<Integer, List<RemovedBlock>> layers) {
		Site site = d.site();
		ChunkHole hole = site.hole();
		BitSet settled = site.settled();
		if (settled.get(d.entry())) return 0; // already placed as the other half of a pair
		BlockPos pos = BlockPos.of(hole.pos(d.entry()));
		BlockState state = hole.state(d.entry());
		// The other half is only placed with this one if the hole still holds a matching half.
		BlockPos other = null;
		BlockState otherState = null;
		int partner = -1;
		if (TerrainSafety.isDouble(state)) {
			other = TerrainSafety.partner(pos, state);
			partner = hole.indexOf(other.asLong());
			// A partner is used only if it is held, not yet settled, and is the opposite half of
			// the same block.
			if (partner < 0 || settled.get(partner) || !TerrainSafety.isPartner(state, hole.state(partner))) {
				partner = -1;
			} else {
				otherState = hole.state(partner);
			}
		}
		switch (RestoreStep.put(level, hole, pos, state, other, otherState)) {
			case PLACED -> {
				settled.set(d.entry());
				layers.computeIfAbsent(pos.getY(), y -> new ArrayList<>())
						.add(new RemovedBlock(pos, state));
				if (partner >= 0) {
					settled.set(partner);
					BlockPos part = other;
					BlockState partState = otherState;
					layers.computeIfAbsent(part.getY(), y -> new ArrayList<>())
							.add(new RemovedBlock(part, partState));
					return 2;
				}
				return 1;
			}
			// A given-up entry is dropped from the hole but does not count against the budget.
			case GIVEN_UP -> {
				settled.set(d.entry());
				if (partner >= 0) settled.set(partner);
				return 0;
			}
			// Other outcomes leave the entry in the hole, to be retried on a later tick.
			default -> {
				return 0;
			}
		}
	}

	/** Remove the attachment once drained, and mark the chunk unsaved. */
	private static void tidy(LevelChunk chunk, ChunkLedger ledger) {
		if (ledger.isEmpty()) chunk.removeData(TerrainLedger.LEDGER.get());
		TerrainLedger.touch(chunk);
	}

	/**
	 * Shutdown flush: restore every loaded entry of every job synchronously, before levels unload.
	 */
	private static void onServerStopping(ServerStoppingEvent event) {
		for (ServerLevel level : event.getServer().getAllLevels()) {
			TempTerrainData data = TempTerrainData.peek(level);
			if (data == null) continue;
			for (TempTerrainData.Job job : List.copyOf(data.jobs())) {
				// With stopping set, ticking and due times are ignored and the budget is
				// unlimited. A null handle skips waves and layer callbacks.
				refill(level, data, job, null, level.getGameTime(), Integer.MAX_VALUE, true);
				// Jobs that still have unloaded chunks stay recorded and drain after the next
				// start.
				if (job.chunks.isEmpty()) data.finish(job);
			}
		}
		LIVE.clear();
	}

	/** Clear all static state once the server has stopped. */
	private static void onServerStopped(ServerStoppedEvent event) {
		LIVE.clear();
		synchronized (LOADED) {
			LOADED.clear();
		}
	}
}
