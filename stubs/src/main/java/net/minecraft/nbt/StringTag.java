package net.minecraft.nbt;

/** Stand-in for net.minecraft.nbt.StringTag: a stored string. */
public record StringTag(String value) implements Tag {
    @Override public StringTag copy() { return this; }
}
