/*
 * Holds a mastery level and the progress toward the next one. The codec reads missing keys as 0
 * and 0.0. levelUp and set floor progress at zero, but the constructor and addProgress store their
 * values as given.
 */
package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A mastery track: a level plus progress toward the next one. */
public final class MasteryData {
    /**
     * Decoded values go through the two-argument constructor, so a saved negative level or
     * progress is kept as it is.
     */
    public static final Codec<MasteryData> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("level", 0).forGetter(MasteryData::level),
        Codec.DOUBLE.optionalFieldOf("progress", 0.0D).forGetter(MasteryData::progress)
    ).apply(i, MasteryData::new));

    private int level;
    private double progress;

    public MasteryData() {
        this(0, 0.0D);
    }

    public MasteryData(int level, double progress) {
        this.level = level;
        this.progress = progress;
    }

    public int level() {
        return level;
    }

    public double progress() {
        return progress;
    }

    public void addProgress(double amount) {
        progress += amount;
    }

    /**
     * Leftover progress carries into the new level, and a negative carry is floored: carry 2.5
     * gives progress 2.5, and carry -0.5 gives 0.0.
     */
    public void levelUp(double carry) {
        level++;
        progress = Math.max(0.0D, carry);
    }

    public void reset() {
        level = 0;
        progress = 0.0D;
    }

    public void set(int newLevel, double newProgress) {
        level = Math.max(0, newLevel);
        progress = Math.max(0.0D, newProgress);
    }
}
