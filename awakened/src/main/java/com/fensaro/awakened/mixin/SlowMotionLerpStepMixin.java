/*
 * Declares a mixin on Entity that adds no members or injections.
 */
package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
public abstract class SlowMotionLerpStepMixin {
}
