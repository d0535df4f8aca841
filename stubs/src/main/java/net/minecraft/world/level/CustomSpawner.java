package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** Stand-in for net.minecraft.world.level.CustomSpawner, the host's interface of that name: only what the mod calls. */
public interface CustomSpawner {
    void tick(ServerLevel level, boolean spawnEnemies);
}
