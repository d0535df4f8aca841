package net.minecraft.world.inventory;

/** Stand-in for net.minecraft.world.inventory.CraftingContainer, the host's class of that name: only what the mod calls. */
public class CraftingContainer {
}
