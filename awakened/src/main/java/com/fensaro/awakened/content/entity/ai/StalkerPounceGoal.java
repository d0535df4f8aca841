package com.fensaro.awakened.content.entity.ai;

import com.fensaro.awakened.content.entity.ThreatMoves;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The stalker's leap: from mid range, on the ground and with sight of its target, it crouches
 * for a short tell and then launches at the target. One pounce per cooldown.
 */
public final class StalkerPounceGoal extends Goal {
    private static final double MIN_RANGE = 4.0D;
    private static final double MAX_RANGE = 10.0D;
    /** Ticks of visible crouch before the leap. */
    private static final int TELL_TICKS = 8;
    private static final int COOLDOWN_TICKS = 60;

    private final Mob mob;
    private int tell;
    private int readyAt;

    public StalkerPounceGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || !mob.onGround() || mob.tickCount < readyAt) return false;
        double d = mob.distanceToSqr(target);
        return d >= MIN_RANGE * MIN_RANGE && d <= MAX_RANGE * MAX_RANGE && mob.hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        // Runs through the tell, then ends once the leap has landed.
        return mob.getTarget() != null && (tell > 0 || !mob.onGround());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        tell = TELL_TICKS;
        mob.getNavigation().stop();
    }

    @Override
    public void stop() {
        readyAt = mob.tickCount + COOLDOWN_TICKS;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30f, 30f);
        // A target straight above or below gets no leap, just the cooldown.
        if (tell > 0 && --tell == 0) ThreatMoves.leapToward(mob, target, 1.1D, 0.45D);
    }
}
