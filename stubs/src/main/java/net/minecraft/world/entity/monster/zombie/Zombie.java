package net.minecraft.world.entity.monster.zombie;

/** Stand-in for net.minecraft.world.entity.monster.zombie.Zombie, the host's class of that name: only what the mod calls. */
public class Zombie {
}
