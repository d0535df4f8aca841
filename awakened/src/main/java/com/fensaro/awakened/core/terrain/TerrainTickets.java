package com.fensaro.awakened.core.terrain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Temporary-terrain chunk tickets. Restore needs the dug chunks loaded, so each job holds one
 * PORTAL ticket at its center chunk with a radius covering every dug chunk, refreshed
 * periodically by the scheduler.
 */
final class TerrainTickets {
	private TerrainTickets() {}

	/** Covering radius for a job whose farthest chunk is {@code chunkRadius} away. */
	static int radiusFor(int chunkRadius) {
		// The ticket reaches one ring beyond the farthest dug chunk, so chunk radius 2 gives
		// ticket radius 3.
		return chunkRadius + 1;
	}

	static void hold(ServerLevel level, long center, int radius) {
		ChunkPos chunk = new ChunkPos(center);
		// A PORTAL ticket lapses unless it is added again, so the scheduler repeats this call
		// every TICKET_REFRESH_TICKS.
		level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, chunk, radius);
	}
}
