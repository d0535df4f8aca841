package com.fensaro.awakened.content.velocity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Collision floor that lets a surface-running player stand on top of a fluid source block.
 */
public final class SurfaceRunShape {

    /** Top of the surface floor, 15/16 of a block. */
    public static final double SURFACE_TOP = 15.0 / 16.0;
    /**
     * The box spans the whole cell but stops at SURFACE_TOP, so a runner's feet rest 1/16 of a
     * block below the top of the fluid cell.
     */
    public static final VoxelShape SHAPE = Shapes.box(0, 0, 0, 1, SURFACE_TOP, 1);

    private SurfaceRunShape() {
    }

    /**
     * The collision shape a liquid block should present for {@code context} while a player may
     * surface-run on it, or {@code null} to leave vanilla untouched (including when the same fluid
     * continues in the cell above, or the player is not above the surface).
     */
    @Nullable
    public static VoxelShape forFluid(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only entity-based queries that carry a player can get the floor; other entities and
        // non-entity queries keep the vanilla shape.
        if (!(context instanceof EntityCollisionContext ec) || !(ec.getEntity() instanceof Player player)) {
            return null;
        }
        FluidState fluid = state.getFluidState();
        if (!fluid.isSource() || !OverdriveControl.canSurfaceRun(player, fluid)) {
            return null;
        }
        // Only the topmost source of a column is a surface, so deeper blocks stay passable.
        if (level.getFluidState(pos.above()).getType().isSame(fluid.getType())) {
            return null;
        }
        // A player whose feet are already below the floor top gets no shape, so they are not
        // pushed up out of the fluid.
        return context.isAbove(SHAPE, pos, true) ? SHAPE : null;
    }
}
