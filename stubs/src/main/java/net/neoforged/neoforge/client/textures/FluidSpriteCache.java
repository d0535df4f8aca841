package net.neoforged.neoforge.client.textures;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** Stand-in for NeoForge's FluidSpriteCache: no sprites are loaded, so every lookup gets the atlas's missing sprite. */
public final class FluidSpriteCache {
    private FluidSpriteCache() {}

    public static TextureAtlasSprite getSprite(Identifier texture) { return TextureAtlasSprite.MISSING; }
}
