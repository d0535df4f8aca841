package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// shared boss movement + AoE primitives.
public final class ThreatMoves {
    private ThreatMoves() {}

    // leapToward: ground leap toward the target — a fixed horizontal speed plus an upward pop, set as launch velocity.
    // Returns false when the target is directly above/below (no horizontal direction).
    public static boolean leapToward(Mob mob, LivingEntity target, double horiz, double up) {
        Vec3 flat = new Vec3(target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
        // Below 0.01 blocks of horizontal offset there is no usable direction to normalize.
        if (flat.lengthSqr() < 1.0E-4) return false;
        flat = flat.normalize();

        mob.setDeltaMovement(flat.x * horiz, up, flat.z * horiz);

        // Marks the new velocity for a motion packet so clients see the launch right away.
        mob.hurtMarked = true;

        if (mob.level() instanceof ServerLevel level) {
            Fx.burst(level, ParticleTypes.EXPLOSION, mob.position().add(0, 0.2, 0), 6, 0.4, 0.05);
            Fx.sound(level, mob.position(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1f, 0.8f);
        }
        return true;
    }

    // lungeForward: short forward dash along the mob's facing, scaled by factor and the distance to rangeRef
    // (capped at maxBlocks). Keeps the current vertical motion.
    public static void lungeForward(Mob mob, LivingEntity rangeRef, double factor, double maxBlocks) {
        double dist = Math.min(maxBlocks, mob.distanceTo(rangeRef));
        // Minecraft yaw 0 faces +Z. Adding 90° turns cos/sin into the facing vector, so yaw 0
        // gives (0, 0, 1).
        float yaw = (float) Math.toRadians(mob.getYRot() + 90f);
        Vec3 fwd = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 dm = mob.getDeltaMovement();
        mob.setDeltaMovement(fwd.x * factor * dist, dm.y, fwd.z * factor * dist);
        mob.hurtMarked = true;
    }

    // predictPos: lead the player's movement by observed velocity. From a sample earlier position over elapsedTicks,
    // extrapolate leadTicks ahead. With no real window (elapsedTicks<=0) returns the current pos.
    public static Vec3 predictPos(LivingEntity target, Vec3 earlierPos, int elapsedTicks, float leadTicks) {
        if (elapsedTicks <= 0) return target.position();
        // Per-tick velocity from the sample window, horizontal only. Moving 2 blocks in X over 10
        // ticks is 0.2/tick, so leadTicks 5 aims 1 block ahead.
        double vx = (target.getX() - earlierPos.x) / elapsedTicks;
        double vz = (target.getZ() - earlierPos.z) / elapsedTicks;
        return new Vec3(target.getX() + vx * leadTicks, target.getY(), target.getZ() + vz * leadTicks);
    }

    // leapTo: launch the mob into an arc aimed at dest. The flight time is estimated from the upward speed, and the
    // horizontal speed is picked to cover the distance in that time (capped at maxHorizSpeed). Returns the estimated
    // flight ticks.
    public static int leapTo(Mob mob, Vec3 dest, double up, double maxHorizSpeed) {
        // Worked numbers: up 0.9 gives 20 flight ticks. A 0 from a tiny `up` is floored to 1 below
        // so the division never hits zero.
        int flight = (int) Math.round(up / 0.045);
        Vec3 flat = new Vec3(dest.x - mob.getX(), 0, dest.z - mob.getZ());
        double dist = flat.length();
        // The 1.1 factor aims 10% long. E.g. 11 blocks over 20 ticks asks for 0.605 blocks/tick
        // before the maxHorizSpeed cap.
        double speed = Math.min(maxHorizSpeed, dist / Math.max(1, flight) * 1.1);
        // With dest right below the mob there is no horizontal direction, so the mob leaps
        // straight up.
        Vec3 dir = dist < 1.0E-4 ? Vec3.ZERO : flat.normalize();
        mob.setDeltaMovement(dir.x * speed, up, dir.z * speed);
        mob.hurtMarked = true;
        if (mob.level() instanceof ServerLevel level) {
            Fx.burst(level, ParticleTypes.EXPLOSION, mob.position().add(0, 0.2, 0), 8, 0.6, 0.05);
            Fx.sound(level, mob.position(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.2f, 0.7f);
        }
        return flight;
    }

    // circleAround: orbit the target at `radius` — the orbit angle advances with `frame` so the mob circles.
    // speedMult scales the walk speed.
    public static void circleAround(Mob mob, LivingEntity target, double radius, double speed,
            boolean clockwise, int frame, double offset, double speedMult) {
        int dir = clockwise ? 1 : -1;
        // The angle advances 0.5·speed/radius radians per frame, so the goal point slides about
        // 0.5·speed blocks along the orbit each frame whatever the radius. E.g. speed 1, radius 4
        // gives 0.125 rad. Radius must be positive.
        double t = dir * frame * 0.5 * speed / radius + offset;
        Vec3 movePos = target.position().add(radius * Math.cos(t), 0, radius * Math.sin(t));
        mob.getNavigation().moveTo(movePos.x, movePos.y, movePos.z, speed * speedMult);
    }

    // groundErupt: the ground at `center` blows up — explosion particles + a sonic boom + shake, and any player
    // within `radius` of `center` takes `damage` and is flung `up`.
    public static void groundErupt(ServerLevel level, Mob source, Vec3 center,
            double radius, float damage, double up) {
        Fx.burst(level, ParticleTypes.EXPLOSION, center.add(0, 0.5, 0), 14, radius * 0.6, 0.1);
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center.add(0, 0.5, 0), 1, 0, 0);
        Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.1f, 0.7f);
        Fx.shake(level, center, 16.0, 0.2f, 0, 10);
        Fx.groundImpact(level, center, radius, false);
        // The box only gathers candidates; the squared-distance test in the filter trims them to a
        // sphere.
        AABB area = new AABB(center, center).inflate(radius);
        List<Player> players = level.getEntitiesOfClass(Player.class, area,
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                        && p.position().distanceToSqr(center) <= radius * radius);

        for (Player player : players) {
            Dmg.hurt(player, level, source.damageSources().mobAttack(source), damage);

            // push adds to the current velocity rather than replacing it, and it lands after the
            // damage.
            player.push(0, up, 0);
            // Players steer their own motion on the client, so without this flag the server-side
            // fling never reaches them.
            player.hurtMarked = true;
        }
    }

    // shockwave: an area blast around the source that pushes players radially outward and knocks them up.
    public static void shockwave(ServerLevel level, Mob source, double radius, float damage,
            double horiz, double vert) {
        shockwave(level, source, radius, damage, 0f, 0, horiz, vert);
    }

    // shockwave + % max-HP damage (damage + pctMaxHp·targetMaxHP) and an optional shield-disable
    // (shieldDisableTicks>0, via BossDefenses.disableShield).
    public static void shockwave(ServerLevel level, Mob source, double radius, float damage,
            float pctMaxHp, int shieldDisableTicks, double horiz, double vert) {
        Vec3 center = source.position();
        Fx.burst(level, ParticleTypes.EXPLOSION, center.add(0, 1.0, 0), 12, radius * 0.3, 0.1);
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center.add(0, 1.2, 0), 1, 0, 0);
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.4f, 0.8f);
        Fx.shake(level, center, 20.0, 0.25f, 0, 12);
        Fx.groundImpact(level, center, Math.min(radius, 5.0), false);
        // The search box grows from the source's own hitbox and no distance check follows. So the
        // reach is a box: a bigger mob reaches further, and box corners catch players up to about
        // radius·√2 out horizontally.
        List<Player> players = level.getEntitiesOfClass(Player.class, source.getBoundingBox().inflate(radius),
                p -> p.isAlive() && !p.isCreative() && !p.isSpectator());

