package com.fensaro.awakened.core.skill;

/**
 * Pure math for the character-progression system. Each level needs more XP
 * than the last ({@code 100 + 50*(level-1)}) and grants one point to spend
 * across the stats.
 */
public final class SkillFormula {

	/** Stat points gained per level. */
	public static final int POINTS_PER_LEVEL = 1;

	private static final double BASE_XP = 100.0;
	private static final double XP_GROWTH = 50.0;

	private SkillFormula() {}

	/** XP required to advance from {@code level} to {@code level + 1}. */
	public static double xpForNext(int level) {
		// Level 1 needs 100 and level 3 needs 200. A level of 0 or below is treated as level 1.
		return BASE_XP + XP_GROWTH * Math.max(0, level - 1);
	}

	/** Total stat points earned by the time you reach {@code level}. */
	public static int pointsForLevel(int level) {
		// Level 1 has 0 points and level 5 has 4.
		return POINTS_PER_LEVEL * Math.max(0, level - 1);
	}

	/** Progress {@code [0,1]} toward the next level, for the XP bar. */
	public static float fraction(int level, double xp) {
		double need = xpForNext(level);
		// With the current constants, need is never below 100.
		if (need <= 0) {
			return 0f;
		}
		return (float) Math.max(0.0, Math.min(1.0, xp / need));
	}
}
