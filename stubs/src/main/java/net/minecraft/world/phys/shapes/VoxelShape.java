package net.minecraft.world.phys.shapes;

/** Stand-in for net.minecraft.world.phys.shapes.VoxelShape, the host's class of that name: only what the mod calls. */
public class VoxelShape {
}
