/*
 * Chest menu stub that never calls the container's startOpen or stopOpen, unlike the host's
 * ChestMenu, and does not check the container's size against the row count.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.ChestMenu, the host's class of that name: rows of a container over the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 140 + i / 9 * 18));
    }

    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container, 3);
    }

    /** Shift-click: a chest stack into the inventory, an inventory stack into the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        int chest = container.getContainerSize();
        if (!(index < chest ? moveItemStackTo(stack, chest, slots.size(), true) : moveItemStackTo(stack, 0, chest, false))) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
}
