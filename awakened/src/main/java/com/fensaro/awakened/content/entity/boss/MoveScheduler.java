package com.fensaro.awakened.content.entity.boss;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one boss move at a time through windup, event and recover. A move commits its aim
 * (the target's position when it starts) and its anchor (the boss's position), can root the
 * boss and lock its facing, and publishes the action and its progress to the synced data.
 *
 * @param <T> the boss the scheduler drives
 */
public final class MoveScheduler<T extends AwakenedBossEntity> {
    /** Most degrees per tick a locked heading may be steered. */
    private static final float STEER_DEG_PER_TICK = 6.0f;

    private final T boss;
    private byte action = AwakenedBossEntity.ACTION_NONE;
    private int windup;
    private int recover;
    private int moveTick;
    private boolean rooted;
    private float lockedYaw;
    private boolean eventLatched;
    @Nullable
    private Vec3 aim;
    @Nullable
    private Vec3 anchor;

    public MoveScheduler(T boss) {
        this.boss = boss;
        boss.attachScheduler(this);
    }

    /** Whether a move is running. */
    public boolean active() {
        return action != AwakenedBossEntity.ACTION_NONE;
    }

    /**
     * Starts {@code moveAction}: {@code windupTicks} of tell, the event, then
     * {@code recoverTicks}. A rooted move stops the boss in place and holds its heading.
     */
    public void start(byte moveAction, int windupTicks, int recoverTicks, boolean root) {
        LivingEntity target = boss.getTarget();
        this.action = moveAction;
        this.windup = Math.max(0, windupTicks);
        this.recover = Math.max(0, recoverTicks);
        this.moveTick = 0;
        this.rooted = root;
        this.lockedYaw = boss.getYRot();
        this.eventLatched = false;
        this.aim = target != null ? target.position() : null;
        this.anchor = boss.position();
        if (root) {
            boss.getNavigation().stop();
        }
        boss.setAction(moveAction);
        boss.setMoveBudget(windup, recover);
        boss.setActionProgress(0f);
    }

    /** Advances the running move by a tick; ends it after the recover. */
    public void tick() {
        if (!active()) {
            return;
        }
        moveTick++;
        if (rooted) {
            boss.getNavigation().stop();
            face(lockedYaw);
        }
        int total = currentTotal();
        boss.setActionProgress(total > 0 ? Math.min(1f, moveTick / (float) total) : 1f);
        if (moveTick >= total) {
            cancel();
        }
    }

    /** Ends the running move at once. */
    public void cancel() {
        action = AwakenedBossEntity.ACTION_NONE;
        rooted = false;
        aim = null;
        anchor = null;
        boss.setAction(AwakenedBossEntity.ACTION_NONE);
        boss.setActionProgress(0f);
    }

    public boolean suppressesMovement() {
        return active() && rooted;
    }

    @Nullable
    public Vec3 committedAim() {
        return aim;
    }

    @Nullable
    public Vec3 moveAnchor() {
        return anchor;
    }

    /** Turns the locked heading toward {@code yawDeg}, a few degrees per call. */
    public void steerLockedFacing(float yawDeg) {
        if (rooted) {
            lockedYaw = Mth.approachDegrees(lockedYaw, yawDeg, STEER_DEG_PER_TICK);
        }
    }

    /** The heading from the boss toward {@code at}. */
    public float yawTo(Vec3 at) {
        return (float) Math.toDegrees(Math.atan2(at.z - boss.getZ(), at.x - boss.getX())) - 90f;
    }

    /** Turns the boss, its body and its head to {@code yaw}. */
    public void face(float yaw) {
        boss.setYRot(yaw);
        boss.yBodyRot = yaw;
        boss.yHeadRot = yaw;
    }

    /** True exactly once per move, on the first call at or after the event tick. */
    public boolean latchMoveEvent() {
        if (!active() || eventLatched || moveTick < moveEventTick()) {
            return false;
        }
        eventLatched = true;
        return true;
    }

    /** The move tick its event lands on: the end of the windup. */
    public int moveEventTick() {
        return windup;
    }

    public int currentWindup() {
        return windup;
    }

    public int currentTotal() {
        return windup + recover;
    }

    public int currentMoveTick() {
        return moveTick;
    }

    public boolean isInRecover() {
        return active() && moveTick > windup;
    }
}
