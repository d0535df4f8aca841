package net.minecraft.world;

/** Stand-in for net.minecraft.world.Difficulty, the host's class of that name: only what the mod calls. */
public class Difficulty {
}
