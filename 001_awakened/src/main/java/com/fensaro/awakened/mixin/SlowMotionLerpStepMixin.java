/*
 * Rewrites the step count handed to Entity.lerpPositionAndRotationStep for entities that
 * SlowMotion.smoothed reports.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.SlowMotion;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Stops client smoothing from dragging an entity behind while it is slowed.
 *
 * <p>Instead of easing toward the newest position over several steps, a slowed entity
 * snaps to it in one.
 */
@Mixin(Entity.class)
public abstract class SlowMotionLerpStepMixin {
    @ModifyVariable(method = "lerpPositionAndRotationStep", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int awakened$snapWhileSlowed(int steps) {
        // ordinal 0 with argsOnly selects the first int parameter. One step covers the whole
        // remaining distance to the target, while every other entity keeps vanilla's count.
        return SlowMotion.smoothed((Entity) (Object) this) ? 1 : steps;
    }
}
