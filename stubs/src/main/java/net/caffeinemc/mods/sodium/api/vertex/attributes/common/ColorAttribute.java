package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

import org.lwjgl.system.MemoryUtil;

/** Stand-in for net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute: reads and writes a packed colour in native memory. */
public class ColorAttribute {
    public static int get(long ptr) {
        return MemoryUtil.memGetInt(ptr);
    }

    public static void set(long ptr, int abgr) {
        MemoryUtil.memPutInt(ptr, abgr);
    }
}
