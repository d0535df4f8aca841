/*
 * Forces the rain check to false for any position that VoidZones reports inside a zone, on
 * whatever level the check runs.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.voidview.VoidZones;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inside the Void shell there is no Overworld sky, and therefore no rain:
 * {@code isRainingAt} answers false for any position inside a void zone.
 * {@code require = 0}: a missed rename never crashes the load.
 */
@Mixin(Level.class)
public abstract class VoidSkyMixin {

    @Inject(method = "isRainingAt", at = @At("HEAD"), cancellable = true, require = 0)
    private void awakened$voidNoRain(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Outside a zone the callback is untouched, and vanilla's sky and weather checks decide.
        if (VoidZones.inside((Level) (Object) this, pos)) {
            cir.setReturnValue(false);
        }
    }
}
