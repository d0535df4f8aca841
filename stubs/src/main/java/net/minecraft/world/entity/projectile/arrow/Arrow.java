package net.minecraft.world.entity.projectile.arrow;

/** Stand-in for net.minecraft.world.entity.projectile.arrow.Arrow, the host's class of that name: only what the mod calls. */
public class Arrow {
}
