package net.minecraft.core;

/** Stand-in for net.minecraft.core.Direction, the host's class of that name: only what the mod calls. */
public class Direction {
    public static class Axis {
    }
}
