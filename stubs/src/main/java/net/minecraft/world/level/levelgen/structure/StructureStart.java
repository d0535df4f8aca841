package net.minecraft.world.level.levelgen.structure;

/** Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart: a placed structure, or none. */
public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart();

    public boolean isValid() {
        return this != INVALID_START;
    }
}
