package net.minecraft.nbt;

/** Stand-in for net.minecraft.nbt.CompoundTag, the host's class of that name: only what the mod calls. */
public class CompoundTag {
}
