package net.minecraft.nbt;

/** Stand-in for net.minecraft.nbt.Tag, the host's class of that name: only what the mod calls. */
public class Tag {
}
