package net.minecraft.world.entity.projectile.throwableitemprojectile;

/** Stand-in for net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile, the host's class of that name: only what the mod calls. */
public class ThrowableItemProjectile {
}
