package net.minecraft.stats;

/** Stand-in for net.minecraft.stats.Stats, the host's class of that name: only what the mod calls. */
public class Stats {
}
