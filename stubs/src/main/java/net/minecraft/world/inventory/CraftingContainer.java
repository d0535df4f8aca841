package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** Stand-in for net.minecraft.world.inventory.CraftingContainer, the host's interface of that name: a crafting grid. */
public interface CraftingContainer extends Container {
    int getWidth();
    int getHeight();
}
