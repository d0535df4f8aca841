package net.minecraft.world.entity.ambient;

/** Stand-in for net.minecraft.world.entity.ambient.Bat, the host's class of that name: only what the mod calls. */
public class Bat {
}
