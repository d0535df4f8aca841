package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for net.minecraft.world.entity.ai.village.poi.PoiTypes, the host's villager points of interest: none are known here. */
public final class PoiTypes {
    private PoiTypes() {}

    public static Optional<?> forState(BlockState state) { return Optional.empty(); }
}
