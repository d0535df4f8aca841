package net.minecraft.client.renderer.block.model;

import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** Stand-in for net.minecraft.client.renderer.block.model.BlockStateModel: the parts a block state draws. */
public interface BlockStateModel {
    List<BlockModelPart> collectParts(RandomSource random);

    TextureAtlasSprite particleIcon();
}
