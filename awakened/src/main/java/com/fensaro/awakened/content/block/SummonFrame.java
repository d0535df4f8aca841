package com.fensaro.awakened.content.block;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * A summoning frame is built from three kinds of block:
 * <ul>
 *   <li><strong>Floor</strong> — a 3×3 base centered one block below the pedestal.</li>
 *   <li><strong>Corner</strong> — one on each of the four diagonal positions around
 *       the pedestal, at the pedestal's own level.</li>
 *   <li><strong>Topper</strong> — one on top of each corner block.</li>
 * </ul>
 * {@link #missing} lists every slot that is not yet satisfied, and {@link #firstFault}
 * names the first one as a translatable message with its position.
 */
final class SummonFrame {

    private SummonFrame() {}

    /** The three block roles of a frame and the translation key prefix for its faults. */
    record Spec(Block floor, Block corner, Block topper, String keyPrefix) {}

    /** One frame position: where it is, what block belongs there, and its role suffix. */
    record Slot(BlockPos pos, Block required, String roleSuffix) {
        boolean satisfied(ServerLevel level) {
            // Requires an exact block match; air or any other block leaves the slot unsatisfied.
            return level.getBlockState(pos).is(required);
        }
    }

    /** All 17 frame positions for a given pedestal, in stable scan order (floor, then corners). */
    static List<Slot> slots(BlockPos pedestal, Spec spec) {
        // 17 slots = 9 floor + 4 corners + 4 toppers.
        List<Slot> slots = new ArrayList<>(17);
        BlockPos floorCenter = pedestal.below();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                slots.add(new Slot(floorCenter.offset(dx, 0, dz), spec.floor(), ".floor"));
        // The corner order is fixed, so the same unfinished build always reports the same first
        // fault.
        int[][] corners = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        for (int[] c : corners) {
            BlockPos pylon = pedestal.offset(c[0], 0, c[1]);
            slots.add(new Slot(pylon, spec.corner(), ".corner"));
            // Each topper follows its own corner, so after the floor the scan runs in corner/top
            // pairs.
            slots.add(new Slot(pylon.above(), spec.topper(), ".top"));
        }
        return slots;
    }

    /** Positions whose block is still missing or wrong. */
    static List<Slot> missing(ServerLevel level, BlockPos pedestal, Spec spec) {
        List<Slot> missing = new ArrayList<>();
        for (Slot slot : slots(pedestal, spec)) if (!slot.satisfied(level)) missing.add(slot);
        return missing;
    }

    /** The first missing piece (scan order) as a fault message with its exact position and role; null if none. */
    @Nullable
    static Component firstFault(ServerLevel level, BlockPos pedestal, Spec spec) {
        for (Slot slot : slots(pedestal, spec))
            if (!slot.satisfied(level))
                return Component.translatable(spec.keyPrefix() + slot.roleSuffix(),
                        slot.pos().getX(), slot.pos().getY(), slot.pos().getZ());
        // Null means every slot is satisfied.
        return null;
    }
}
