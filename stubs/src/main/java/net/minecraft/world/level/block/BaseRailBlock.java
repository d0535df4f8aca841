package net.minecraft.world.level.block;

/** Stand-in for net.minecraft.world.level.block.BaseRailBlock, the host's class of that name: only what the mod calls. */
public class BaseRailBlock {
}
