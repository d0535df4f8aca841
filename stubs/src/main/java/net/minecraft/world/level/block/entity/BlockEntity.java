package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Stand-in for net.minecraft.world.level.block.entity.BlockEntity, the host's class of that name: data kept at a block position. */
public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;
    private final BlockState blockState;
    private final BlockEntityType<?> type;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
        this.type = type;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public void setRemoved() { remove = true; }
    /**
     * Does nothing here. The game marks the chunk for saving and updates nearby comparators.
     */
    public void setChanged() {}
    protected void loadAdditional(ValueInput in) {}
    protected void saveAdditional(ValueOutput out) {}
}
