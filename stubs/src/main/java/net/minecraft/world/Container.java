package net.minecraft.world;

/** Stand-in for net.minecraft.world.Container, the host's class of that name: only what the mod calls. */
public class Container {
}
