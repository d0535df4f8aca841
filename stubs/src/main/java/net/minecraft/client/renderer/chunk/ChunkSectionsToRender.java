package net.minecraft.client.renderer.chunk;

/** Stand-in for net.minecraft.client.renderer.chunk.ChunkSectionsToRender, the host's class of that name: only what the mod calls. */
public class ChunkSectionsToRender {
}
