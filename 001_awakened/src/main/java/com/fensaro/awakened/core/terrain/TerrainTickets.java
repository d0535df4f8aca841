/*
 * Keeps a terrain job's chunks loaded with a region ticket. The scheduler computes the radius with
 * radiusFor and calls hold at start and every 100 ticks.
 */
package com.fensaro.awakened.core.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk tickets that keep a terrain job's chunks loaded. Each job holds a region ticket around its
 * middle chunk, one ring wider than the chunks it spans.
 */
final class TerrainTickets {
    private TerrainTickets() {}

    /** The ticket radius for a job spanning {@code chunkRadius} chunks from its middle: one ring wider. */
    static int radiusFor(int chunkRadius) {
        // Example: a job spanning 3 chunks from its middle gets a radius-4 ticket.
        return chunkRadius + 1;
    }

    /** Holds the chunks around {@code ticketChunk} - called at start, and again periodically by the scheduler. */
    static void hold(ServerLevel level, long ticketChunk, int radius) {
        ChunkPos chunk = new ChunkPos(ticketChunk);
        // The key is always the chunk's minimum corner at y 0, so repeated holds for one job pass
        // the same chunk, radius and key.
        level.getChunkSource()
                .addRegionTicket(TicketType.PORTAL, chunk, radius, new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()));
    }
}
