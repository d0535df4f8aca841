/*
 * Stops a minion Wither's side heads from firing dangerous skulls by cancelling
 * performRangedAttack at its head, before any skull is spawned.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.summoning.SummonAttachments;

import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A minion Wither's side heads never fire dangerous skulls. The main head and
 * regular skulls are unaffected.
 */
@Mixin(WitherBoss.class)
public abstract class WitherIdleFireMixin {

    @Inject(method = "performRangedAttack(IDDDZ)V", at = @At("HEAD"), cancellable = true)
    private void awakened$minionHoldsIdleSpray(int head, double x, double y, double z, boolean dangerous, CallbackInfo ci) {
        WitherBoss self = (WitherBoss) (Object) this;
        // Index 0 is the main head, so only dangerous shots from the other heads of a minion are
        // dropped; a non-dangerous side-head shot still fires.
        if (head != 0 && dangerous
                && SummonAttachments.minion(self).isMinion()) {
            ci.cancel();
        }
    }
}
