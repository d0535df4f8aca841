package net.minecraft.world.entity.animal.bee;

/** Stand-in for net.minecraft.world.entity.animal.bee.Bee, the host's class of that name: only what the mod calls. */
public class Bee {
}
