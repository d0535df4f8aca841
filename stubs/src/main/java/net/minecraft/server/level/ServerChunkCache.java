package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for net.minecraft.server.level.ServerChunkCache, the host's chunk loader: tickets are accepted and ignored. */
public class ServerChunkCache {
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
