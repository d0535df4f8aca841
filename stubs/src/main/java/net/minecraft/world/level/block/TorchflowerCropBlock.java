package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for net.minecraft.world.level.block.TorchflowerCropBlock, the host's class of that name: only what the mod calls. */
public class TorchflowerCropBlock extends Block {
    public static final Property<Integer> AGE = BlockStateProperties.AGE_2;

    public TorchflowerCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(AGE, 0));
    }
}
