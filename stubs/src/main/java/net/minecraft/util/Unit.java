package net.minecraft.util;

/** Stand-in for net.minecraft.util.Unit: the single "no value" value. */
public enum Unit {
    INSTANCE
}
