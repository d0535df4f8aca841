package net.minecraft.world.entity.animal;

/** Stand-in for net.minecraft.world.entity.animal.FlyingAnimal, the host's marker for flying animals. */
public interface FlyingAnimal {
}
