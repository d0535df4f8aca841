package net.minecraft.world;

/** Stand-in for net.minecraft.world.Difficulty, the host's enum of that name: only what the mod calls. */
public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
