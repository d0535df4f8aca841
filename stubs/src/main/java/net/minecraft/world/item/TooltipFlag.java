package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.TooltipFlag, the host's interface of that name: only what the mod calls. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
