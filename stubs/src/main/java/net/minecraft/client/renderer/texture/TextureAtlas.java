package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.renderer.texture.TextureAtlas: no sprite is loaded, so every name gives the missing sprite. */
public class TextureAtlas extends AbstractTexture {
    public TextureAtlasSprite getSprite(Identifier name) {
        return TextureAtlasSprite.MISSING;
    }
}
