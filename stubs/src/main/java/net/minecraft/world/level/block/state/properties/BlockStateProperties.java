package net.minecraft.world.level.block.state.properties;

/** Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties, the host's class of that name: only what the mod calls. */
public class BlockStateProperties {
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged");
    public static final Property<Integer> AGE_2 = new Property<>("age");
}
