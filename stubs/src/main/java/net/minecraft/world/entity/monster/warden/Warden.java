package net.minecraft.world.entity.monster.warden;

/** Stand-in for net.minecraft.world.entity.monster.warden.Warden, the host's class of that name: only what the mod calls. */
public class Warden<T> {
}
