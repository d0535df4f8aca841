package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Stand-in for net.minecraft.client.particle.SpriteSet: a particle's sprites. */
public interface SpriteSet {
    TextureAtlasSprite first();
}
