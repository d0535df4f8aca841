package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.ItemUseAnimation, the host's enum of that name: only what the mod calls. */
public enum ItemUseAnimation { NONE, EAT }
