package com.fensaro.awakened.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Hollow {@code @Pseudo} accessor on {@code ClientInput}; it applies only where
 * that class exists and is skipped elsewhere.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.player.ClientInput")
public interface VoidInputAccessor {
}
