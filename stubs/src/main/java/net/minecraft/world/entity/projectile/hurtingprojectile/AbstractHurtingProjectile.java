package net.minecraft.world.entity.projectile.hurtingprojectile;

/** Stand-in for net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile, the host's class of that name: only what the mod calls. */
public class AbstractHurtingProjectile {
}
