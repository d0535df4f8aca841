package net.minecraft;

/** Stand-in for net.minecraft.Util (the 1.21.1 location): a millisecond clock. */
public final class Util {
    private Util() {}

    public static long getMillis() { return net.minecraft.util.Util.getMillis(); }
}
