/*
 * Makes the item ray cast used for block targeting always miss for a player inside a void zone, so
 * item block interactions find nothing there.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.voidview.VoidZones;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targeting inside the Void: no block is targetable inside a domain — the item's
 * point-of-view ray always misses at the end of the block interaction range.
 */
@Mixin(Item.class)
public abstract class VoidReachMixin {

    /**
     * Static because the target method is static. holder is the player, and the fluid mode goes
     * unused.
     */
    @Inject(method = "getPlayerPOVHitResult", at = @At("HEAD"), cancellable = true, require = 0)
    private static void awakened$voidReach(Level level, Player holder,
            ClipContext.Fluid fluid, CallbackInfoReturnable<BlockHitResult> cir) {
        if (VoidZones.inside(holder)) {
            Vec3 eye = holder.getEyePosition();
            // The end point lies blockInteractionRange along the full-tick look vector; a range of
            // 4.5 puts it 4.5 blocks from the eye.
            Vec3 end = eye.add(holder.getViewVector(1.0f).scale(holder.blockInteractionRange()));
            // The face is the player's facing direction, since no block was struck.
            cir.setReturnValue(BlockHitResult.miss(end, holder.getDirection(), BlockPos.containing(end)));
        }
    }
}
