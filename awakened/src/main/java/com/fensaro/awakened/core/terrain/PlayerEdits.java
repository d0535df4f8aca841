/*
 * Listens for blocks placed by players in server levels and marks each placed position as edited
 * in every hole of its chunk's ledger. Only loaded chunks that already have a ledger are looked
 * at. The chunk is touched only when some hole took the mark.
 */
package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Marks blocks a player places inside a carve as edited in every hole of that chunk, so a
 * restore never overwrites them.
 */
final class PlayerEdits {
    private PlayerEdits() {}

    static void register(IEventBus gameBus) {
        // Lowest priority makes this run after the other listeners on the same event.
        gameBus.addListener(EventPriority.LOWEST, PlayerEdits::onPlace);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        // A multi-place event marks every replaced position, not only the event's own one.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                mark(level, snapshot.getPos());
            }
        } else {
            mark(level, event.getPos());
        }
    }

    private static void mark(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = TerrainLedger.loaded(level, TerrainLedger.chunkOf(pos));
        // No ledger is created here; a chunk without one has no holes to mark.
        ChunkLedger ledger = chunk == null ? null : TerrainLedger.existing(chunk);
        if (ledger == null) {
            return;
        }
        boolean marked = false;
        for (ChunkHole hole : ledger.holes()) {
            marked |= hole.markEdited(pos.asLong());
        }
        if (marked) {
            TerrainLedger.touch(chunk);
        }
    }
}
