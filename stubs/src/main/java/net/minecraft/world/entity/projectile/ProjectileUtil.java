package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil, the host's projectile ray helpers: the nearest entity box the segment crosses. */
public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistSqr) {
        // Gives null off a server level; the game's version searches client levels too.
        if (!(shooter.level() instanceof ServerLevel level)) return null;
        double best = maxDistSqr;
        EntityHitResult hit = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            Optional<Vec3> at = e.getBoundingBox().inflate(e.getPickRadius()).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < best) {
                best = from.distanceToSqr(at.get());
                hit = new EntityHitResult(e, at.get());
            }
        }
        return hit;
    }
}
