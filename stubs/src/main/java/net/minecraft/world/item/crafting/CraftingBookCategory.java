package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.CraftingBookCategory, the host's enum of that name: only what the mod calls. */
public enum CraftingBookCategory { BUILDING, REDSTONE, EQUIPMENT, MISC }
