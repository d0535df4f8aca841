package net.minecraft.world.entity.animal;

/** Stand-in for net.minecraft.world.entity.animal.FlyingAnimal, the host's class of that name: only what the mod calls. */
public class FlyingAnimal {
}
