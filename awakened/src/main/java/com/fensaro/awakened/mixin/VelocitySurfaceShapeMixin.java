package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.velocity.SurfaceRunShape;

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
 * Makes the fluid surface a walkable floor: while {@link SurfaceRunShape} yields a shape for the
 * context, the liquid block returns that top-face shape as its collision shape.
 */
@Mixin(LiquidBlock.class)
public abstract class VelocitySurfaceShapeMixin {

    /**
     * Cancelling at HEAD replaces the liquid's vanilla collision shape with the surface floor.
     */
    @Inject(method = "getCollisionShape", at = @At("HEAD"), cancellable = true)
    private void awakened$velocitySurfaceFloor(BlockState state, BlockGetter level, BlockPos pos,
                                               CollisionContext context,
                                               CallbackInfoReturnable<VoxelShape> cir) {
        // Contexts that always collide with fluid keep the vanilla shape.
        if (context.alwaysCollideWithFluid()) {
            return;
        }
        // A null result means this context gets no floor.
        VoxelShape floor = SurfaceRunShape.forFluid(state, level, pos, context);
        // With no floor, the vanilla shape is kept so that other colliders behave as usual.
        if (floor != null) {
            cir.setReturnValue(floor);
        }
    }
}
