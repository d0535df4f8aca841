package net.minecraft.world.level.block.entity;

/** Stand-in for net.minecraft.world.level.block.entity.BlockEntityType, the host's class of that name: only what the mod calls. */
public class BlockEntityType<T> {
}
