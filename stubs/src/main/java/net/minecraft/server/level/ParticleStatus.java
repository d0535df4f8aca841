package net.minecraft.server.level;

/** Stand-in for net.minecraft.server.level.ParticleStatus, the host's particle amount option. */
public enum ParticleStatus { ALL, DECREASED, MINIMAL }
