package net.minecraft.client.renderer.texture;

/** Stand-in for net.minecraft.client.renderer.texture.TextureAtlas, the host's class of that name: only what the mod calls. */
public class TextureAtlas {
}
