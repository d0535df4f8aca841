package net.minecraft.world.entity.monster;

/** Stand-in for net.minecraft.world.entity.monster.Enemy, the host's marker for hostile mobs. */
public interface Enemy {
}
