package net.minecraft.util;

/** Stand-in for net.minecraft.util.Util: a millisecond clock. */
public final class Util {
    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
