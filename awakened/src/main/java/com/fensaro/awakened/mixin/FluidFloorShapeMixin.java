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

/**
 * Answers a liquid block's collision query from FluidFooting when it supplies a floor shape, and keeps the vanilla
 * answer otherwise.
 */
@Mixin(LiquidBlock.class)
public abstract class FluidFloorShapeMixin {

    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void awakened$fluidFloor(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
                                    CallbackInfoReturnable<VoxelShape> cir) {
        // Contexts that always collide with fluid keep the vanilla shape.
        if (context.alwaysCollideWithFluid()) {
            return;
        }
        // A null result means FluidFooting has no floor here, and vanilla's own collision shape is
        // returned unchanged.
        VoxelShape floor = FluidFooting.floor(state, level, pos, context);
        if (floor != null) {
            cir.setReturnValue(floor);
        }
    }
}
