package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for net.minecraft.world.entity.ai.goal.MeleeAttackGoal, the host's goal of chasing and hitting the target. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followWithoutSight) { this.mob = mob; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    @Override public boolean canUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }
    @Override public void tick() { if (mob.getTarget() != null) mob.getNavigation().moveTo(mob.getTarget(), speedModifier); }
}
