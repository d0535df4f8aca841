/*
 * Puts back blocks that terrain effects removed, driven by server tick, chunk load and server stop
 * events. start records a handle: visual-only effects go to SHOWING, and effects with holes get a
 * stored job, a chunk ticket and an entry in LIVE. Chunk loads queue chunks that carry holes in
 * LOADED. Each tick drains that queue into jobs, then splits a 2048-block budget across all jobs,
 * each playing due wave removals before restoring due entries bottom-up. Jobs left with no chunks
 * and no pending waves are finished. LOADED is the only map touched under a lock, and nothing runs
 * until register has been called.
 */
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
 * The live half of terrain effects: puts each effect's holes back.
 *
 * <p>Each {@link JobClock} carries a game-time {@code restoreAt}, so the scheduler keeps no timers of
 * its own. It tracks the handles of live effects, the visual-only showings still playing, and a
 * per-dimension set of freshly loaded chunks that carry holes. Each server tick it plays due wave
 * showings, indexes newly loaded chunks into their jobs, and restores due holes within a shared block
 * budget, bottom-up.
 *
 * <p>Holes found in a newly loaded chunk that belong to no live effect get their deadline pulled in to
 * a short grace period from now.
 */
final class TerrainScheduler {
    /** Live effects' handles, by dimension and job id. */
    private static final Map<ResourceKey<Level>, Long2ObjectMap<Handle>> LIVE = new HashMap<>();
    /** Newly loaded chunks that carry holes, by dimension - filled on chunk load, drained each tick. */
    private static final Map<ResourceKey<Level>, LongSet> LOADED = new HashMap<>();

    /**
     * Visual-only showings still playing - kept separate from {@link #LIVE}, which holds effects with a
     * restore job, so {@link #showDue} walks only effects with something to show.
     */
    private static final List<Handle> SHOWING = new ArrayList<>();

    private TerrainScheduler() {}

    /**
     * Subscribes the four handlers to the game event bus; without this call no holes are ever
     * restored.
     */
    static void register(IEventBus gameBus) {
        gameBus.addListener(TerrainScheduler::onServerTick);
        gameBus.addListener(TerrainScheduler::onServerStopping);
        gameBus.addListener(TerrainScheduler::onServerStopped);
        gameBus.addListener(TerrainScheduler::onChunkLoad);
    }

    /** Starts tracking a resolved {@link CarvePlan}: a restore job with its clock and chunk tickets. */
    static Handle start(ServerLevel level, PlanResolver.Resolved plan, CarvePlan source, boolean visualOnly) {
        // Read once, so the handle's start time and the clock's deadline share one base tick.
        long now = level.getGameTime();
        // An empty plan gets a handle that is tracked nowhere: it has no ticket, no job and no
        // clock.
        if (plan.isEmpty()) {
            return new Handle(level, null, null, now, plan, source.permanent, visualOnly);
        }
        // A visual showing holds no chunk tickets and needs no job: it plays its waves and retires.
        if (visualOnly) {
            Handle handle = new Handle(level, null, null, now, plan, source.permanent, true);
            // showDue plays this handle's waves and removes it once nothing is pending.
            SHOWING.add(handle);
            return handle;
        }
        // The ticket is centred on the plan's middle chunk and covers its chunk radius, padded by
        // TerrainTickets.radiusFor.
        int minCx = SectionPos.blockToSectionCoord(plan.minX());
        // Example: minX -20 gives chunk -2 and maxX 40 gives chunk 2, so cx is 0. minZ 0 and maxZ
        // 100 give chunks 0 and 6, so cz is 3, chunkRadius is 3 and the ticket radius is 4.
        int maxCx = SectionPos.blockToSectionCoord(plan.maxX());
        int minCz = SectionPos.blockToSectionCoord(plan.minZ());
        int maxCz = SectionPos.blockToSectionCoord(plan.maxZ());
        // The shift floors, so odd spans lean low. For chunks -3..0, cx is -2 and the radius takes
        // the larger side, 2.
        int cx = (minCx + maxCx) >> 1;
        int cz = (minCz + maxCz) >> 1;
        int chunkRadius = Math.max(Math.max(cx - minCx, maxCx - cx), Math.max(cz - minCz, maxCz - cz));
        long ticketChunk = ChunkPos.asLong(cx, cz);
        int ticketRadius = TerrainTickets.radiusFor(chunkRadius);
        TempTerrainData data = TempTerrainData.of(level);
        long id;
        // A random 64-bit id is retried only while it collides with a job already stored for this
        // level.
        do { // pick an id no existing job uses
            id = ThreadLocalRandom.current().nextLong();
        } while (data.job(id) != null);
        // The deadline is the last wave plus the hold. For example, now 1000, last wave 40 and
        // hold 200 give restoreAt 1240.
        JobClock clock = new JobClock(
            id,
            now + source.lastWaveTick() + source.holdTicks,
            source.riseTicks,
            plan.minY(),
            plan.maxY(),
            ticketChunk,
            ticketRadius
        );
        TempTerrainData.Job indexed = data.jobFor(clock);
        TerrainTickets.hold(level, ticketChunk, ticketRadius); // keeps the job's chunks loaded

        Handle handle = new Handle(level, clock, indexed, now, plan, source.permanent, false);
        // Keyed by job id so onServerTick can pair each stored job with its live handle.
        LIVE.computeIfAbsent(level.dimension(), k -> new Long2ObjectOpenHashMap<>()).put(id, handle);
        return handle;
    }

