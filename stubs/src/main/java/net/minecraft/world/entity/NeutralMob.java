package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.NeutralMob, the host's marker for mobs angered only when provoked. */
public interface NeutralMob {
}
