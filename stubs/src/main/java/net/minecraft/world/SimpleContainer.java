package net.minecraft.world;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.SimpleContainer, the host's class of that name: a fixed array of stacks. */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    public List<ItemStack> getItems() { return Arrays.asList(items); }
    @Override public boolean isEmpty() { return Arrays.stream(items).allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    /**
     * Unlike the game's SimpleContainer, the stack is stored as given and is not trimmed to the
     * container's maximum stack size.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items[slot];
        items[slot] = ItemStack.EMPTY;
        return s;
    }
}
