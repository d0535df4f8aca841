/*
 * Shared helpers for the graviton abilities. They pull or shove entities by overwriting their
 * velocity, apply player-sourced damage, find living or loose entities around a point, and spawn a
 * particle puff. Each motion helper sets hurtMarked, so the new velocity is sent to clients.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GravitySupport {
    private GravitySupport() {
    }

    public static void pull(LivingEntity target, Vec3 point, double strength, double lift) {
        pullEntity(target, point, strength, lift);
    }

    public static void pullEntity(Entity target, Vec3 point, double strength, double lift) {
        Vec3 dir = point.subtract(target.position());
        // Closer than 0.01 blocks, the direction cannot be normalized, so the target is left
        // unchanged.
        if (dir.lengthSqr() < 1.0e-4) {
            return;
        }
        dir = dir.normalize();
        // Keeps 20% of the current velocity and adds strength along the unit direction, plus lift
        // upward. For example, velocity (1,0,0), direction (0,0,1), strength 0.5 and lift 0.1 give
        // (0.2, 0.1, 0.5).
        Vec3 v = target.getDeltaMovement().scale(0.2).add(
            dir.x * strength,
            dir.y * strength + lift,
            dir.z * strength
        );
        target.setDeltaMovement(v);
        target.hurtMarked = true;
    }

    // Pushes the target away from the center: radial in the ground plane plus a vertical lift.
    public static void shove(LivingEntity target, Vec3 center, double strength, double lift) {
        // Height difference is ignored. When the target stands directly above the center, it is
        // pushed along +Z.
        Vec3 away = new Vec3(target.getX() - center.x, 0.0, target.getZ() - center.z);
        if (away.lengthSqr() < 1.0e-4) {
            away = new Vec3(0, 0, 1);
        }
        away = away.normalize();
        // Unlike pull, this replaces the velocity entirely, so earlier momentum is lost.
        target.setDeltaMovement(away.x * strength, lift, away.z * strength);
        target.hurtMarked = true;
    }

    @SuppressWarnings("deprecation")
    public static boolean crush(ServerLevel level, ServerPlayer player, LivingEntity target, float damage) {
        boolean hit = Dmg.hurt(target, level, player.damageSources().playerAttack(player), damage);
        // Only a hit that Dmg.hurt reports marks the target for a velocity resend.
        if (hit) {
            target.hurtMarked = true;
        }
        return hit;
    }

    // Living entities within the radius that the player may harm (never the player).
    public static List<LivingEntity> enemiesAround(ServerLevel level, ServerPlayer player, Vec3 center, double radius) {
        return Harm.only(player, AimUtil.livingAround(player, center, radius));
    }

    // The graviton's space-warp puff: reverse-portal motes with dark dust mixed in, spread over the given size.
    public static void warpBurst(ServerLevel level, Vec3 center, int count, double spread) {
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, center, count, spread, 0.05);
        // The dust uses a third of the count, but at least one. For example, a count of 2 gives 1
        // dust particle.
        Fx.burst(level, GravitonPalette.DARK_DUST, center, Math.max(1, count / 3), spread * 0.8, 0.02);
    }

    // Loose entities that are not living (dropped items, projectiles) within the radius.
    public static List<Entity> looseAround(ServerLevel level, Vec3 center, double radius) {
        // The box is a cube of side 2 * radius, and the predicate trims it to a sphere measured
        // from the entity position. Dead entities and all living ones are excluded.
        return level.getEntitiesOfClass(
            Entity.class,
            new AABB(center, center).inflate(radius),
            e -> !(e instanceof LivingEntity) && e.isAlive() && e.distanceToSqr(center) <= radius * radius
        );
    }
}
