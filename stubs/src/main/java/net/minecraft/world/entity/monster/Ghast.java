package net.minecraft.world.entity.monster;

/** Stand-in for net.minecraft.world.entity.monster.Ghast, the host's class of that name: only what the mod calls. */
public class Ghast {
}
