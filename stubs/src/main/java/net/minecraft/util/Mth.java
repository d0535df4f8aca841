package net.minecraft.util;

/** Stand-in for net.minecraft.util.Mth, the host's class of that name: only what the mod calls. */
public class Mth {
}
