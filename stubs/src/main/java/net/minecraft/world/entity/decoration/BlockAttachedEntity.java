package net.minecraft.world.entity.decoration;

/** Stand-in for net.minecraft.world.entity.decoration.BlockAttachedEntity, the host's class of that name: only what the mod calls. */
public class BlockAttachedEntity {
}
