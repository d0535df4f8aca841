package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.mixin.FlyingHoverAccessor;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Idle-movement goal for tamed minions: keeps close to the owner, or holds at a Command Undead
 * waypoint once assigned. The close distance is staggered per mob so a tight group doesn't
 * converge on one spot.
 */
public final class MinionFollowGoal extends Goal {

    private final Mob mob;
    private final double speed;
    private LivingEntity owner;

    /** Distance within which a holding mob parks at its waypoint. */
    private static final double HOLD_DIST = 2.0;
    /** Idle hold radius, staggered per mob so a group fans out instead of converging. */
    private static final double FOLLOW_STOP = 5.0;
    private static final double FOLLOW_SPREAD = 3.0;
    /** Gap between closing in and holding, so one more step can't flip the mob back and forth. */
    private static final double FOLLOW_HYSTERESIS = 2.5;
    /** Beyond this distance the mob teleports to its owner. */
    private static final double TELEPORT_DIST = 26.0;
    /** Height a grounded hovering mob is lifted by when parked. */
    private static final double HOVER_LIFT = 0.75;
    private static final double HOVER_SPEED = 0.2;
    private boolean closing;

    public MinionFollowGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Whether a player is steering this mob. */
    private boolean ridden() {
        return mob.getControllingPassenger() instanceof Player;
    }

    @Override
    public boolean canUse() {
        // A live target or a riding player always takes precedence over following.
        if (hasLiveTarget() || ridden()) return false;
        // A holding minion needs no owner. The hold path in tick never reads it.
        if (MinionSupport.isHolding(mob)) return true;
        LivingEntity o = MinionSupport.owner(mob);
        if (o == null || o.isSpectator()) return false;
        owner = o;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (hasLiveTarget() || ridden()) return false;
        if (MinionSupport.isHolding(mob)) return true;
        return owner != null && owner.isAlive() && !owner.isSpectator();
    }

    @Override
    public void start() {
        // Drop any stale, dead target.
        if (mob.getTarget() != null) mob.setTarget(null);
    }

    private boolean hasLiveTarget() {
        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void stop() {
        // The owner is cleared so that canUse must find it again before following resumes.
        owner = null;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // The hold waypoint is checked every tick and overrides following the owner.
        Vec3 hold = MinionSupport.holdSpot(mob);
        if (hold != null) {
            if (mob.distanceToSqr(hold) > HOLD_DIST * HOLD_DIST) {
                mob.getNavigation().moveTo(hold.x, hold.y, hold.z, speed);
            } else {
                park();
            }
            return;
        }
        if (owner == null) return;
        mob.getLookControl().setLookAt(owner, 10, mob.getMaxHeadXRot());
        double distSqr = mob.distanceToSqr(owner);
        // After teleporting, closing is reset so the mob parks instead of pathing straight away.
        if (distSqr >= TELEPORT_DIST * TELEPORT_DIST) {
            mob.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            park();
            closing = false;
            return;
        }
        // mob.getId() % 5 spreads stop distances over 5.0, 5.75, 6.5, 7.25 and 8.0. An id of 7
        // gives stop 6.5 and start 9.0.
        double stop = FOLLOW_STOP + (mob.getId() % 5) / 4.0 * FOLLOW_SPREAD;
        double start = stop + FOLLOW_HYSTERESIS;
        // Between stop and start the previous closing state is kept, which prevents jitter at a
        // single threshold.
        if (distSqr > start * start) closing = true;
        else if (distSqr < stop * stop) closing = false;
        if (closing) {
            mob.getNavigation().moveTo(owner, speed);
        } else {
            park();
        }
    }

    private void park() {
        mob.getNavigation().stop();
        // Only flying mobs that hover in place get a wanted position. Other mobs just have their
        // navigation stopped.
        if (mob.getMoveControl() instanceof FlyingMoveControl fly
                && ((FlyingHoverAccessor) fly).awakened$hoversInPlace()) {
            double x = mob.getX();
            double y = mob.getY();
            double z = mob.getZ();
            // The lift happens only from the ground and only when the raised hitbox has room.
            // Otherwise the mob holds its current spot.
            if (mob.onGround() && freeToRise()) {
                // Lift off the ground with a tiny nudge along the facing.
                float yaw = mob.getYRot() * ((float) Math.PI / 180);
                x -= Mth.sin(yaw) * 0.01;
                z += Mth.cos(yaw) * 0.01;
                y += HOVER_LIFT;
            }
            // Reissued on every park so the fly control keeps the mob at this spot rather than
            // drifting.
            fly.setWantedPosition(x, y, z, HOVER_SPEED);
        }
    }

    /** Whether lifting the hitbox stays out of the blocks and fluids. */
    private boolean freeToRise() {
        AABB risen = mob.getBoundingBox().move(0, HOVER_LIFT, 0);
        // Fluid is tested at the raised box's bottom, directly under the mob's centre.
        return mob.level().noCollision(mob, risen)
                && mob.level().getFluidState(BlockPos.containing(mob.getX(), risen.minY, mob.getZ())).isEmpty();
    }
}
