package net.minecraft.util;

/** Stand-in for net.minecraft.util.Brightness: block and sky light levels. */
public record Brightness(int block, int sky) {
}
