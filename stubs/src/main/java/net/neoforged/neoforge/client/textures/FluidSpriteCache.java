package net.neoforged.neoforge.client.textures;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Stand-in for NeoForge's FluidSpriteCache: no sprites are loaded, so lookups find none. */
public final class FluidSpriteCache {
    private FluidSpriteCache() {}

    public static TextureAtlasSprite getSprite(Identifier texture) { return null; }
}
