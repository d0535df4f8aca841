package com.fensaro.awakened.core.data;

import com.fensaro.awakened.core.skill.Stat;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A player's global level — XP-earned, separate from the power mastery — and
 * the points allocated to stats.
 */
public final class SkillData {

    /**
     * An absent level decodes to 1, matching a fresh instance.
     */
    public static final MapCodec<SkillData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("level", 1).forGetter(d -> d.level),
            Codec.DOUBLE.optionalFieldOf("xp", 0.0).forGetter(d -> d.xp),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("allocations", Map.of()).forGetter(d -> d.allocations)
    ).apply(i, SkillData::new));

    private int level;
    private double xp;
    /** Points invested per stat, keyed by {@link Stat#id}. */
    private final Map<String, Integer> allocations;

    public SkillData() { this(1, 0.0, Map.of()); }

    private SkillData(int level, double xp, Map<String, Integer> allocations) {
        // Clamped on load and construction: a level below 1 becomes 1 and negative XP becomes 0.
        this.level = Math.max(1, level);
        this.xp = Math.max(0D, xp);
        this.allocations = new HashMap<>(allocations);
    }

    public int level() { return level; }

    public double xp() { return xp; }

    /** Invested points in a stat. */
    public int points(com.fensaro.awakened.core.skill.Stat stat) {
        return allocations.getOrDefault(stat.id(), 0);
    }

    /** The stat's multiplier bonus from its invested points. */
    public float bonus(com.fensaro.awakened.core.skill.Stat stat) {
        // The bonus is linear in points. For example, 5 points at 0.02 per point give 0.1.
        return points(stat) * stat.perPoint();
    }

    /** Sets a stat's points; zero or negative clears the entry. */
    public void setPoints(com.fensaro.awakened.core.skill.Stat stat, int value) {
        // Removing the entry instead of storing zero or a negative value keeps only positive
        // counts in the map.
        if (value <= 0) allocations.remove(stat.id());
        else allocations.put(stat.id(), value);
    }

    /** Total points invested across all stats. */
    public int totalSpent() {
        int n = 0;
        // Negative values are ignored, so they cannot reduce the total.
        for (int v : allocations.values()) n += Math.max(0, v);
        return n;
    }

    /** Clears every stat allocation. */
    public void clearAllocations() { allocations.clear(); }

    /**
     * No level-up check and no clamp happen here; callers handle level-ups through levelUp.
     */
    public void addXp(double amount) { xp += amount; }

    /** Carries the overflow forward after a level-up check. */
    public void levelUp(double carryXp) {
        // Raises the level by exactly one. For example, with 130 XP against a cost of 100, pass 30
        // as the carry. A negative carry becomes 0.
        level++;
        xp = Math.max(0D, carryXp);
    }

    /** Sets level and xp directly. */
    public void set(int level, double xp) {
        this.level = Math.max(1, level);
        this.xp = Math.max(0D, xp);
    }

    public void reset() {
        this.level = 1;
        this.xp = 0D;
        // Returns to level 1 with no XP and no allocations.
        allocations.clear();
    }
}
