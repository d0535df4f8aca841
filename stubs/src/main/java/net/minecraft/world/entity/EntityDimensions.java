package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.EntityDimensions, the host's class of that name: only what the mod calls. */
public class EntityDimensions {
}
