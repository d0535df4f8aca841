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
 * One position's turn in a wave: take the block there, and its other half too when it is a
 * double block, or raise the column's floor when it can't be taken.
 */
final class CarveStep {
    private CarveStep() {}

    /**
     * Takes the block at {@code packed} from the handle's world and appends what was removed to
     * {@code removed}; a double block adds both halves.
     *
     * @return blocks touched, counting ones put back because removing them orphaned a neighbour
     */
    static int take(Handle handle, long packed, List<RemovedBlock> removed) {
        var level = handle.level;
        var pos = BlockPos.of(packed);
        if (pos.getY() < handle.floors().get(TerrainColumns.key(packed))) {
            return 0; // Below the column's floor; left standing.
        }
        if (!TerrainWriter.live(level, pos)) {
            // Can't be written here: raise the column's floor at this position.
            PlanResolver.raise(handle.floors(), packed);
            return 0;
        }
        var state = level.getBlockState(pos);
        if (state.isAir()) {
            return 0;
        }
        if (!TerrainSafety.canTake(level, pos, state)) {
            PlanResolver.raise(handle.floors(), packed);
            return 0;
        }
        if (!TerrainSafety.isDouble(state)) {
            var prior = remove(handle, pos, state);
            if (orphans(handle, pos, null)) {
                undo(handle, pos, state);
                PlanResolver.raise(handle.floors(), packed);
                return 1;
            }
            release(prior);
            removed.add(new RemovedBlock(pos.immutable(), state));
            return 1;
        }
        // Both halves of a double block go together, or neither does.
        var other = TerrainSafety.partner(pos, state);
        var otherState = level.getBlockState(other);
        if (!TerrainSafety.isPartner(state, otherState) || !TerrainSafety.canTake(level, other, otherState)
                || other.getY() < handle.floors().get(TerrainColumns.key(packed))) {
            PlanResolver.raise(handle.floors(), packed);
            PlanResolver.raise(handle.floors(), other.asLong());
            return 0;
        }
        var claim = remove(handle, pos, state);
        var otherClaim = remove(handle, other, otherState);
        // If either half orphans a neighbour, both are put back.
        if (orphans(handle, pos, other) || orphans(handle, other, pos)) {
            undo(handle, pos, state);
            undo(handle, other, otherState);
            PlanResolver.raise(handle.floors(), packed);
            PlanResolver.raise(handle.floors(), other.asLong());
            return 2;
        }
        release(claim);
        release(otherClaim);
        removed.add(new RemovedBlock(pos.immutable(), state));
        removed.add(new RemovedBlock(other.immutable(), otherState));
        return 2;
    }

    @Nullable
    private static TerrainLedger.Claim remove(Handle handle, BlockPos pos, BlockState state) {
        // When another claim already holds this position, record the block it took originally.
        var prior = TerrainLedger.claimAt(handle.level, handle.clock.id, pos);
        handle.record(pos, prior == null ? state : prior.original(state));
        TerrainWriter.take(handle.level, pos);
        return prior;
    }

    /** Releases the earlier claim, if any, once the block is taken for good. */
    private static void release(@Nullable TerrainLedger.Claim prior) {
        if (prior != null) {
            prior.release();
        }
    }

    private static void undo(Handle handle, BlockPos pos, BlockState state) {
        TerrainWriter.put(handle.level, pos, state);
        handle.forget(pos);
    }

    /**
     * Whether removing the block at {@code pos} leaves a neighbour in trouble: an unloaded
     * neighbour, a falling block above, a portal, or a block that can no longer survive.
     * Neighbours that are planned for removal or equal to {@code ignore} don't count.
     */
    private static boolean orphans(Handle handle, BlockPos pos, @Nullable BlockPos ignore) {
        var level = handle.level;
        for (var side : Direction.values()) {
            var next = pos.relative(side);
            if (next.equals(ignore) || handle.isPlanned(next.asLong())) {
                continue;
            }
            if (!level.isLoaded(next)) {
                return true;
            }
            var neighbour = level.getBlockState(next);
            if (neighbour.isAir()) {
                continue;
            }
            if (side == Direction.UP && neighbour.getBlock() instanceof FallingBlock) {
                return true;
            }
            if (neighbour.is(BlockTags.PORTALS)
                    || !neighbour.canSurvive(level, next)) {
                return true;
            }
        }
        return false;
    }
}
