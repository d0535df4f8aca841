package net.minecraft.util;

/** Stand-in for net.minecraft.util.ARGB: packing of 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {}

    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }
}
