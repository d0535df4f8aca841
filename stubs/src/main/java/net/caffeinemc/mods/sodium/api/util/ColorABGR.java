package net.caffeinemc.mods.sodium.api.util;

/** Stand-in for net.caffeinemc.mods.sodium.api.util.ColorABGR: channels of a colour packed as ABGR. */
public class ColorABGR {
    public static int unpackRed(int abgr) {
        return abgr & 0xFF;
    }

    public static int unpackGreen(int abgr) {
        return abgr >> 8 & 0xFF;
    }

    public static int unpackBlue(int abgr) {
        return abgr >> 16 & 0xFF;
    }

    public static int unpackAlpha(int abgr) {
        return abgr >>> 24;
    }
}
