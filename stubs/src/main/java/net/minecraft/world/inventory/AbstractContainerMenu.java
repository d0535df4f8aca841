package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.inventory.AbstractContainerMenu, the host's class of that name: a list of slots over containers. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;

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

    /** Merges {@code stack} into slots [start, end), first onto matching stacks then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = s.getItem();
                if (pass == 0 ? in.isEmpty() || in.getItem() != stack.getItem() : !in.isEmpty() || !s.mayPlace(stack)) continue;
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
