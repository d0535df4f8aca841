package com.fensaro.awakened.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Scales the landing puff in {@link LivingEntity#checkFallDamage} with the entity's scale, by multiplying the
 * {@code 150.0} constant there by the scale clamped to 0.1-3.0.
 */
@Mixin(LivingEntity.class)
public abstract class LandingPoofScaleMixin {

    @ModifyConstant(method = "checkFallDamage", constant = @Constant(doubleValue = 150.0))
    private double awakened$scaleLandingPoof(double original) {
        // The scale is clamped, so it multiplies 150.0 by 0.1 to 3.0. A scale of 0.05 gives 15.0,
        // 2 gives 300.0 and 5 gives 450.0.
        float scale = ((LivingEntity)(Object)this).getScale();
        return original * Mth.clamp(scale, 0.1f, 3.0f);
    }
}
