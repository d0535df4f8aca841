package net.minecraft.client.gui.screens.inventory;

/** Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen, the host's class of that name: only what the mod calls. */
public class InventoryScreen {
}
