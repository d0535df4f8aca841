/*
 * Carries out one planned key for Handle.removeDue. In visual-only mode it only reports the key
 * through show. take first checks the column floor, that the position is live, not air and
 * takeable. It then removes the block, or both halves of a double block, and records the original
 * through Handle.record. Finally it checks the six neighbours; if any would be orphaned, the block
 * is written back, its record forgotten and the floor raised. Another job's claim on the same
 * position is released only after the support check passes. The returned counts feed the caller's
 * budget.
 */
package com.fensaro.awakened.core.terrain;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Removes one planned block (and its partner half, if it has one), recording the original in the
 * ledger. Whatever a carve could not take raises its column's floor so later waves skip it.
 */
final class CarveStep {
    private CarveStep() {
    }

    /**
     * Takes the block — and its partner half — if nothing left standing would be orphaned.
     * Every take is recorded before the block is removed.
     *
     * @return blocks this call touched, for the budget
     */
    static int take(Handle h, long key, List<RemovedBlock> out) {
        ServerLevel level = h.level;
        BlockPos pos = BlockPos.of(key);
        // Floors map each column key to its lowest Y still open to carving, so a block under a
        // raised floor costs nothing and touches nothing.
        if (pos.getY() < h.floors().get(TerrainColumns.key(key))) {
            return 0; // below this column's floor
        }
        // A position that fails TerrainWriter.live raises the floor, so later waves pass over the
        // rest of this column as well.
        if (!TerrainWriter.live(level, pos)) {
            PlanResolver.raise(h.floors(), key);
            return 0;
        }
        BlockState base = level.getBlockState(pos);
        // Air is skipped without raising the floor and without counting against the budget.
        if (base.isAir()) {
            return 0;
        }
        if (!TerrainSafety.canTake(level, pos, base)) {
            PlanResolver.raise(h.floors(), key);
            return 0;
        }

        if (!TerrainSafety.isDouble(base)) {
            // The block is recorded and removed before orphans runs, so the neighbour scan sees
            // the world as it would be after the take.
            TerrainLedger.Claim prior = remove(h, pos, base);
            if (orphans(h, pos, null)) {
                // Rolling back still returns 1 because the world was written twice. Raising the
                // floor keeps this column from being tried again.
                undo(h, pos, base);
                PlanResolver.raise(h.floors(), key);
                return 1;
            }
            // The other job's entry is dropped only now; after a rollback it stays, so that job
            // can still restore its own original.
            release(prior);
            out.add(new RemovedBlock(pos.immutable(), base));
            return 1;
        }

        BlockPos partner = TerrainSafety.partner(pos, base);
        BlockState partnerState = level.getBlockState(partner);
        // The pair is kept whole: if the partner is not the matching half, cannot be taken, or
        // sits below the floor, neither half is removed and nothing counts.
        if (!TerrainSafety.isPartner(base, partnerState)
                || !TerrainSafety.canTake(level, partner, partnerState)
                || partner.getY() < h.floors().get(TerrainColumns.key(key))) {
            // The partner cannot go too: raise both floors, keep the pair.
            PlanResolver.raise(h.floors(), key);
            PlanResolver.raise(h.floors(), partner.asLong());
            return 0;
        }

        // Both halves leave before either support check, and each check passes the other half as
        // gone, so the pair never props itself up.
        TerrainLedger.Claim priorLower = remove(h, pos, base);
        TerrainLedger.Claim priorUpper = remove(h, partner, partnerState);
        if (orphans(h, pos, partner) || orphans(h, partner, pos)) {
            undo(h, pos, base);
            undo(h, partner, partnerState);
            PlanResolver.raise(h.floors(), key);
            PlanResolver.raise(h.floors(), partner.asLong());
            // Two positions were written and then restored, so 2 is charged to the budget.
            return 2;
        }
        release(priorLower);
        release(priorUpper);
        out.add(new RemovedBlock(pos.immutable(), base));
        out.add(new RemovedBlock(partner.immutable(), partnerState));
        return 2;
    }

    /** Reports one block's removal to listeners without touching the world. */
    static void show(Handle h, long key, List<RemovedBlock> out) {
        ServerLevel level = h.level;
        BlockPos pos = BlockPos.of(key);
        // Uses the same floor and liveness gates as take, but never raises a floor. In visual-only
        // mode the floors therefore stay exactly as resolved.
        if (pos.getY() < h.floors().get(TerrainColumns.key(key)) || !TerrainWriter.live(level, pos)) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Only blocks that take could remove are reported; air and untakeable blocks are left out
        // silently.
        if (!state.isAir() && TerrainSafety.canTake(level, pos, state)) {
            out.add(new RemovedBlock(pos.immutable(), state));
        }
    }

    /** Records the original, then removes; @return the claim to release once the support check passed. */
    @Nullable
    private static TerrainLedger.Claim remove(Handle h, BlockPos pos, BlockState base) {
        // If another job already owes this position back, this job records that job's stored
        // original instead of the current block. The current block is used only when that position
        // was edited. The restore then returns the state from before the first job.
        TerrainLedger.Claim prior = TerrainLedger.claimAt(h.level, h.clock.id, pos);
        h.record(pos, prior == null ? base : prior.original(base));
        TerrainWriter.take(h.level, pos);
        return prior;
    }

    private static void release(@Nullable TerrainLedger.Claim prior) {
        if (prior != null) {
            prior.release();
        }
    }

    private static void undo(Handle h, BlockPos pos, BlockState base) {
        // The state is written back before this job's ledger entry is dropped; any other job's
        // claim at the position is left untouched.
        TerrainWriter.put(h.level, pos, base);
        h.forget(pos);
    }

    /**
     * Would removing the block at pos leave a neighbour without support? Checks the six faces:
     * an unloaded neighbour, a falling block above, a portal block, or any neighbour that can no
     * longer survive where it is counts as orphaned.
     *
     * Neighbours this carve plans to take, and the ignored partner half, are skipped.
     */
    private static boolean orphans(Handle h, BlockPos pos, @Nullable BlockPos gone) {
        ServerLevel level = h.level;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            // Positions this carve will remove anyway, including the partner half, cannot be
            // orphaned, so they are skipped.
            if (n.equals(gone) || h.isPlanned(n.asLong())) {
                continue;
            }
            if (!level.isLoaded(n)) {
                return true; // its state cannot be checked
            }
            BlockState s = level.getBlockState(n);
            if (s.isAir()) {
                continue;
            }
            // && binds tighter than ||: a falling block counts only when it sits directly above,
            // while a portal block counts on any face. For example, sand to the side falls through
            // to the canSurvive test.
            if (d == Direction.UP && s.getBlock() instanceof FallingBlock || s.is(BlockTags.PORTALS)) {
                return true;
            }
            // canSurvive is asked with the block already gone, so any neighbour that needed it for
            // support fails here.
            if (!s.canSurvive(level, n)) {
                return true;
            }
        }
        return false;
    }
}
