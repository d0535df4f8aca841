package net.minecraft.world.level.border;

/** Stand-in for net.minecraft.world.level.border.WorldBorder, the host's class of that name: only what the mod calls. */
public class WorldBorder {
}
