package com.fensaro.awakened.core.relic;

import com.fensaro.awakened.core.skill.Stat;

/** One stat line of a relic: {@code baseAmount} of {@code stat}, scaled by its condition. */
public record RelicEffect(Stat stat, float baseAmount, Condition condition) {

    public static RelicEffect of(Stat stat, float amount) {
        return new RelicEffect(stat, amount, Condition.ALWAYS);
    }

    /** The amount this effect gives in {@code ctx}. */
    public float amount(RelicContext ctx) {
        return baseAmount * condition.factor(ctx);
    }
}
