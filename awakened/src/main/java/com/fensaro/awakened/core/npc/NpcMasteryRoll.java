package com.fensaro.awakened.core.npc;

import net.minecraft.util.RandomSource;

/**
 * Rolls an NPC's mastery: the base is 3 plus one per twenty in-game days (at most
 * {@value #MAX_AGE_STEPS} more), then each further step lands with {@value #CLIMB} odds;
 * the configured maximum always caps the result.
 */
public final class NpcMasteryRoll {

    private static final float CLIMB = 0.6666667f;
    private static final long DAYS_PER_STEP = 20;
    private static final int MAX_AGE_STEPS = 3;
    private static final long TICKS_PER_DAY = 24000;

    private NpcMasteryRoll() {}

    public static int roll(RandomSource random, long gameTime) {
        int max = NpcConfig.maxMastery();
        long days = gameTime / TICKS_PER_DAY;
        // Day 45 gives 3 + 2 = 5, and from day 60 on the age part stays at 6.
        int mastery = 3 + (int) Math.min(MAX_AGE_STEPS, days / DAYS_PER_STEP);
        while (mastery < max && random.nextFloat() < CLIMB) mastery++;
        // Caps a base already above the configured maximum, for example 6 with a max of 4.
        return Math.min(mastery, max);
    }
}
