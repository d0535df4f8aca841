package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.summoning.SummonMounts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A summoned mount's horse inventory is never opened. Only summoned mounts are
 * affected; other horses open as usual.
 */
@Mixin(ServerPlayer.class)
public abstract class SummonMountInventoryMixin {

    @Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true)
    private void awakened$keepMountInventoryShut(AbstractHorse horse, Container inventory, CallbackInfo ci) {
        // Cancelling at HEAD means no menu is sent for the mount at all.
        if (SummonMounts.isMount(horse)) {
            ci.cancel();
        }
    }
}
