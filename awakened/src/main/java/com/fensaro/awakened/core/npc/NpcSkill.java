package com.fensaro.awakened.core.npc;

import net.minecraft.util.Mth;

/**
 * Combat skill derived from mastery: reaction time, lead accuracy, sidestep
 * chance, scoring noise and turn speed, each interpolated between fixed
 * mastery breakpoints.
 */
public record NpcSkill(
        int reactionTicks,
        float leadAccuracy,
        float sidestepChance,
        float scoreNoise,
        float turnDegPerTick
) {
    /**
     * The mastery breakpoints must rise strictly, and each table needs the same length. Mastery at
     * or below 3 takes the first value, and above 12 the last.
     */
    private static final int[] AT = {3, 7, 12};

    private static final float[] REACTION = {16, 10, 6};
    private static final float[] LEAD = {0.5f, 0.8f, 1.0f};
    private static final float[] SIDESTEP = {0.2f, 0.45f, 0.7f};
    private static final float[] NOISE = {0.35f, 0.18f, 0.06f};
    private static final float[] TURN = {1.8f, 3.2f, 5.0f};

    public static NpcSkill of(int mastery) {
        // For example, mastery 5 lies halfway between 3 and 7, so reaction is round(13.0) = 13
        // ticks.
        return new NpcSkill(
                Math.round(lerp(REACTION, mastery)),
                lerp(LEAD, mastery),
                lerp(SIDESTEP, mastery),
                lerp(NOISE, mastery),
                lerp(TURN, mastery)
        );
    }

    /** Half the reaction time, but at least two ticks. */
    public int readDelay() {
        // For example, 16 ticks of reaction gives 8, and 3 gives max(2, 1) = 2.
        return Math.max(2, reactionTicks / 2);
    }

    private static float lerp(float[] values, int mastery) {
        if (mastery <= AT[0]) {
            return values[0];
        }
        for (int i = 1; i < AT.length; i++) {
            if (mastery <= AT[i]) {
                float t = (float) (mastery - AT[i - 1]) / (AT[i] - AT[i - 1]);
                return Mth.lerp(t, values[i - 1], values[i]);
            }
        }
        return values[values.length - 1];
    }
}
