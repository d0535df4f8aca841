package net.minecraft.world.entity.projectile;

/** Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile, the host's class of that name: only what the mod calls. */
public class ThrowableProjectile {
}
