package net.minecraft.network.syncher;

/** Stand-in for net.minecraft.network.syncher.EntityDataSerializer: the value type of a synced entity field. */
public interface EntityDataSerializer<T> {
}
