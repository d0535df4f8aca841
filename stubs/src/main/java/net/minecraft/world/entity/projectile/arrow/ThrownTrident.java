package net.minecraft.world.entity.projectile.arrow;

/** Stand-in for net.minecraft.world.entity.projectile.arrow.ThrownTrident, the host's class of that name: only what the mod calls. */
public class ThrownTrident {
}
