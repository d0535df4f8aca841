package com.fensaro.awakened.mixin;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Intentionally empty; declares no injections.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class ExoHeadItemHideMixin {}
