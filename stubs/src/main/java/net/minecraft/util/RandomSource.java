package net.minecraft.util;

import java.util.Random;

/** Stand-in for net.minecraft.util.RandomSource: a random source over java.util.Random. */
public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            public Random random() { return r; }
        };
    }

    /**
     * This accessor is found only in this stub; the host's RandomSource exposes no
     * java.util.Random, and in this stub every default method draws from the one returned here.
     */
    Random random();

    default void setSeed(long seed) { random().setSeed(seed); }

    default int nextInt() { return random().nextInt(); }
    default int nextInt(int bound) { return random().nextInt(bound); }
    default long nextLong() { return random().nextLong(); }
    default boolean nextBoolean() { return random().nextBoolean(); }
    default float nextFloat() { return random().nextFloat(); }
    default double nextDouble() { return random().nextDouble(); }
    default double nextGaussian() { return random().nextGaussian(); }
}
