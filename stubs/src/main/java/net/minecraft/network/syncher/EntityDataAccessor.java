package net.minecraft.network.syncher;

/** Stand-in for net.minecraft.network.syncher.EntityDataAccessor: the id and type of a synced entity field. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
