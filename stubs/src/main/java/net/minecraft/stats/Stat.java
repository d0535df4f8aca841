package net.minecraft.stats;

/** Stand-in for net.minecraft.stats.Stat: one statistic of a type. */
public record Stat<T>(StatType<T> type, T value) {
}
