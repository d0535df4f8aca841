package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.aero.AirRules;

import net.minecraft.world.entity.monster.illager.SpellcasterIllager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cast suppression: while the spellcaster is suppressed, the use-spell goal's tick is
 * skipped, so its cast stalls. {@code canContinueToUse} is left alone.
 */
@Mixin(targets = "net.minecraft.world.entity.monster.illager.SpellcasterIllager$SpellcasterUseSpellGoal")
public abstract class SpellcasterCastSuppressMixin {

    /**
     * The enclosing illager of this inner goal. Its name is not in the mappings, hence remap =
     * false.
     */
    @Shadow(remap = false)
    @Final
    private SpellcasterIllager this$0;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void awakened$stallCastWhileSuppressed(CallbackInfo ci) {
        // Only tick is skipped, so the goal stays active while nothing in its tick advances. The
        // cast resumes after suppression ends.
        if (AirRules.isSuppressed(this.this$0)) {
            ci.cancel();
        }
    }
}
