package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

/** Stand-in for net.minecraft.world.level.material.FluidState, the host's class of that name: a fluid kind and whether it is a source. */
public class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);
    private final Fluid type;
    private final boolean source;

    public FluidState(Fluid type, boolean source) { this.type = type; this.source = source; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return source; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(type.name); }
    /**
     * Flowing fluid is always 0.5 high here, while the game scales height with the fluid's level.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0 : source ? 8 / 9F : 0.5F; }
}
