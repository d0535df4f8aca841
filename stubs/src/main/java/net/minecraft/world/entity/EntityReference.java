package net.minecraft.world.entity;

import java.util.UUID;

/** Stand-in for net.minecraft.world.entity.EntityReference, the host's saved reference to an entity by its UUID. */
public record EntityReference<T>(UUID uuid) {
}
