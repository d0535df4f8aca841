package net.minecraft.world.entity.animal.horse;

/** Stand-in for net.minecraft.world.entity.animal.horse.AbstractHorse, the host's class of that name: only what the mod calls. */
public class AbstractHorse {
}
