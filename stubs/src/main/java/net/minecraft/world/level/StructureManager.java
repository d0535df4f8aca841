package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Stand-in for net.minecraft.world.level.StructureManager: the stand-in world generates no structures. */
public class StructureManager {
    /**
     * Ignores both arguments and always gives INVALID_START; the game searches real structures.
     */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> structure) {
        return StructureStart.INVALID_START;
    }
}
