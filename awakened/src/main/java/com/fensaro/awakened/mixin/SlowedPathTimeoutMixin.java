package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.TickFreeze;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The pathfinder's stuck detection: a slowed creature cannot make progress as promptly, so
 * it would "fail" its path. The trigger budget is scaled by the mob's slowdown divisor from
 * {@link TickFreeze#divisorOf}, so a slowed creature keeps its pathing effort while the
 * full-speed timeout is untouched.
 */
@Mixin(PathNavigation.class)
public abstract class SlowedPathTimeoutMixin {

    @Shadow
    @Final
    protected Mob mob;

    /**
     * Every 3.0 literal in doStuckDetection passes through here, not just one occurrence.
     */
    @ModifyConstant(method = "doStuckDetection", constant = @Constant(doubleValue = 3.0))
    private double awakened$stretchTimeoutForSlowedMobs(double budget) {
        // A divisor of 4 stretches the budget to 12.0. A divisor of 1 keeps the full-speed 3.0.
        return budget * TickFreeze.divisorOf(this.mob);
    }
}
