package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.goal.RandomLookAroundGoal, the host's idle glance goal. */
public class RandomLookAroundGoal extends Goal {
    private final Mob mob;

    public RandomLookAroundGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /**
     * Never runs here; the game's starts at random.
     */
    @Override public boolean canUse() { return false; }
}
