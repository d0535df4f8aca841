package net.caffeinemc.mods.sodium.api.vertex.buffer;

/** Stand-in for net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter, the host's class of that name: only what the mod calls. */
public interface VertexBufferWriter {
}
