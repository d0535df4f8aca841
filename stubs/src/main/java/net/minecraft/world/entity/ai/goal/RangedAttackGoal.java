package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

/** Stand-in for net.minecraft.world.entity.ai.goal.RangedAttackGoal, the host's goal of shooting the target at an interval. */
public class RangedAttackGoal extends Goal {
    private final Mob mob;
    private final RangedAttackMob shooter;
    private final int interval;
    private final float radius;
    private int cooldown;

    /**
     * Speed is ignored and sight is never checked; the game's goal walks toward the target.
     */
    public RangedAttackGoal(RangedAttackMob shooter, double speed, int interval, float radius) {
        this.shooter = shooter; this.mob = (Mob) shooter; this.interval = interval; this.radius = radius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean canUse() { return mob.getTarget() != null && mob.getTarget().isAlive(); }
    @Override public void tick() {
        if (--cooldown > 0 || mob.getTarget() == null) return;
        double d = Math.sqrt(mob.distanceToSqr(mob.getTarget()));
        if (d > radius) return;
        shooter.performRangedAttack(mob.getTarget(), (float) Math.max(0.1, Math.min(1, d / radius)));
        cooldown = interval;
    }
}
