package net.minecraft.util;

/** Stand-in for net.minecraft.util.Brightness, the host's class of that name: only what the mod calls. */
public class Brightness {
}
