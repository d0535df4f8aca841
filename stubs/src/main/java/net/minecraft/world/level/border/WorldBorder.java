package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Stand-in for net.minecraft.world.level.border.WorldBorder, the host's class of that name: a square centred on x/z. */
public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;
    private int absoluteMaxSize = 29999984;

    public double getSize() { return size; }
    /**
     * Returns the current size, because this stub has no gradual resize like the game's border.
     */
    public double getLerpTarget() { return size; }
    public void setSize(double size) { this.size = size; }
    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public int getAbsoluteMaxSize() { return absoluteMaxSize; }
    public void setAbsoluteMaxSize(int size) { absoluteMaxSize = size; }

    public boolean isWithinBounds(double x, double z) { return Math.abs(x - centerX) <= size / 2 && Math.abs(z - centerZ) <= size / 2; }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ) && isWithinBounds(box.maxX, box.maxZ); }
}
