package com.fensaro.awakened.mixin;

import net.minecraft.client.model.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Intentionally empty; declares no injections.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerSuitHideMixin {
}
