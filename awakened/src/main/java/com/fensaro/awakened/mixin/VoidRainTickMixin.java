package com.fensaro.awakened.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Hollow {@code @Pseudo} target for {@code WeatherEffectRenderer}; it applies only
 * where that class exists.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.WeatherEffectRenderer")
public abstract class VoidRainTickMixin {
}
