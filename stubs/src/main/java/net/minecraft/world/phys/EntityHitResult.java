package net.minecraft.world.phys;

/** Stand-in for net.minecraft.world.phys.EntityHitResult, the host's class of that name: only what the mod calls. */
public class EntityHitResult {
}
