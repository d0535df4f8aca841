package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.PathfinderMob, the host's mob that walks by paths. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
