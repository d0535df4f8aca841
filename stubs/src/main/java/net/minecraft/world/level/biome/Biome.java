package net.minecraft.world.level.biome;

/** Stand-in for net.minecraft.world.level.biome.Biome, the host's class of that name: only what the mod calls. */
public class Biome {
}
