package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.ResultSlot, the host's class of that name: the crafting result; taking it uses up one of each ingredient. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }
    /** The result comes out whole. */
    @Override public ItemStack remove(int n) { return super.remove(getItem().getCount()); }

    @Override
    public void onTake(Player player, ItemStack stack) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack in = craftSlots.getItem(i);
            if (!in.isEmpty()) craftSlots.setItem(i, in.getCount() > 1 ? in.copyWithCount(in.getCount() - 1) : ItemStack.EMPTY);
        }
    }
}
