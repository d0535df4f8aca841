package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.Mob, the host's class of that name: only what the mod calls. */
public interface Mob {
}
