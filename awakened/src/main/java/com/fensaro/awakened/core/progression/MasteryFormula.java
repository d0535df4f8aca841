/*
 * Converts between mastery level and accumulated points. Moving from level L to L+1 costs 100 +
 * 50L points. totalPoints adds up those steps, levelAt inverts that sum, and fraction expresses
 * progress within the current level as a ratio from 0 to 1.
 */
package com.fensaro.awakened.core.progression;

/**
 * Mastery ladder. The points needed for the next level step up by a flat increment each level, giving a quadratic
 * total with no level cap. {@code progressInLevel} runs 0..{@code progressForNext}.
 */
public final class MasteryFormula {
    private MasteryFormula() {
    }

    /** Points to go from the given level to the next. */
    public static double progressForNext(int level) {
        // Level 0 needs 100 points, level 1 needs 150, level 2 needs 200.
        return 100.0 + level * 50.0;
    }

    /** Total points at the start of level {@code level} plus progress within it. Quadratic in level. */
    public static double totalPoints(int level, double progressInLevel) {
        // This is the sum of 100 + 50k for k from 0 to L-1. For example, level 2 starts at 100 +
        // 150 = 250 points.
        return 100.0 * level + 25.0 * level * (level - 1) + progressInLevel;
    }

    /** The level reached with the given total points. Inverse of {@link #totalPoints} with zero progress. */
    public static int levelAt(double points) {
        if (points <= 0) {
            return 0;
        }
        // Solve 100L + 25L(L - 1) <= points for the largest integer L, then correct for float error.
        long level = (long) Math.floor((-75.0 + Math.sqrt(5625.0 + 100.0 * points)) / 50.0);
        // Steps down if rounding overshot, clamping before the int cast so a huge estimate does
        // not wrap.
        while (level > 0 && totalPoints((int) Math.min(level, Integer.MAX_VALUE), 0) > points) {
            level--;
        }
        // Steps up if rounding fell short. The loop stops at Integer.MAX_VALUE so the level + 1
        // cast cannot overflow.
        while (level < Integer.MAX_VALUE && totalPoints((int) (level + 1), 0) <= points) {
            level++;
        }
        return (int) Math.min(level, Integer.MAX_VALUE);
    }

    public static float fraction(int level, double progressInLevel) {
        double needed = progressForNext(level);
        // Reached only for levels of -2 or lower, since progressForNext is positive for every
        // other level.
        if (needed <= 0) {
            return 1f;
        }
        // Clamped to 0..1. At level 1, 75 points of progress out of 150 needed gives 0.5.
        return (float) Math.max(0, Math.min(1, progressInLevel / needed));
    }
}
