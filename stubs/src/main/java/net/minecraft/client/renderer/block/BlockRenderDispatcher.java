package net.minecraft.client.renderer.block;

import java.util.List;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher: every block state has the empty model here. */
public class BlockRenderDispatcher {
    private static final BlockStateModel EMPTY = new BlockStateModel() {
        @Override
        public List<BlockModelPart> collectParts(RandomSource random) {
            return List.of();
        }

        @Override
        public TextureAtlasSprite particleIcon() {
            return TextureAtlasSprite.MISSING;
        }
    };

    /**
     * Gives one empty model for every state, unlike Minecraft, which returns the state's baked
     * model.
     */
    public BlockStateModel getBlockModel(BlockState state) {
        return EMPTY;
    }
}
