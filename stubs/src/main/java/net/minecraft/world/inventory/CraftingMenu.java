package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.CraftingMenu, the host's class of that name: only what the mod calls. */
public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId) { super(null, containerId); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
