package com.fensaro.awakened.content.reaper;

/**
 * What a Reaper's soul bank is worth. The bank climbs through {@link #MILESTONES}; each milestone
 * reached raises the aura tier (0..8), the max health, the stamina the aura costs to hide, and the
 * soul offense multiplier the abilities scale their damage by.
 */
public final class ReaperScaling {
    private ReaperScaling() {}

    /** Souls needed for each milestone index; index 0 is the starting tier. */
    private static final long[] MILESTONES = {0, 25, 100, 250, 500, 1000, 2000, 3500, 5000};
    private static final double BASE_HP = 20.0;
    private static final double HP_PER_MILESTONE = 2.0;
    private static final double OFFENSE_PER_MILESTONE = 0.08;
    /** Extra offense from souls past the last milestone, per thousand, capped. */
    private static final double OFFENSE_PAST_TOP = 0.02, OFFENSE_PAST_CAP = 0.2;
    private static final float STAMINA_PER_MILESTONE = 0.25f;

    /** The highest milestone {@code souls} has reached, 0..8. */
    public static int milestoneIndex(long souls) {
        int idx = 0;
        while (idx + 1 < MILESTONES.length && souls >= MILESTONES[idx + 1]) idx++;
        return idx;
    }

    public static String milestoneTitleKey(int idx) {
        return "awakened.reaper.milestone." + idx;
    }

    /** Damage multiplier, 1.0 at no souls. */
    public static double offense(long souls) {
        double past = Math.max(0L, souls - MILESTONES[MILESTONES.length - 1]) / 1000.0 * OFFENSE_PAST_TOP;
        return 1.0 + milestoneIndex(souls) * OFFENSE_PER_MILESTONE + Math.min(OFFENSE_PAST_CAP, past);
    }

    /** Total max health the soul bank gives, in HP (20 at no souls). */
    public static double maxHealthHp(long souls) {
        return BASE_HP + milestoneIndex(souls) * HP_PER_MILESTONE;
    }

    /** A bigger aura costs more to hide: the hidden-aura drain multiplier. */
    public static float staminaMult(long souls) {
        return 1f + milestoneIndex(souls) * STAMINA_PER_MILESTONE;
    }
}
