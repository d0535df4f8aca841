package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

/**
 * Stand-in for net.minecraft.world.inventory.FurnaceMenu, the host's class of that name: a furnace's input (0), fuel (1)
 * and result (2, taken only) over the player's inventory (3–29) and hotbar (30–38).
 */
public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(int containerId, Inventory inventory, Container furnace) {
        super(MenuType.FURNACE, containerId);
        addSlot(new Slot(furnace, 0, 56, 17));
        addSlot(new Slot(furnace, 1, 56, 53));
        addSlot(new Slot(furnace, 2, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, 9 + i, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    /** Shift-click: a furnace stack into the inventory; an inventory stack into the fuel slot when it burns, else the input. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        int to = FurnaceBlockEntity.isFuel(stack) ? 1 : 0;
        if (!(index < 3 ? moveItemStackTo(stack, 3, 39, true) : moveItemStackTo(stack, to, to + 1, false))) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override public boolean stillValid(Player player) { return true; }
}
