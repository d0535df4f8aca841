package com.fensaro.awakened.core.relic;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * When a relic effect applies. {@link #factor} scales the effect's amount: 1 in full, 0 off, and
 * in between for graded conditions such as {@link #WHEN_WOUNDED}.
 */
public final class Condition {

    public static final Condition ALWAYS = new Condition("always", ctx -> 1f);
    /** At 75% health or more. */
    public static final Condition WHILE_HEALTHY = new Condition("while_healthy",
            ctx -> ctx.healthFraction() >= 0.75f ? 1f : 0f);
    /** Ramps in below half health, full at a quarter or less. */
    public static final Condition WHEN_WOUNDED = new Condition("when_wounded",
            ctx -> Math.max(0f, Math.min(1f, (0.5f - ctx.healthFraction()) / 0.25f)));
    public static final Condition WHILE_IN_WATER = new Condition("while_in_water",
            ctx -> ctx.player().isInWater() ? 1f : 0f);
    public static final Condition WHILE_SPRINTING = new Condition("while_sprinting",
            ctx -> ctx.player().isSprinting() ? 1f : 0f);

    private final String id;
    private final Function<RelicContext, Float> factor;

    private Condition(String id, Function<RelicContext, Float> factor) {
        this.id = id;
        this.factor = factor;
    }

    public String id() {
        return id;
    }

    public boolean isAlways() {
        return this == ALWAYS;
    }

    /** How much of the effect applies right now, 0..1. */
    public float factor(RelicContext ctx) {
        return factor.apply(ctx);
    }

    /** The tooltip suffix, e.g. "while sprinting"; null for {@link #ALWAYS}. */
    @Nullable
    public Component describe() {
        return isAlways() ? null : Component.translatable("awakened.relic.cond." + id);
    }
}
