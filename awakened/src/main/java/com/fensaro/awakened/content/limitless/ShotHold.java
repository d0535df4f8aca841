package com.fensaro.awakened.content.limitless;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a caught projectile hanging in the air, pointed along the way it came, and hands it back to normal physics
 * when dropped. While a shot is steered or held its gravity is off; the original setting is remembered by entity id
 * so it is restored exactly once, whoever drops it.
 */
public final class ShotHold {
    /** Entity id → the shot's own no-gravity flag from before it was caught. */
    private static final Map<Integer, Boolean> NO_GRAVITY = new ConcurrentHashMap<>();

    private final Projectile shot;
    /** The direction the shot was flying when caught. */
    private final Vec3 heading;

    public ShotHold(Projectile shot, Vec3 heading) {
        this.shot = shot;
        this.heading = heading.lengthSqr() > 1.0E-8 ? heading.normalize() : new Vec3(0.0, 0.0, 1.0);
    }

    public Projectile shot() {
        return shot;
    }

    /** Pins the shot at {@code at}, motionless and facing its heading. */
    public void hold(Vec3 at) {
        grip(shot);
        shot.setPos(at.x, at.y, at.z);
        shot.setDeltaMovement(Vec3.ZERO);
        float yaw = (float) (Mth.atan2(heading.x, heading.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (Mth.atan2(heading.y, heading.horizontalDistance()) * Mth.RAD_TO_DEG);
        shot.setYRot(yaw);
        shot.setXRot(pitch);
        shot.yRotO = yaw;
        shot.xRotO = pitch;
        shot.hurtMarked = true;
    }

    /** Lets the shot fall: its gravity comes back and it drifts on slowly along its heading. */
    public void drop(ServerLevel level) {
        Boolean noGravity = NO_GRAVITY.remove(shot.getId());
        if (noGravity != null) {
            shot.setNoGravity(noGravity);
        }
        if (shot.level() == level) {
            shot.setDeltaMovement(heading.scale(0.05));
            shot.hurtMarked = true;
        }
    }

    /** A shot being steered this tick: gravity off so the steering is exact, and the new motion sent to clients. */
    public static void push(Projectile p) {
        grip(p);
        p.hurtMarked = true;
    }

    /** Forgets every remembered gravity flag (server stop). */
    public static void forgetAll() {
        NO_GRAVITY.clear();
    }

    private static void grip(Projectile p) {
        NO_GRAVITY.computeIfAbsent(p.getId(), id -> p.isNoGravity());
        p.setNoGravity(true);
    }
}
