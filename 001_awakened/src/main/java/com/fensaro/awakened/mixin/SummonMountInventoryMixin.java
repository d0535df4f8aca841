/*
 * Runs on the server only, since the target is ServerPlayer; horses that SummonMounts does not
 * recognise open as vanilla.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.summoning.SummonMounts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the inventory of summoned mounts shut: {@code ServerPlayer.openHorseInventory}
 * is cancelled for any mount {@link SummonMounts} recognises.
 */
@Mixin(ServerPlayer.class)
public abstract class SummonMountInventoryMixin {
    /**
     * require = 1 makes mixin application fail when this injection finds no openHorseInventory
     * target, so the problem is reported at load rather than skipped.
     */
    @Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true, require = 1)
    private void awakened$keepMountInventoryShut(AbstractHorse horse, Container inventory, CallbackInfo ci) {
        if (SummonMounts.isMount(horse)) ci.cancel();
    }
}
