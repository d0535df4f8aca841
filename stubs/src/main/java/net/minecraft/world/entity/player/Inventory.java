package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.entity.player.Inventory, the host's player inventory: 36 main slots, 4 armor, offhand, a selected hotbar slot. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(41, ItemStack.EMPTY));
    private int selected;

    public Inventory(Player player) { this.player = player; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < items.size()) items.set(slot, stack); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack old = getItem(slot); setItem(slot, ItemStack.EMPTY); return old; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }
    public void setSelectedItem(ItemStack stack) { setItem(selected, stack); }
    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int slot = getFreeSlot();
        if (slot < 0) return false;
        items.set(slot, stack);
        return true;
    }
    public boolean contains(ItemStack stack) {
        for (ItemStack s : items) if (!s.isEmpty() && s.getItem() == stack.getItem()) return true;
        return false;
    }
    @Override public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }
}
