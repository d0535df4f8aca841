package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Stand-in for net.minecraft.world.entity.ai.goal.MeleeAttackGoal, the host's goal of chasing and hitting the target. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followWithoutSight) { this.mob = mob; this.speedModifier = speed; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    /** As the game's goal, it looks for a target to start on at most once every 20 ticks, so a restart does not skip the attack cooldown. */
    @Override public boolean canUse() {
        long time = mob.level().getGameTime();
        if (time - lastCanUseCheck < 20L) return false;
        lastCanUseCheck = time;
        return canContinueToUse();
    }
    @Override public boolean canContinueToUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }
    private int ticksUntilNextAttack;
    private long lastCanUseCheck;

    @Override public void start() { ticksUntilNextAttack = 0; }
    /** Chases the target; within reach ((2 x its width)^2 + the target's width, as the game's old rule) it hits every 20 ticks. */
    @Override public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getNavigation().moveTo(target, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        double reach = mob.getBbWidth() * 2.0 * mob.getBbWidth() * 2.0 + target.getBbWidth();
        if (ticksUntilNextAttack <= 0 && mob.distanceToSqr(target) <= reach && mob.level() instanceof ServerLevel level) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(level, target);
        }
    }
}
