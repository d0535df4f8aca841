package net.neoforged.neoforge.client.textures;

/** Stand-in for net.neoforged.neoforge.client.textures.FluidSpriteCache, the host's class of that name: only what the mod calls. */
public class FluidSpriteCache {
}