    /** Drops the effect's pending wave showings and makes all of its holes due now. */
    static void restoreNow(Handle handle) {
        // Cancelled first so wavesPending turns false and the tick loop can finish the job once
        // its chunks are empty.
        handle.cancelWaves();
        JobClock clock = handle.clock;
        if (clock == null) { // a wave-only effect: it owns no restore clock
            return;
        }
        long now = handle.level.getGameTime();
        // Taking the minimum means this never pushes a deadline later.
        clock.restoreAt = Math.min(clock.restoreAt, now);

        // Bring forward the clocks stored with the holes in the job's loaded chunks as well.
        TempTerrainData data = TempTerrainData.peek(handle.level);
        // peek does not create saved data, so a level with no data returns early.
        TempTerrainData.Job job = data == null ? null : data.job(clock.id);
        if (job == null) {
            return;
        }
        for (long chunkPos : job.chunks.toLongArray()) {
            LevelChunk chunk = TerrainLedger.loaded(handle.level, chunkPos);
            ChunkLedger ledger = chunk == null ? null : TerrainLedger.existing(chunk);
            ChunkHole hole = ledger == null ? null : ledger.hole(clock.id);
            // Only loaded chunks are updated here. The deadline is only ever lowered, and touch
            // marks the chunk changed so the new value is kept.
            if (hole != null && hole.clock.restoreAt > now) {
                hole.clock.restoreAt = now;
                TerrainLedger.touch(chunk);
            }
        }
    }

