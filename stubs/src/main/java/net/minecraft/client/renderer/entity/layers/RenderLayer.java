package net.minecraft.client.renderer.entity.layers;

/** Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer, the host's class of that name: only what the mod calls. */
public class RenderLayer<T, U> {
}
