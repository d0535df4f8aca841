package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import org.lwjgl.system.MemoryStack;

/** Stand-in for net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter: a consumer that also takes raw vertex memory. */
public interface VertexBufferWriter {
    void push(MemoryStack stack, long ptr, int count, VertexFormat format);

    /**
     * Both lookups here check only the type; Sodium's also require raw-memory support.
     */
    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return consumer instanceof VertexBufferWriter w ? w : null;
    }

    static VertexBufferWriter of(VertexConsumer consumer) {
        if (consumer instanceof VertexBufferWriter w) return w;
        throw new IllegalArgumentException("Not a vertex buffer writer: " + consumer);
    }
}
