/*
 * Tracks a player's lifetime counters (awakenings, highest mastery level, enemies and bosses
 * defeated) and saves them through MAP_CODEC. Each mutator either adds one to a counter or raises
 * the mastery peak, so no shown method lowers a value.
 */
package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Lifetime progression and adventure stats attached to a player.
 */
public final class ProgressData {

    /**
     * Every field is optional and defaults to 0, so an empty or partial save decodes to the same
     * state as the public constructor.
     */
    public static final MapCodec<ProgressData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("timesAwakened", 0).forGetter(d -> d.timesAwakened),
            Codec.INT.optionalFieldOf("highestMastery", 0).forGetter(d -> d.highestMastery),
            Codec.INT.optionalFieldOf("enemiesDefeated", 0).forGetter(d -> d.enemiesDefeated),
            Codec.INT.optionalFieldOf("bossesDefeated", 0).forGetter(d -> d.bossesDefeated)
    ).apply(i, ProgressData::new));

    private int timesAwakened;
    private int highestMastery;
    private int enemiesDefeated;
    private int bossesDefeated;

    public ProgressData() { this(0, 0, 0, 0); }

    private ProgressData(int timesAwakened, int highestMastery,
                         int enemiesDefeated, int bossesDefeated) {
        this.timesAwakened = timesAwakened;
        this.highestMastery = highestMastery;
        this.enemiesDefeated = enemiesDefeated;
        this.bossesDefeated = bossesDefeated;
    }

    public int timesAwakened() { return timesAwakened; }

    public int highestMastery() { return highestMastery; }

    public int enemiesDefeated() { return enemiesDefeated; }

    public int bossesDefeated() { return bossesDefeated; }

    /**
     * Adds one to timesAwakened on each call and returns nothing.
     */
    public void awakened() { timesAwakened++; }

    /**
     * Keeps the maximum: with highestMastery 3, recordMastery(2) leaves 3 and recordMastery(5)
     * sets 5.
     */
    public void recordMastery(int level) {
        if (level > highestMastery) highestMastery = level;
    }

    public void enemyDefeated() { enemiesDefeated++; }

    public void bossDefeated() { bossesDefeated++; }
}
