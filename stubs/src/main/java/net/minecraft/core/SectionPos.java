package net.minecraft.core;

/** Stand-in for net.minecraft.core.SectionPos, the host's class of that name: only what the mod calls. */
public class SectionPos {
}
