package net.minecraft.nbt;

/** Stand-in for the host's numeric NBT tags (byte, int, long, float, double): a stored number. */
public record NumericTag(Number value) implements Tag {
    @Override public NumericTag copy() { return this; }
}
