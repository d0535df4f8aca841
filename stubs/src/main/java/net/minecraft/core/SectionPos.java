package net.minecraft.core;

/** Stand-in for net.minecraft.core.SectionPos: block to 16-block section coordinates. */
public final class SectionPos {
    private SectionPos() {}

    public static int blockToSectionCoord(int block) { return block >> 4; }
}
