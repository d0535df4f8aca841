package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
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
    /**
     * The stack goes in as the game's add puts it: into stacks of the same item and components (the selected slot, the
     * offhand, then the main slots) up to their max stack size, then into free slots; it shrinks by what went in, the rest
     * stays in it. True when the last try emptied it.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            int slot = getSlotWithRemainingSpace(stack);
            if (slot < 0 && (slot = getFreeSlot()) < 0) break;
            if (items.get(slot).isEmpty()) items.set(slot, stack.copyWithCount(0));
            ItemStack s = items.get(slot);
            int n = Math.min(stack.getCount(), Math.min(s.getMaxStackSize(), getMaxStackSize()) - s.getCount());
            s.grow(n);
            stack.shrink(n);
        } while (!stack.isEmpty() && stack.getCount() < before);
        return stack.getCount() < before;
    }
    /** The slot whose stack the given one can grow: the selected slot, the offhand, then the main slots; -1 when none. */
    private int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = -2; i < INVENTORY_SIZE; i++) {
            int slot = i == -2 ? selected : i == -1 ? SLOT_OFFHAND : i;
            ItemStack s = items.get(slot);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < Math.min(s.getMaxStackSize(), getMaxStackSize())) return slot;
        }
        return -1;
    }
    /** The stack goes back into the inventory, or is dropped at the player's feet when it has no room. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!stack.isEmpty() && !add(stack)) player.drop(stack, false);
    }
    public boolean hasAnyOf(Set<Item> wanted) {
        for (ItemStack s : items) if (!s.isEmpty() && wanted.contains(s.getItem())) return true;
        return false;
    }
    /** Each stack's inventoryTick (server side): the selected slot as the main hand, the offhand, the worn armour in its slot. */
    public void tick() {
        if (!(player.level() instanceof ServerLevel level)) return;
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) s.getItem().inventoryTick(s, level, player, i == selected ? EquipmentSlot.MAINHAND : i == SLOT_OFFHAND ? EquipmentSlot.OFFHAND : null);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? player.getItemBySlot(slot) : ItemStack.EMPTY;
            if (!s.isEmpty()) s.getItem().inventoryTick(s, level, player, slot);
        }
    }
    @Override public void clearContent() { Collections.fill(items, ItemStack.EMPTY); }
}
