package com.fensaro.awakened.core.terrain;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * One attempt to put a removed block back into the world.
 */
final class RestoreStep {
    enum Result {
        /** The block is written into the world. */
        PLACED,
        /** The cell may not be overwritten; the block will not go back. */
        GIVEN_UP,
        /** The block would fall or cannot be placed yet: try again later. */
        RETRY,
    }

    private RestoreStep() {}

    /**
     * Puts {@code block} (and its second half, if it is one) into the world at {@code root}.
     * A falling block over a cell that is still pending waits.
     */
    static Result put(
        ServerLevel level, ChunkHole hole, BlockPos root, BlockState block,
        @Nullable BlockPos top, @Nullable BlockState topState
    ) {
        if (!mayOverwrite(level, hole, root)) {
            return Result.GIVEN_UP;
        }
        boolean pair = TerrainSafety.isDouble(block);
        // A double block missing its top, or whose top may not be overwritten, is given up whole,
        // so one half is never written alone.
        if (pair && (top == null || topState == null || !mayOverwrite(level, hole, top))) {
            return Result.GIVEN_UP;
        }

        // Waiting for a pending cell below comes before any lift is planned.
        if (wouldFall(level, root, block) || (pair && wouldFall(level, top, topState))) {
            return Result.RETRY;
        }

        // Lifts for both halves are planned before any write; if either plan fails, nothing is
        // written.
        List<Unbury.Move> lifts = new ArrayList<>();
        if (!Unbury.plan(level, root, block, lifts)
            || (pair && !Unbury.plan(level, top, topState, lifts))) {
            return Result.RETRY;
        }
        write(level, root, block);
        if (pair) {
            write(level, top, topState);
        }
        // Lifts run only after both halves are in place.
        lifts.forEach(Unbury.Move::run);
        return Result.PLACED;
    }

    /**
     * A falling block would drop if the cell below is free and still pending in a hole.
     */
    private static boolean wouldFall(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof FallingBlock)) {
            return false;
        }
        BlockPos below = pos.below();
        // A free cell below that no hole is waiting on does not delay the write.
        return FallingBlock.isFree(level.getBlockState(below)) && TerrainLedger.pendingAt(level, below);
    }

    /** Air may always be written over; anything else only if it has no block entity and
     *  was not placed by a player. */
    private static boolean mayOverwrite(ServerLevel level, ChunkHole hole, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        if (current.isAir()) {
            return true;
        }
        return !current.hasBlockEntity() && !hole.isEdited(pos.asLong());
    }

    private static void write(ServerLevel level, BlockPos pos, BlockState state) {
        // Read before the write, since afterwards the cell no longer shows its fluid.
        boolean overFluid = !level.getBlockState(pos).getFluidState().isEmpty();
        TerrainWriter.put(level, pos, state);
        if (overFluid) {
            settleFluids(level, pos);
        }
    }

    /**
     * Schedules a tick for every loaded fluid next to a cell that held fluid before the
     * write, so the fluids react to the new block.
     */
    private static void settleFluids(ServerLevel level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos wake = pos.relative(dir);
            // Unloaded neighbours are skipped, so settling never loads a chunk.
            if (!level.isLoaded(wake)) {
                continue;
            }
            FluidState fluid = level.getFluidState(wake);
            if (!fluid.isEmpty()) {
                level.scheduleTick(wake, fluid.getType(), fluid.getType().getTickDelay(level));
            }
        }
    }
}
