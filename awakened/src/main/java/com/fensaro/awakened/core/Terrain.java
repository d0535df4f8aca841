package com.fensaro.awakened.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where the floor is, read straight from block collision shapes rather than
 * from heightmaps.
 */
public final class Terrain {

    private Terrain() {
    }

    /**
     * The floor at column {@code (x, z)} near {@code refY}, ignoring fluids:
     * scans up to {@code up} blocks above and {@code down} blocks below,
     * returning the nearest floor-top with a free block above it, or
     * {@code NaN} when there is none.
     */
    public static double floorNear(Level level, double x, double z, double refY, int up, int down) {
        return floorNear(level, x, z, refY, up, down, false);
    }

    /**
     * The floor near {@code refY}; when {@code fluids} is set, a fluid's
     * surface counts as a floor and the block above must also be free of fluid.
     */
    public static double floorNear(Level level, double x, double z, double refY,
                                   int up, int down, boolean fluids) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Start in the block just under refY so a player standing on the floor
        // reads the floor beneath them.
        int base = Mth.floor(refY - 1.0e-3);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scan outward from the base, below before above at each distance, so
        // the nearest floor wins.
        for (int d = 0; d <= Math.max(up, down); d++) {
            if (d <= down) {
                double y = floorAt(level, pos, bx, base - d, bz, fluids);
                if (!Double.isNaN(y)) return y;
            }
            // d > 0 keeps the base block from being checked twice.
            if (d > 0 && d <= up) {
                double y = floorAt(level, pos, bx, base + d, bz, fluids);
                if (!Double.isNaN(y)) return y;
            }
        }
        return Double.NaN;
    }

    /**
     * The floor-top of block {@code (bx, by, bz)}, or {@code NaN} when it has
     * none or the block above is not free. With {@code fluids}, the higher of
     * the collision top and the fluid surface is used.
     */
    private static double floorAt(Level level, BlockPos.MutableBlockPos pos, int bx, int by, int bz, boolean fluids) {
        pos.set(bx, by, bz);
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // The top is absolute. shape.max(Y) can exceed 1, so a fence reads as 1.5 above its block.
        double top = shape.isEmpty() ? Double.NaN : by + shape.max(Direction.Axis.Y);
        if (fluids) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty()) {
                // The fluid height is the block's own fraction. Where both exist, the higher of it
                // and the collision top wins.
                double surface = by + fluid.getHeight(level, pos);
                top = Double.isNaN(top) ? surface : Math.max(top, surface);
            }
        }
        if (Double.isNaN(top)) return Double.NaN;
        pos.set(bx, by + 1, bz);
        // The block above needs an empty collision shape. In fluid mode it must also hold no
        // fluid, so a floor under water does not count.
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                && (!fluids || level.getFluidState(pos).isEmpty()) ? top : Double.NaN;
    }
}
