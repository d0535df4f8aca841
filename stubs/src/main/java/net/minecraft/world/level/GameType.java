package net.minecraft.world.level;

/** Stand-in for net.minecraft.world.level.GameType, the host's enum of that name: only what the mod calls. */
public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
