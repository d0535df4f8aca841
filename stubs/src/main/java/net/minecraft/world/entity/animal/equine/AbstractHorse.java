package net.minecraft.world.entity.animal.equine;

/** Stand-in for net.minecraft.world.entity.animal.equine.AbstractHorse, the host's class of that name: only what the mod calls. */
public class AbstractHorse {
}
