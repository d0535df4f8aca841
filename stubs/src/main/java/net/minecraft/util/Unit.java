package net.minecraft.util;

/** Stand-in for net.minecraft.util.Unit, the host's class of that name: only what the mod calls. */
public class Unit {
}
