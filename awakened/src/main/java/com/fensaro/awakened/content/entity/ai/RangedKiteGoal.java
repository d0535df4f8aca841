package com.fensaro.awakened.content.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a ranged mob out of melee: when its target comes closer than {@code minDistance}, it
 * backs straight away from the target at {@code speed}, staying a little above it for flyers.
 */
public final class RangedKiteGoal extends Goal {
    /** How far past the minimum distance each retreat aims. */
    private static final double RETREAT_EXTRA = 4.0D;

    private final Mob mob;
    private final double minDistance;
    private final double speed;

    public RangedKiteGoal(Mob mob, double minDistance, double speed) {
        this.mob = mob;
        this.minDistance = minDistance;
        this.speed = speed;
        // MOVE only, so the ranged attack goal keeps control of looking and firing.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive() && mob.distanceToSqr(target) < minDistance * minDistance;
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps backing off until clear of the minimum distance by a block.
        LivingEntity target = mob.getTarget();
        double clear = minDistance + 1.0D;
        return target != null && target.isAlive() && mob.distanceToSqr(target) < clear * clear;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        Vec3 away = mob.position().subtract(target.position()).multiply(1, 0, 1);
        // Standing on the target's column gives no direction; pick the mob's backward heading.
        if (away.lengthSqr() < 1.0E-4) {
            away = Vec3.directionFromRotation(0, mob.getYRot() + 180f);
        }
        Vec3 dest = target.position().add(away.normalize().scale(minDistance + RETREAT_EXTRA)).add(0, 1.5D, 0);
        mob.getNavigation().moveTo(dest.x, dest.y, dest.z, speed);
        mob.getLookControl().setLookAt(target);
    }
}
