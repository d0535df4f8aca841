package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher: block models by state; unknown states get an empty one. */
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
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public void setBlockModel(BlockState state, BlockStateModel model) {
        models.put(state, model);
    }

    public BlockStateModel getBlockModel(BlockState state) {
        return models.getOrDefault(state, EMPTY);
    }
}
