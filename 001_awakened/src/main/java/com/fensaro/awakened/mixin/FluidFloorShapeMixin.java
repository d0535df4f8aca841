/*
 * Lets FluidFooting supply a collision shape for liquid blocks in place of vanilla's.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.core.FluidFooting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlock.class)
public abstract class FluidFloorShapeMixin {
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void awakened$fluidFloor(BlockState state, BlockGetter level, BlockPos pos,
                                     CollisionContext context, CallbackInfoReturnable<VoxelShape> cir) {
        VoxelShape floor = FluidFooting.floor(state, level, pos, context);
        // A null from FluidFooting.floor leaves vanilla's getCollisionShape to run unchanged. Any
        // other shape is returned at HEAD and skips the vanilla body entirely.
        if (floor != null) cir.setReturnValue(floor);
    }
}
