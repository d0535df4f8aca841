package net.minecraft.world.level;

/** Stand-in for net.minecraft.world.level.ClipContext, the host's class of that name: only what the mod calls. */
public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}
