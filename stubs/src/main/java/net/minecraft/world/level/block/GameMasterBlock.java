package net.minecraft.world.level.block;

/** Stand-in for net.minecraft.world.level.block.GameMasterBlock, the host's marker interface of that name. */
public interface GameMasterBlock {
}
