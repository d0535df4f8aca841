package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.ClickClaims;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Awakened first refusal on every attack click. Injecting at the HEAD of {@code startAttack} catches every
 * caller, and priority 500 sorts these injectors ahead of other mods' injectors there.
 *
 * <p>The matching {@code continueAttack} hook swallows the held-button repeats while a claim is held.
 */
@Mixin(value = Minecraft.class, priority = 500)
public abstract class ClickClaimFirstMixin {

    /**
     * Setting a return value cancels the rest of startAttack. The false reports that no attack
     * took place, so the click is spent on the claim.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void awakened$claimBeforeCombatMods(CallbackInfoReturnable<Boolean> cir) {
        if (ClickClaims.takeFirst()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * continueAttack runs each tick while the button is held. Cancelling it stops the repeats for
     * as long as the claim lasts.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void awakened$holdClaimedBeforeCombatMods(boolean leftClick, CallbackInfo ci) {
        if (ClickClaims.holdClaimed()) {
            ci.cancel();
        }
    }
}
