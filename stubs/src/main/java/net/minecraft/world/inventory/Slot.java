package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.Slot, the host's class of that name: one slot of a container shown in a menu. */
public class Slot {
    public final Container container;
    private final int slot;
    public final int x, y;
    public int index;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container; this.slot = slot; this.x = x; this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }
    public void set(ItemStack stack) { container.setItem(slot, stack); setChanged(); }
    public void setByPlayer(ItemStack stack) { set(stack); }
    public void setChanged() { container.setChanged(); }
    public boolean mayPlace(ItemStack stack) { return true; }
    public int getMaxStackSize() { return container.getMaxStackSize(); }
    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    public boolean mayPickup(Player player) { return true; }
    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Takes up to n of the stack out of the slot. */
    public ItemStack remove(int n) {
        ItemStack taken = getItem().split(n);
        if (getItem().isEmpty()) set(ItemStack.EMPTY);
        else setChanged();
        return taken;
    }

    /** Takes min(count, limit) of the stack, when the player may. */
    public Optional<ItemStack> tryRemove(int count, int limit, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        ItemStack taken = remove(Math.min(count, limit));
        return taken.isEmpty() ? Optional.empty() : Optional.of(taken);
    }

    /** Puts up to count of the stack into the slot, as far as it fits; returns what is left. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        ItemStack in = getItem();
        if (stack.isEmpty() || !mayPlace(stack) || !in.isEmpty() && !ItemStack.isSameItemSameComponents(in, stack)) return stack;
        int n = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - in.getCount());
        if (n <= 0) return stack;
        if (in.isEmpty()) setByPlayer(stack.split(n));
        else {
            stack.shrink(n);
            in.grow(n);
            setChanged();
        }
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
