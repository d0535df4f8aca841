package net.neoforged.neoforge.entity;

/** Stand-in for net.neoforged.neoforge.entity.IEntityWithComplexSpawn, the host's class of that name: only what the mod calls. */
public interface IEntityWithComplexSpawn {
}
