package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for net.minecraft.world.level.block.state.BlockState, the host's class of that name: a block and its property values. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public static final Codec<BlockState> CODEC = Codec.INT.xmap(Block::stateById, Block::getId);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

}
