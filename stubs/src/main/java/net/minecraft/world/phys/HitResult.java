package net.minecraft.world.phys;

/** Stand-in for net.minecraft.world.phys.HitResult, the host's class of that name: only what the mod calls. */
public class HitResult {
    public static class Type<T> {
    }
}
