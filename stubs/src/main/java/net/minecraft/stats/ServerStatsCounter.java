package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for net.minecraft.stats.ServerStatsCounter: a player's statistic values. */
public class ServerStatsCounter {
    /**
     * Kept in memory only, unlike the game's counter, which saves the values to the player's stats
     * file.
     */
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
