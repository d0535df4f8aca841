package net.minecraft.world.level;

/** Stand-in for net.minecraft.world.level.LightLayer, the host's enum of that name: only what the mod calls. */
public enum LightLayer { SKY, BLOCK }
