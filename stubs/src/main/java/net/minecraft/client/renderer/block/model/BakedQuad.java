package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Stand-in for net.minecraft.client.renderer.block.model.BakedQuad: one face of a block model. */
public record BakedQuad(int tintIndex, Direction direction, TextureAtlasSprite sprite) {
}
