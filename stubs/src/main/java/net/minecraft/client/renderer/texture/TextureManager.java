package net.minecraft.client.renderer.texture;

/** Stand-in for net.minecraft.client.renderer.texture.TextureManager, the host's class of that name: only what the mod calls. */
public class TextureManager {
}
