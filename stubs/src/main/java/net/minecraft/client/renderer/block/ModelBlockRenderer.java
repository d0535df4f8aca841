package net.minecraft.client.renderer.block;

/** Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer, the host's class of that name: only what the mod calls. */
public class ModelBlockRenderer {
}
