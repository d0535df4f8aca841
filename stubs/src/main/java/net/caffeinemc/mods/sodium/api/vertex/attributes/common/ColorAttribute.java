package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

/** Stand-in for net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute, the host's class of that name: only what the mod calls. */
public class ColorAttribute {
}
