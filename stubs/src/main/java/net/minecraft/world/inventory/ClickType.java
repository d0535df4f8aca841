package net.minecraft.world.inventory;

/** Stand-in for net.minecraft.world.inventory.ClickType, the host's enum of that name: a plain click (pick up / put down) or a shift-click. */
public enum ClickType { PICKUP, QUICK_MOVE }