    /**
     * A chunk loading: if it carries holes, queue it to be indexed on the next tick. A chunk with no
     * holes stays out of the set.
     */
    private static void onChunkLoad(ChunkEvent.Load event) {
        ChunkAccess access = event.getChunk();
        // Client levels and chunks that are not full LevelChunks are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !(access instanceof LevelChunk chunk)) {
            return;
        }
        // The ledger is read, not created on demand: a miss here means "no holes".
        ChunkLedger ledger = TerrainLedger.existing(chunk);
        if (ledger == null || ledger.isEmpty()) {
            return;
        }
        // Guarded because the tick handler removes this dimension's set under the same lock.
        synchronized (LOADED) {
            // A set keyed by packed chunk position, so repeated loads before the next tick queue
            // the chunk once.
            LOADED.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet()).add(chunk.getPos().toLong());
        }
    }

    /** One job to service this tick, with its live handle if it has one. */
    private record Work(ServerLevel level, TempTerrainData data, TempTerrainData.Job job, @Nullable Handle handle) {}

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Showings run first, with their own separate 2048-block budget.
        showDue();

        // Tickets are re-added every 100 server ticks.
        boolean refreshTickets = server.getTickCount() % TerrainLimits.TICKET_REFRESH_TICKS == 0;
        List<Work> work = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            // Runs before peek so that holes in chunks loaded since the last tick join their jobs
            // this same tick.
            indexLoaded(level);
            TempTerrainData data = TempTerrainData.peek(level);
            if (data == null || data.jobs().isEmpty()) {
                continue;
            }
            Long2ObjectMap<Handle> live = LIVE.get(level.dimension());
            for (TempTerrainData.Job job : List.copyOf(data.jobs())) { // copied: jobs may finish during the tick
                if (refreshTickets) {
                    // Re-held for every stored job, including jobs that have no live handle.
                    TerrainTickets.hold(level, job.ticketChunk, job.ticketRadius);
                }
                // The handle is null for a stored job that has no entry in LIVE.
                work.add(new Work(level, data, job, live == null ? null : live.get(job.id)));
            }
        }

        if (work.isEmpty()) {
            return;
        }
        // One shared budget across every job in every level. The starting job rotates with the tick
        // count, and each job gets an even share of what is left, so unspent budget goes to later jobs.
        int n = work.size();
        // Example: budget 2048 and n 3. Job one gets ceil(2048/3) = 683 and spends 100. Job two
        // gets ceil(1948/2) = 974 and spends it all. Job three gets the remaining 974.
        int first = Math.floorMod(server.getTickCount(), n);
        int budget = TerrainLimits.WRITES_PER_TICK;
        for (int i = 0; i < n && budget > 0; i++) {
            Work w = work.get((first + i) % n);
            int share = (budget + (n - i) - 1) / (n - i);
            budget -= run(w, share);
        }

        // Walks every job, including those the budget loop never reached, since an empty job needs
        // no budget to finish.
        for (Work w : work) {
            if (w.job().chunks.isEmpty() && (w.handle() == null || !w.handle().wavesPending())) {
                // Nothing left to restore or show: finish the job and retire its handle.
                w.data().finish(w.job());
                if (w.handle() != null) {
                    // The handle came from this dimension's LIVE map, so the map is present.
                    LIVE.get(w.level().dimension()).remove(w.job().id);
                    w.handle().finish();
                }
            }
        }
    }

    /**
     * Plays the due waves of the visual-only showings within one shared block budget, spread evenly
     * across the showings with waves pending. A showing with nothing left pending is removed and
     * retired.
     */
    private static void showDue() {
        int budget = 2048;
        // Walked back to front so removing the current entry leaves the unvisited indices intact.
        for (int i = SHOWING.size() - 1; i >= 0; i--) {
            Handle handle = SHOWING.get(i);
            if (handle.wavesPending() && budget > 0) {
                // Ceiling of budget over the entries left. For example, with three showings, index
                // 2 gets (2048+2)/3 = 683.
                int share = (budget + i) / (i + 1); // even split of what is left among the remaining entries
                budget -= handle.removeDue(handle.level.getGameTime(), share);
            }
            // Checked even once the budget is spent, so finished showings are still retired.
            if (!handle.wavesPending()) {
                SHOWING.remove(i);
                handle.finish();
            }
        }
    }

    /** One tick's share for one job: first its due wave removals, then restores with what is left. */
    private static int run(Work w, int share) {
        long now = w.level().getGameTime();
        int used = 0;
        // Wave removals take the share first. If they use all of it, no holes are restored for
        // this job this tick.
        if (w.handle() != null && w.handle().wavesPending()) {
            used += w.handle().removeDue(now, share);
        }
        if (used < share) {
            used += refill(w.level(), w.data(), w.job(), w.handle(), now, share - used, false);
        }
        return used;
    }

    /**
     * Takes this dimension's queued newly loaded chunks and adds them to their jobs. Holes that no
     * live effect is handling get their deadline pulled in to at most 400 ticks from now.
     */
    private static void indexLoaded(ServerLevel level) {
        LongSet chunks;
        synchronized (LOADED) {
            // The whole set is removed under the lock, so chunks loaded while this runs go into a
            // fresh set for the next tick.
            chunks = LOADED.remove(level.dimension());
        }
        if (chunks == null) {
            return;
        }
        long now = level.getGameTime();
        Long2ObjectMap<Handle> live = LIVE.get(level.dimension());
        for (long chunkPos : chunks.toLongArray()) {
            LevelChunk chunk = TerrainLedger.loaded(level, chunkPos);
            ChunkLedger ledger = chunk == null ? null : TerrainLedger.existing(chunk);
            if (ledger == null || ledger.isEmpty()) {
                continue; // unloaded, or emptied while it sat in the set
            }
            // Created on demand here because this chunk is known to carry holes.
            TempTerrainData data = TempTerrainData.of(level);
            for (ChunkHole hole : ledger.holes()) {
                boolean running = live != null && live.containsKey(hole.clock.id);
                // Example: now 5000. A restoreAt of 9000 becomes 5400, while 5100 is left alone.
                // Holes of live effects keep their deadline.
                if (!running && hole.clock.restoreAt > now + TerrainLimits.RESUME_MAX_DELAY_TICKS) {
                    hole.clock.restoreAt = now + TerrainLimits.RESUME_MAX_DELAY_TICKS;
                    TerrainLedger.touch(chunk);
                }
                // Every hole's clock gets a job, even one whose job was not stored, and the chunk
                // is added to it.
                data.addChunk(data.jobFor(hole.clock), chunkPos);
            }
        }
    }

    /** One due hole entry, with the chunk site it belongs to. */
    private record Due(Site site, int entry, int y) {}

    /** One chunk being swept: its hole and the set of entries settled during this sweep. */
    private record Site(long chunkPos, LevelChunk chunk, ChunkLedger ledger, ChunkHole hole, BitSet settled) {}

    /**
     * Restores this job's due hole entries in its loaded, block-ticking chunks (every loaded chunk and
     * every entry when {@code stopping}), lowest first, until {@code budget} is spent. Chunks whose hole
     * is empty are dropped from the job. Returns what was spent.
     */
    private static int refill(
        ServerLevel level, TempTerrainData data, TempTerrainData.Job job,
        @Nullable Handle handle, long now, int budget, boolean stopping
    ) {
        List<Due> due = new ArrayList<>();
        List<Site> sites = new ArrayList<>();
        for (long chunkPos : job.chunks.toLongArray()) {
            LevelChunk chunk = TerrainLedger.loaded(level, chunkPos);
            // While stopping, the ticking check is skipped, so every loaded chunk is swept.
            if (chunk == null || (!stopping && !level.shouldTickBlocksAt(chunkPos))) {
                continue; // not loaded, or not block-ticking
            }
            ChunkLedger ledger = TerrainLedger.existing(chunk);
            ChunkHole hole = ledger == null ? null : ledger.hole(job.id);
            if (hole == null || hole.isEmpty()) { // nothing left here - drop the chunk from the job
                if (ledger != null) {
                    // Removes the job's empty hole from the ledger, then tidy drops the ledger
                    // attachment if nothing else remains.
                    ledger.dropIfEmpty(job.id);
                    tidy(chunk, ledger);
                }
                job.chunks.remove(chunkPos);
                // The job's chunk set changed, so the saved data is marked dirty.
                data.setDirty();
                continue;
            }
            hole.sortBottomUp();
            Site site = new Site(chunkPos, chunk, ledger, hole, new BitSet());
            sites.add(site);
            // Entries are sorted bottom-up; collection stops at the first one not yet due.
            for (int e = 0; e < hole.size(); e++) {
                int y = BlockPos.getY(hole.pos(e));
                // While stopping, every entry is collected regardless of its deadline.
                if (!stopping && hole.clock.dueAt(y) > now) {
                    break;
                }
                due.add(new Due(site, e, y));
            }
        }

        // One bottom-up order across all chunks of the job.
        due.sort(Comparator.comparingInt(Due::y));
        // A TreeMap so the later forEach reports layers in ascending y.
        TreeMap<Integer, List<RemovedBlock>> layers = new TreeMap<>(); // restored blocks by y
        int used = 0;
        for (Due d : due) {
            // The budget is checked before each entry, and a double block counts 2, so spending
            // can end one above the budget.
            if (used >= budget) {
                break;
            }
            used += restore(level, d, layers);
        }

        // Remove the settled entries from each hole, only where something settled.
        for (Site site : sites) {
            if (site.settled().isEmpty()) {
                continue;
            }
            // Settled entries are removed only after the restore loop, so the entry indices held
            // in Due records stay valid while restoring.
            site.hole().removeAll(site.settled());
            site.ledger().dropIfEmpty(job.id);
            tidy(site.chunk(), site.ledger());
            if (site.hole().isEmpty()) { // every entry gone - drop the chunk from the job
                job.chunks.remove(site.chunkPos());
                data.setDirty();
            }
        }

        // Report restored blocks to the handle layer by layer, bottom-up.
        if (handle != null) {
            // Skipped when there is no handle: jobs without a live effect, and all restores during
            // server stop.
            layers.forEach(handle::layerRestored);
        }
        return used;
    }

    /**
     * Restores one due entry, together with its double-block partner when the partner is also pending
     * in the same hole and still unsettled. Returns the number of blocks placed.
     */
    private static int restore(
        ServerLevel level, Due d, Map<Integer, List<RemovedBlock>> layers
    ) {
        Site site = d.site();
        ChunkHole hole = site.hole();
        BitSet settled = site.settled();
        // The entry was set as the partner of a lower entry earlier in this sweep.
        if (settled.get(d.entry())) {
            return 0; // already settled as an earlier entry's partner
        }
        BlockPos pos = BlockPos.of(hole.pos(d.entry()));
        BlockState state = hole.state(d.entry());

        BlockPos partnerPos = null;
        BlockState partnerState = null;
        int partner = -1;
        if (TerrainSafety.isDouble(state)) {
            partnerPos = TerrainSafety.partner(pos, state);
            partner = hole.indexOf(partnerPos.asLong());
            // The partner counts only when it is in this same hole, still unsettled and a matching
            // state. Otherwise partnerState stays null.
            if (partner >= 0 && !settled.get(partner) && TerrainSafety.isPartner(state, hole.state(partner))) {
                partnerState = hole.state(partner);
            } else {
                partner = -1; // no matching pending partner in this hole
            }
        }

        // PLACED settles the entries and records them. GIVEN_UP settles them without spending
        // budget. Any other result leaves the entry pending, to retry on a later tick at no cost.
        return switch (RestoreStep.put(level, hole, pos, state, partnerPos, partnerState)) {
            case PLACED -> {
                settled.set(d.entry());
                layers.computeIfAbsent(pos.getY(), y -> new ArrayList<>())
                    .add(new RemovedBlock(pos, state));
                if (partner >= 0) {
                    settled.set(partner);
                    BlockPos other = partnerPos;
                    BlockState otherState = partnerState;
                    layers.computeIfAbsent(other.getY(), y -> new ArrayList<>())
                        .add(new RemovedBlock(other, otherState));
                    // Both placed blocks count against the budget.
                    yield 2;
                }
                yield 1;
            }
            case GIVEN_UP -> { // the entry is dropped, and its partner with it
                settled.set(d.entry());
                if (partner >= 0) {
                    settled.set(partner);
                }
                yield 0;
            }
            default -> 0;
        };
    }

    /** Marks the chunk changed, dropping the ledger attachment when nothing is left in it. */
    private static void tidy(LevelChunk chunk, ChunkLedger ledger) {
        if (ledger.isEmpty()) {
            // With the attachment removed, onChunkLoad sees no ledger and does not queue the
            // chunk.
            chunk.removeData(TerrainLedger.LEDGER.get());
        }
        TerrainLedger.touch(chunk);
    }

    /**
     * Restores every pending entry in loaded chunks regardless of its deadline, finishes the jobs left
     * with no chunks, and forgets the live handles and showings.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            TempTerrainData data = TempTerrainData.peek(level);
            if (data == null) {
                continue;
            }
            for (TempTerrainData.Job job : List.copyOf(data.jobs())) {
                // An unlimited budget with stopping set restores every entry in loaded chunks. A
                // null handle means no layer reports are made.
                refill(level, data, job, null, level.getGameTime(), Integer.MAX_VALUE, true);
                // Jobs that still list unloaded chunks stay in saved data and are picked up
                // through chunk loads later.
                if (job.chunks.isEmpty()) {
                    data.finish(job);
                }
            }
        }
        LIVE.clear();
        SHOWING.clear();
    }

    /**
     * Clears everything again, including the load queue, so the next server start in the same
     * process begins empty.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        LIVE.clear();
        SHOWING.clear();
        synchronized (LOADED) {
            LOADED.clear();
        }
    }
}
