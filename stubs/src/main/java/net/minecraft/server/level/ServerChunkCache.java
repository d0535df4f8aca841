package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for net.minecraft.server.level.ServerChunkCache, the host's chunk loader: every chunk is loaded, tickets are ignored. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
