package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal, the host's base of target-choosing goals. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.mob = mob; this.mustSee = mustSee; setFlags(EnumSet.of(Flag.TARGET)); }

    /**
     * Unlike the game's, it keeps targets beyond follow range or unseen for unseenMemoryTicks.
     */
    @Override public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget() != null ? mob.getTarget() : targetMob;
        return t != null && t.isAlive() && mob.canAttack(t);
    }
    @Override public void start() { if (targetMob != null) mob.setTarget(targetMob); }
    @Override public void stop() { mob.setTarget(null); targetMob = null; }
}
