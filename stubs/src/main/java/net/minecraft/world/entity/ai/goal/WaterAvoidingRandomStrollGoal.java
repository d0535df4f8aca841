package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal, the host's wandering goal. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this.mob = mob; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE)); }
    /**
     * Never runs here; the game's picks random walk spots.
     */
    @Override public boolean canUse() { return false; }
}
