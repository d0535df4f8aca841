package com.fensaro.awakened.core.quest;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Quest difficulty tiers. The draw weights which tiers come up by the player's mastery level, so a deeper player
 * sees more hard trials without being locked to them.
 */
public enum QuestTier {
    /**
     * Colors are ARGB with fully opaque alpha.
     */
    I(0xFF8FA0B0),
    II(0xFF66C8FF),
    III(0xFFFFC44D);

    /**
     * WEIGHTS[band][tier]: band 0: level below 5, 1: below 10, 2: below 15, 3: 15 and up.
     */
    private static final int[][] WEIGHTS = {
            { 10, 3, 0 },
            {  5, 8, 2 },
            {  2, 8, 5 },
            {  1, 6, 8 },
    };

    /** The display glyph: the roman numeral. */
    public String glyph() {
        return this.name();
    }

    private final int color;

    QuestTier(int color) {
        this.color = color;
    }

    public int color() {
        return color;
    }

    /** The weight this tier carries for a player at the given mastery level (may be zero). */
    public int weight(int masteryLevel) {
        int band = masteryLevel < 5 ? 0 : masteryLevel < 10 ? 1 : masteryLevel < 15 ? 2 : 3;
        // At level 7 the weights are 5, 8 and 2, for a total of 15, so tier II comes up 8 times in
        // 15. Below level 5, tier III has weight 0 and is never rolled.
        return WEIGHTS[band][this.ordinal()];
    }

    /** The tier at {@code i}, clamped to the valid range. */
    public static QuestTier byIndex(int i) {
        QuestTier[] all = values();
        // Out-of-range indices clamp: -1 gives I, and 5 gives III.
        return all[Math.max(0, Math.min(all.length - 1, i))];
    }

    /**
     * Roll a tier for a player at {@code masteryLevel}, restricted to tiers that {@code available} marks.
     * Returns null when no available tier has any weight.
     */
    public static @Nullable QuestTier roll(RandomSource random, int masteryLevel, boolean[] available) {
        int total = 0;
        for (QuestTier t : values()) if (available[t.ordinal()]) total += t.weight(masteryLevel);
        if (total <= 0) return null;
        // Pick falls in [0, total) and weights are subtracted in tier order. With weights 5, 8, 2,
        // picks 0–4 give I, 5–12 give II and 13–14 give III.
        int pick = random.nextInt(total);
        for (QuestTier t : values()) {
            if (!available[t.ordinal()]) continue;
            pick -= t.weight(masteryLevel);
            if (pick < 0) return t;
        }
        return null;
    }
}
