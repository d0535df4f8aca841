/*
 * Supplies block-model visuals with the cutout render type and with sprite lookup on the block
 * texture atlas.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * The block atlas — the shared render type and sprite lookup used by block-rendering visuals.
 */
public final class BlockAtlas {

    private BlockAtlas() {}

    /** The render type block-model visuals draw on. */
    public static RenderType layer() {
        return RenderTypes.cutoutMovingBlock();
    }

    /** The block atlas sprite for {@code id}. */
    public static TextureAtlasSprite sprite(Identifier id) {
        // Looks the id up on the block atlas each call; nothing is cached here.
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(id);
    }
}
