/*
 * Empties a block's collision shape for a player whose phase state PhaseState reports, on
 * whichever side the collision is being computed. The client looks the player up by entity id and
 * the server by UUID.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.PhaseState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a player is phasing, block collision is emptied for that player so they pass
 * through solid blocks. Other entities are untouched.
 *
 * Two refinements beyond "no collision":
 * - Under normal phasing, a block whose top face is at or below the player's feet stays
 *   solid unless the player is sneaking, so the floor still catches them. Full phasing
 *   skips this.
 * - Blocks flagged as unphasable (see the block tag) keep their collision even mid-phase.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class PhaseCollisionMixin {

    /** Slack so coming to rest exactly on a block doesn't read as standing inside it. */
    private static final double FEET_EPSILON = 1.0e-4;

    @Inject(
            method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"),
            cancellable = true)
    private void awakened$phaseCollision(BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> cir) {
        // Only entity contexts carry the player, so any other context falls through to vanilla.
        if (!(context instanceof EntityCollisionContext ecc)) return;
        Entity entity = ecc.getEntity();
        if (!(entity instanceof Player player)) return;
        // At runtime this is the targeted block state; the cast through Object only satisfies the
        // compiler.
        if (!awakened$shouldPhase((BlockState) (Object) this, player, pos)) return;
        cir.setReturnValue(Shapes.empty());
    }

    /** Whether this block should be treated as non-collidable for the player. */
    private static boolean awakened$shouldPhase(BlockState state, Player player, BlockPos pos) {
        // Full phasing is read first, so the normal phasing flag is queried only when full phasing
        // is off.
        boolean full = isFullPhasing(player);
        if (!full && !isPhasing(player)) return false;          // neither phase state active
        // The unphasable tag wins over both phase states and over sneaking.
        if (state.is(PhaseState.UNPHASABLE)) return false;      // solid to phasers
        if (!full && !player.isShiftKeyDown()) {                // full phasing or sneaking drops the floor too
            double feet = player.getY();
            // Example: feet at y 64.0 with the block at y 63 gives a top of 64.0 <= 64.0001, so
            // that block stays solid. The block at y 64 gives 65.0, so it phases. Feet resting at
            // 63.99995 still keep the y 63 floor because of the epsilon.
            if (pos.getY() + 1.0 <= feet + FEET_EPSILON) return false; // top at/below feet → keep the floor
        }
        return true;
    }

    private static boolean isPhasing(Player player) {
        // Client-side levels ask by entity id and server levels by UUID; the same split applies in
        // isFullPhasing.
        return player.level().isClientSide()
                ? PhaseState.clientPhasing(player.getId())
                : PhaseState.serverPhasing(player.getUUID());
    }

    private static boolean isFullPhasing(Player player) {
        return player.level().isClientSide()
                ? PhaseState.clientFullPhasing(player.getId())
                : PhaseState.serverFullPhasing(player.getUUID());
    }
}
