package net.minecraft.world.level;

/** Stand-in for net.minecraft.world.level.BlockAndTintGetter, the host's interface of that name: only what the mod calls. */
public interface BlockAndTintGetter extends BlockGetter {
}
