package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.projectile.ThrowableProjectile;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Intentionally empty; declares no injections.
 */
@Mixin(ThrowableProjectile.class)
public abstract class ThrowableImpactVetoMixin {}
