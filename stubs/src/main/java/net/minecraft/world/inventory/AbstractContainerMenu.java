package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.AbstractContainerMenu, the host's class of that name: a list of slots over containers and the stack the mouse carries. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public void broadcastChanges() {}
    public void slotsChanged(Container container) { broadcastChanges(); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    /**
     * A click on a slot: PICKUP with the left (0) or right (1) button picks the slot's stack (or half of it) up, puts the
     * carried stack (or one of it) down, or swaps them; QUICK_MOVE moves the slot's stack over (quickMoveStack) while it
     * moves the same item.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); ) moved = quickMoveStack(player, slotId);
            return;
        }
        ItemStack in = slot.getItem();
        if (in.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                slot.tryRemove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(in, carried)) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.setByPlayer(carried);
                    setCarried(in);
                }
            } else if (ItemStack.isSameItemSameComponents(in, carried)) {
                slot.tryRemove(in.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    /** The menu closes: the carried stack goes back into the player's inventory (or drops when it has no room). */
    public void removed(Player player) {
        player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
    }

    /** Merges {@code stack} into slots [start, end), first onto matching stacks then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = s.getItem();
                if (pass == 0 ? in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack) : !in.isEmpty() || !s.mayPlace(stack)) continue;
                int room = s.getMaxStackSize(stack) - in.getCount();
                int n = Math.min(room, stack.getCount());
                if (n <= 0) continue;
                if (pass == 0) in.grow(n); else s.set(stack.copyWithCount(n));
                stack.shrink(n);
                s.setChanged();
                moved = true;
            }
        }
        return moved;
    }
}
