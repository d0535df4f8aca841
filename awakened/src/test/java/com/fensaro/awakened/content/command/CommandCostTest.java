/*
 * Tests CommandCost: the price formula and point totals for sample rules, and the caps and
 * thresholds that mastery sets on duration, level, strength and unlimited rules.
 */
package com.fensaro.awakened.content.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandCostTest {
    @Test
    void aRulesPriceMultipliesEveryTermWithTheMasteryDiscountCapped() {
        Rule stronger = new Rule("me", "is_stronger", 3, 0, 45, "always");
        // At mastery 7 the last factor, 0.86, is the capped discount: 20 × 1.0 × 3.0 × 2.5 × 0.86
        // = 129.
        assertEquals("20 x 1.0 x 3.0 x 2.5 x 0.86 = 129", CommandCost.breakdown(stronger, 7).formula());
        Rule steerMobs = new Rule("mobs_near_me", "moves_where_i_look", 2, 15, Rule.INFINITE, "always");
        // The expected value works out to 40 × 2 × 1.5 × 2 × 2.5 × 10 × 0.8 = 4800 points.
        assertEquals(Math.round(40 * 2 * 1.5 * 2 * 2.5 * 10 * 0.8), CommandCost.points(steerMobs, 15));
        assertEquals(0, CommandCost.points(Rule.EMPTY, 5));
    }

    @Test
    void masteryLaddersCapDurationLevelAndUnlimitedRules() {
        assertEquals(List.of(10, 20, 60), List.of(CommandCost.durationCap(-1), CommandCost.durationCap(5), CommandCost.durationCap(30)));
        assertEquals(List.of(3, 7), List.of(CommandCost.levelCap(4), CommandCost.strengthCap(5, 0.4f)));
        assertEquals(List.of(5, 4, 11), List.of(CommandCost.masteryForLevel(4), CommandCost.masteryForDuration(16),
                CommandCost.masteryForDuration(Rule.INFINITE)));
        // Unlimited rules open at mastery 11, the same value masteryForDuration gives INFINITE.
        assertEquals(List.of(false, true), List.of(CommandCost.allowsInfinite(10), CommandCost.allowsInfinite(11)));
    }
}
