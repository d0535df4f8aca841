package net.minecraft.world.entity.monster.warden;

/** Stand-in for net.minecraft.world.entity.monster.warden.AngerLevel, the host's class of that name: only what the mod calls. */
public class AngerLevel {
}
