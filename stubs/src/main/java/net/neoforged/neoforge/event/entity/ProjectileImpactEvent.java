/*
 * Carries the projectile, also the event's entity, with the hit result.
 */
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's ProjectileImpactEvent: a projectile hits something; cancelling ignores the hit. */
public class ProjectileImpactEvent extends EntityEvent implements ICancellableEvent {
    private final Projectile projectile;
    private final HitResult ray;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.projectile = projectile;
        this.ray = ray;
    }

    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return ray; }
}
