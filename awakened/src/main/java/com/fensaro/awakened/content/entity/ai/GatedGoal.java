package com.fensaro.awakened.content.entity.ai;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Wraps another goal and lets it run only while a condition holds; the wrapped goal stops as
 * soon as the condition turns false.
 */
public final class GatedGoal extends Goal {
    private final Goal inner;
    private final BooleanSupplier gate;

    public GatedGoal(Goal inner, BooleanSupplier gate) {
        this.inner = inner;
        this.gate = gate;
        // Claims the same controls as the wrapped goal.
        setFlags(inner.getFlags());
    }

    @Override
    public boolean canUse() {
        return gate.getAsBoolean() && inner.canUse();
    }

    @Override
    public boolean canContinueToUse() {
        return gate.getAsBoolean() && inner.canContinueToUse();
    }

    @Override
    public boolean isInterruptable() {
        return inner.isInterruptable();
    }

    @Override
    public void start() {
        inner.start();
    }

    @Override
    public void stop() {
        inner.stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return inner.requiresUpdateEveryTick();
    }

    @Override
    public void tick() {
        inner.tick();
    }
}
