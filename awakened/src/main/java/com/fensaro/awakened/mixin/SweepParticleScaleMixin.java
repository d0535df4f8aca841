/*
 * Gates Player.sweepAttack on the attacking player's current scale, read with getScale() each time
 * it runs.
 */
package com.fensaro.awakened.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the whole {@code sweepAttack} effect for players scaled below a minimum, since
 * it is drawn at a fixed size regardless of the player's scale.
 */
@Mixin(Player.class)
public abstract class SweepParticleScaleMixin {
    // Below this scale the sweep effect is skipped.
    private static final float MIN_SWEEP_SCALE = 0.6F;

    @Inject(method = "sweepAttack", at = @At("HEAD"), cancellable = true)
    private void awakened$scaleSweepParticle(CallbackInfo ci) {
        // Strict comparison: a scale of 0.5 skips the effect, while exactly 0.6 still draws it.
        if (((Player) (Object) this).getScale() < MIN_SWEEP_SCALE) ci.cancel();
    }
}