        for (Player player : players) {
            if (damage > 0) {
                // E.g. damage 6, pctMaxHp 0.1 and max health 20 give 8. Both the extra damage and
                // the shield disable need damage > 0; otherwise the blast is knockback only.
                float dmg = damage + player.getMaxHealth() * pctMaxHp;
                Dmg.hurt(player, level, source.damageSources().mobAttack(source), dmg);
                if (shieldDisableTicks > 0) BossDefenses.disableShield(level, player, shieldDisableTicks);
            }

            Vec3 push = player.position().subtract(center);
            // A player exactly on the center has no direction, so they are thrown toward +Z
            // instead of not at all.
            if (push.lengthSqr() < 1.0E-4) push = new Vec3(0, 0, 1);
            push = push.normalize();

            player.push(push.x * horiz, vert, push.z * horiz);
            player.hurtMarked = true;
        }
    }

    public static boolean blinkNear(Mob mob, LivingEntity target, double radius, ParticleOptions trail) {
        return blinkNear(mob, target, radius, trail, spot -> true);
    }

    // blinkNear: teleport to one of 8 points on a circle of `radius` around `target` (first allowed, collision-free
    // one). Returns false if none fit. `allowed` vetoes candidate spots.
    public static boolean blinkNear(Mob mob, LivingEntity target, double radius, ParticleOptions trail,
            java.util.function.Predicate<Vec3> allowed) {
        // Teleports only on the server; on the client it reports failure and does nothing.
        if (!(mob.level() instanceof ServerLevel level)) return false;

        Vec3 from = mob.position();
        for (int i = 0; i < 8; i++) {
            // Candidates go in 45° steps starting at +X, and the first that passes wins, so the +X
            // side is tried first.
            double a = (Math.PI / 4) * i;
            double x = target.getX() + Math.cos(a) * radius;
            double z = target.getZ() + Math.sin(a) * radius;
            double y = target.getY();

            if (!allowed.test(new Vec3(x, y, z))) continue;

            AABB box = mob.getBoundingBox().move(x - mob.getX(), y - mob.getY(), z - mob.getZ());
            if (!level.noCollision(mob, box)) continue;

            Fx.burst(level, trail, from.add(0, mob.getBbHeight() * 0.5, 0), 30, 0.5, 0.15);
            Fx.sound(level, from, SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.3f, 0.6f);

            mob.teleportTo(x, y, z);
            mob.getLookControl().setLookAt(target);

            Fx.burst(level, trail, mob.position().add(0, mob.getBbHeight() * 0.5, 0), 30, 0.5, 0.15);
            Fx.sound(level, mob.position(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.3f, 0.7f);
            return true;
        }
        return false;
    }

}
