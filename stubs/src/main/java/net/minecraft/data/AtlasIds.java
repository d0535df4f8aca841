package net.minecraft.data;

/** Stand-in for net.minecraft.data.AtlasIds, the host's class of that name: only what the mod calls. */
public class AtlasIds {
}
