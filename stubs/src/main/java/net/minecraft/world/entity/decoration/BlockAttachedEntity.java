package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.decoration.BlockAttachedEntity, the host's entity fixed to a block. */
public abstract class BlockAttachedEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) { super(type, level); }
    public BlockPos getPos() { return pos; }
}
