package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation, the host's pathfinder: no paths, it steers straight at the goal. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private double goalX, goalY, goalZ, speed;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Always returns true with no path search; the game's returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        goalX = x; goalY = y; goalZ = z; this.speed = speed; moving = true;
        return true;
    }
    public boolean moveTo(Entity e, double speed) { return moveTo(e.getX(), e.getY(), e.getZ(), speed); }
    public Path createPath(Entity e, int reach) { return null; }
    public Path createPath(BlockPos pos, int reach) { return null; }
    public Path getPath() { return null; }
    public boolean isDone() { return !moving; }
    public void stop() { moving = false; }
    public void setMaxVisitedNodesMultiplier(float f) {}
    public void resetMaxVisitedNodesMultiplier() {}
    public void setCanFloat(boolean v) {}

    public void tick() {
        if (!moving) return;
        if (mob.distanceToSqr(goalX, goalY, goalZ) < 1) moving = false;
        else mob.getMoveControl().setWantedPosition(goalX, goalY, goalZ, speed);
    }
}
