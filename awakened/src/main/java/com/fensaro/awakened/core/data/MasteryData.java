/*
 * Holds one power's mastery: a level, fractional progress toward the next level and the highest
 * level ever reached. All three are saved through a record codec whose missing fields decode as
 * zero.
 */
package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class MasteryData {
    /**
     * Decoding goes through the private three-argument constructor, which raises a stored peak
     * lower than level up to level.
     */
    public static final Codec<MasteryData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("level", 0).forGetter(MasteryData::level),
            Codec.DOUBLE.optionalFieldOf("progress", 0.0D).forGetter(MasteryData::progress),
            Codec.INT.optionalFieldOf("peak", 0).forGetter(MasteryData::peak)
    ).apply(instance, MasteryData::new));

    private int level;
    private double progress;
    private int peak;

    public MasteryData() {
        this(0, 0.0D);
    }

    public MasteryData(int level, double progress) {
        this(level, progress, level);
    }

    private MasteryData(int level, double progress, int peak) {
        this.level = level;
        this.progress = progress;
        this.peak = Math.max(peak, level);
    }

    public int peak() {
        return Math.max(this.peak, this.level);
    }

    public int level() {
        return this.level;
    }

    public double progress() {
        return this.progress;
    }

    public void addProgress(double amount) {
        // There is no clamp or cap here: negative amounts can push progress below zero, and the
        // caller decides when to call levelUp.
        this.progress += amount;
    }

    public void levelUp(double carryProgress) {
        this.level += 1;
        // Example: at level 3 with peak 5, levelUp(-2) gives level 4, progress 0 and peak 5.
        this.progress = Math.max(0.0D, carryProgress);
        this.peak = Math.max(this.peak, this.level);
    }

    public void reset() {
        this.level = 0;
        this.progress = 0.0D;
        // Unlike set, reset also forgets the peak.
        this.peak = 0;
    }

    public void set(int level, double progress) {
        this.level = Math.max(0, level);
        this.progress = Math.max(0.0D, progress);
        this.peak = Math.max(this.peak, this.level);
    }
}
