package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.Container, the host's interface of that name: numbered item slots. */
public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    ItemStack removeItemNoUpdate(int slot);
    void clearContent();

    default int getMaxStackSize() { return 99; }
    default void setChanged() {}
    default boolean stillValid(Player player) { return true; }
}
