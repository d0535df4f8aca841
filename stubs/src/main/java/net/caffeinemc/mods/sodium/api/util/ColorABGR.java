package net.caffeinemc.mods.sodium.api.util;

/** Stand-in for net.caffeinemc.mods.sodium.api.util.ColorABGR, the host's class of that name: only what the mod calls. */
public class ColorABGR {
}
