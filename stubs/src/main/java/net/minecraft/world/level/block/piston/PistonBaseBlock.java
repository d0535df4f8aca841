package net.minecraft.world.level.block.piston;

/** Stand-in for net.minecraft.world.level.block.piston.PistonBaseBlock, the host's class of that name: only what the mod calls. */
public class PistonBaseBlock {
}
