package net.minecraft.world.level.storage;

/** Stand-in for net.minecraft.world.level.storage.LevelResource, the host's record of that name: a folder name inside the world. */
public record LevelResource(String id) {
}
