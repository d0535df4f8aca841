/*
 * Cancels the spell goal's tick at its head whenever AirRules.isSuppressed holds for the owning
 * illager, so nothing in that tick runs. The next unsuppressed tick continues as vanilla.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.aero.AirRules;

import net.minecraft.world.entity.monster.SpellcasterIllager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stalls a spellcaster's spell goal while {@link AirRules} reports the caster as
 * suppressed.
 *
 * <p>The goal is an inner class, so its caster is reached through the synthetic
 * outer-instance field {@code this$0}.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.SpellcasterIllager$SpellcasterUseSpellGoal")
public abstract class SpellcasterCastSuppressMixin {
    /**
     * remap = false keeps the name this$0 exactly as written, since it is not a mapped field name.
     */
    @Shadow(remap = false)
    @Final
    private SpellcasterIllager this$0;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void awakened$stallCastWhileSuppressed(CallbackInfo ci) {
        if (AirRules.isSuppressed(this$0)) ci.cancel();
    }
}
