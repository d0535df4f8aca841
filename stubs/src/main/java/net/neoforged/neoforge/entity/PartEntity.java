package net.neoforged.neoforge.entity;

/** Stand-in for net.neoforged.neoforge.entity.PartEntity, the host's class of that name: only what the mod calls. */
public class PartEntity<T> {
}
