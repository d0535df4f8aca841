package com.fensaro.awakened.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Hollow {@code @Pseudo} target for the {@code ChunkSectionsToRender} chunk layer
 * bundle; it applies only where that class exists.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkSectionsToRender", priority = 500)
public abstract class VoidChunkLayerMixin {
}
