package net.minecraft.stats;

/** Stand-in for net.minecraft.stats.StatType: a family of statistics, one per value (item, custom id…). */
public class StatType<T> {
    public Stat<T> get(T value) { return new Stat<>(this, value); }
}
