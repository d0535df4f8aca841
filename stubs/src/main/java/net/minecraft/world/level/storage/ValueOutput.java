package net.minecraft.world.level.storage;

/** Stand-in for net.minecraft.world.level.storage.ValueOutput, the host's class of that name: only what the mod calls. */
public class ValueOutput {
}
