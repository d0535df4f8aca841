package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal, the host's goal of targeting the last attacker. */
public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob, true); }

    @Override public boolean canUse() {
        targetMob = mob.getLastHurtByMob();
        return targetMob != null && targetMob.isAlive() && mob.canAttack(targetMob);
    }
}
