package net.minecraft.world.entity.boss.wither;

/** Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss, the host's class of that name: only what the mod calls. */
public class WitherBoss {
}
