package net.minecraft.nbt;

/** Stand-in for net.minecraft.nbt.Tag: a stored NBT value. */
public interface Tag {
    Tag copy();
}
