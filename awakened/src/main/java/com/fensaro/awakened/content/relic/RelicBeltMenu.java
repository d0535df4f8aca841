package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.content.AwakenedMenus;
import com.fensaro.awakened.core.relic.RelicRegistry;
import com.fensaro.awakened.core.relic.RelicSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The worn belt's relic slots over the player's inventory. The belt stores only relic ids: the
 * slots are filled from it on open, and every change is written straight back to the worn belt
 * (server side), which refreshes the wearer's bonuses.
 */
public final class RelicBeltMenu extends AbstractContainerMenu {

    /** Relic slots on a belt. */
    public static final int SLOTS = 3;

    private final Player player;
    private final Container belt;

    /** Client side: the contents arrive from the server. */
    public RelicBeltMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(SLOTS));
    }

    private RelicBeltMenu(int containerId, Inventory inventory, Container belt) {
        super(AwakenedMenus.RELIC_BELT.get(), containerId);
        this.player = inventory.player;
        this.belt = belt;
        for (int i = 0; i < SLOTS; i++) addSlot(new RelicSlot(belt, i, 62 + i * 18, 20));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 51 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 109));
    }

    /** Opens the menu over the belt {@code player} wears (the caller made sure there is one). */
    public static void open(ServerPlayer player) {
        SimpleContainer belt = new SimpleContainer(SLOTS);
        List<String> ids = RelicBeltItem.relicIds(RelicSystem.equippedBelt(player));
        for (int i = 0; i < Math.min(SLOTS, ids.size()); i++) belt.setItem(i, RelicItem.of(ids.get(i)));
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new RelicBeltMenu(id, inv, belt),
                Component.translatable("container.awakened.relic_belt")));
    }

    /** Writes the slots' relic ids back onto the worn belt. */
    private void commit() {
        if (!(player instanceof ServerPlayer sp)) return;
        List<String> ids = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            String id = RelicItem.relicId(belt.getItem(i));
            if (id != null) ids.add(id);
        }
        RelicSystem.writeBeltSlots(sp, ids);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Belt slots empty into the inventory; inventory relics go onto the belt.
        boolean moved = index < SLOTS
                ? moveItemStackTo(stack, SLOTS, slots.size(), true)
                : moveItemStackTo(stack, 0, SLOTS, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return !RelicSystem.equippedBelt(player).isEmpty();
    }

    /** Holds one known relic. */
    private final class RelicSlot extends Slot {
        RelicSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof RelicItem && RelicRegistry.get(RelicItem.relicId(stack)) != null;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            commit();
        }
    }
}
