package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.goal.FloatGoal, the host's goal of swimming up in water. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.JUMP)); }
    @Override public boolean canUse() { return mob.isInWater() || mob.isInLava(); }
}
