package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.Fx;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile avoidance for mobs: scans for incoming shots from hostile owners and, by
 * chance, sidesteps them.
 *
 * <p>The step goes AWAY from the shot's line, toward the side the mob's centre already
 * lies on, not merely across it.
 */
public final class ProjectileDodge {

    /** Search radius for shots. */
    private static final double SCAN_RADIUS = 40.0;
    /** A shot arriving sooner than this, after the reaction delay, is not dodged. */
    private static final int MIN_TICKS_TO_IMPACT = 2;
    /** Shots more than this many ticks away are ignored. */
    private static final int MAX_TICKS_TO_IMPACT = 20;
    /** Minimum distance ahead of the shot, along its flight, for the mob to count as in its path. */
    private static final double MIN_ALONG = 2.0;
    /** How close to the mob's centre the line has to pass to count as a threat. */
    private static final double MISS_BY = 1.5;

    /** Length and speed of the sidestep. */
    private static final int STEP_TICKS = 6;
    /**
     * About 0.3 × 6 = 1.8 blocks of travel, inside the 2.4 blocks safeStep checks.
     */
    private static final double STEP_SPEED = 0.3;
    /** How far ahead the landing spot of a step is checked. */
    private static final double STEP_CHECK = 2.4;

    /** Ticks after a dodge before another is considered. */
    private static final int COOLDOWN = 60;
    /** Scan only every few ticks. */
    private static final int SCAN_INTERVAL = 2;

    private final Mob mob;
    private final Predicate<Entity> hostileOwner;
    private Vec3 stepDir = Vec3.ZERO;
    private int stepTicks;
    /** Tick the current step starts moving, after the reaction delay. */
    private int startAt = Integer.MIN_VALUE;
    /**
     * Starts at 0, so the first scan is not held back by a cooldown.
     */
    private int readyAt;
    /** The shots a roll was drawn for, so each shot is rolled only once. */
    private final Set<Integer> rolledShots = new HashSet<>();

    public ProjectileDodge(Mob mob, Predicate<Entity> hostileOwner) {
        this.mob = mob;
        this.hostileOwner = hostileOwner;
    }

    public boolean busy() {
        return stepTicks > 0;
    }

    /**
     * The step is underway: its delay has passed and it has already moved at least one tick.
     */
    public boolean stepping() {
        // Excludes the first moving tick, because stepTicks is decremented only after it.
        return busy() && mob.tickCount >= startAt && stepTicks < STEP_TICKS;
    }

    /** Drops any queued or running step. */
    public void cancel() {
        stepTicks = 0;
    }

    /**
     * Looks for a hostile shot about to hit the mob and, with the given chance, queues a
     * sidestep away from its line.
     *
     * @param chance        0..1, the probability of dodging a threatening shot.
     * @param reactionTicks the step is delayed by a third of this.
     */
    public void scan(ServerLevel level, float chance, int reactionTicks) {
        // With SCAN_INTERVAL 2, only even ticks scan.
        if (busy() || mob.tickCount < readyAt || mob.tickCount % SCAN_INTERVAL != 0) return;
        Vec3 self = mob.getBoundingBox().getCenter();
        // Shots gone from the level need no memory.
        rolledShots.removeIf(id -> level.getEntity(id) == null);

        for (Projectile shot : level.getEntitiesOfClass(Projectile.class,
                mob.getBoundingBox().inflate(SCAN_RADIUS))) {
            Vec3 flight = shot.getDeltaMovement();
            double speed = flight.length();
            // Also guarantees a nonzero speed for the division below.
            if (speed < 0.5 || shot.getOwner() == null) continue;
            if (!hostileOwner.test(shot.getOwner())) continue;

            Vec3 toSelf = self.subtract(shot.position());
            Vec3 dir = flight.scale(1.0 / speed);
            double along = toSelf.dot(dir);
            if (along < MIN_ALONG) continue;
            // Estimated arrival: 10 blocks ahead at 2 blocks per tick gives 5 ticks.
            double ticks = along / speed;
            if (ticks > MAX_TICKS_TO_IMPACT) continue;
            Vec3 closest = shot.position().add(dir.scale(along));
            // Passing within 1.5 blocks of the centre (2.25 squared) counts as a hit.
            if (closest.distanceToSqr(self) > MISS_BY * MISS_BY) continue;

            // Each shot gets only one roll.
            if (!rolledShots.add(shot.getId())) continue;

            // Integer division, so reactionTicks of 10 gives a 3-tick delay. A negative result is
            // clamped to 0.
            int lag = Math.max(0, reactionTime(reactionTicks));
            // A shot 5 ticks out with a 3-tick delay leaves 2, which is just enough to dodge.
            if (ticks - lag < MIN_TICKS_TO_IMPACT) return;
            // The shot is marked as rolled before this, so a failed roll is never retried for it.
            if (mob.getRandom().nextFloat() >= chance) return;

            // A horizontal perpendicular to the flight. A vertical shot has none, so +X is used
            // instead.
            Vec3 lateral = new Vec3(-dir.z, 0, dir.x);
            lateral = lateral.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : lateral.normalize();
            // Flips toward the mob's side of the line. A mob exactly on the line keeps the first
            // direction.
            if (lateral.dot(self.subtract(closest)) < 0) lateral = lateral.scale(-1);
            if (!safeStep(level, lateral)) return;
            stepDir = lateral;
            stepTicks = STEP_TICKS;
            // The cooldown counts from the scan, not from the end of the step.
            startAt = mob.tickCount + lag;
            readyAt = mob.tickCount + COOLDOWN;
            return;
        }
    }

    private static int reactionTime(int reactionTicks) {
        return reactionTicks / 3;
    }

    /**
     * Only step where the path is clear and the landing spot has safe ground below.
     */
    private boolean safeStep(ServerLevel level, Vec3 out) {
        Vec3 from = mob.position().add(0, 0.5, 0);
        Vec3 to = from.add(out.scale(STEP_CHECK));
        return NpcNav.clearLine(level, mob, from, to) && NpcNav.safeBelow(level, to, 3);
    }

    /**
     * Drives a started step. Returns whether the step set the mob's movement this tick.
     */
    public boolean tick(ServerLevel level, LivingEntity target) {
        if (!busy() || mob.tickCount < startAt) return false;

        boolean impulse = stepTicks == STEP_TICKS;
        if (impulse) {
            mob.getNavigation().stop();
            Fx.sound(level, mob.position(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    SoundSource.HOSTILE, 0.8f, 1.4f);
            Fx.burst(level, ParticleTypes.CLOUD, mob.position().add(0, 0.2, 0), 4, 0.3, 0.02);
        }
        // Keep facing the target while stepping.
        if (target != null) mob.getLookControl().setLookAt(target, 30f, 30f);
        // Vertical speed is kept so gravity and jumps carry on during the step.
        mob.setDeltaMovement(stepDir.x * STEP_SPEED, mob.getDeltaMovement().y,
                stepDir.z * STEP_SPEED);
        // Set only on the first tick, to push the new velocity to clients straight away.
        if (impulse) mob.hurtMarked = true;
        stepTicks--;
        return true;
    }
}
