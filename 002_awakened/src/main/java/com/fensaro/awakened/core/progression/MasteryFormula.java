/*
 * Linear mastery curve: level 0 needs 100 progress and each later level 50 more, so level 4 needs
 * 300.
 */
package com.fensaro.awakened.core.progression;

public final class MasteryFormula {

	private MasteryFormula() {
	}

	public static double progressForNext(int level) {
		return 100 + level * 50.0;
	}

	/**
	 * Clamped to 0..1: level 2 needs 200, so progress 50 gives 0.25. The needed <= 0 guard only
	 * triggers at level -2 or below.
	 */
	public static float fraction(int level, double progress) {
		double needed = progressForNext(level);
		if (needed <= 0) return 1f;

		return (float) Math.max(0, Math.min(1, progress / needed));
	}

}
