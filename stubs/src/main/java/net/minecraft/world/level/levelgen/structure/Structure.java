package net.minecraft.world.level.levelgen.structure;

/** Stand-in for net.minecraft.world.level.levelgen.structure.Structure, the host's class of that name: only what the mod calls. */
public abstract class Structure {
}
