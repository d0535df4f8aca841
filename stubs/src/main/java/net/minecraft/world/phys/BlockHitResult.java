package net.minecraft.world.phys;

/** Stand-in for net.minecraft.world.phys.BlockHitResult, the host's class of that name: only what the mod calls. */
public class BlockHitResult {
}
