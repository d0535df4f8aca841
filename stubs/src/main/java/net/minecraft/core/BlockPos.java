package net.minecraft.core;

/** Stand-in for net.minecraft.core.BlockPos, the host's class of that name: only what the mod calls. */
public interface BlockPos {
    public static class MutableBlockPos {
    }
}
