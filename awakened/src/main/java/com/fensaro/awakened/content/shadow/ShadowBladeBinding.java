package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keeps the Shadow Blade bound to its owner: it cannot be tossed, never exists in the world as an
 * ItemEntity, and is bounced back into the player's inventory from any slot of an open container.
 */
@EventBusSubscriber(modid = "awakened")
public final class ShadowBladeBinding {
    private ShadowBladeBinding() {}

    private static boolean isBlade(ItemStack s) { return s.is(AwakenedItems.SHADOW_BLADE.get()); }

    /** Drop key → straight back to the tosser's inventory, no world object. */
    @SubscribeEvent public static void onToss(ItemTossEvent e) {
        // Tosses are only redirected on the server. Client-side events pass through untouched.
        if (e.getPlayer().level().isClientSide()) return;
        if (!isBlade(e.getEntity().getItem())) return;
        Player player = e.getPlayer();
        ItemStack stack = e.getEntity().getItem();
        // The tossed entity's stack is the blade itself, and it is reused below instead of being
        // copied.
        e.setCanceled(true);                      // cancels the toss; nothing spawns
        // If the inventory is full, the blade takes the main hand and the stack held there is dropped.
        if (!player.getInventory().add(stack)) {
            ItemStack held = player.getMainHandItem();
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);   // worst case: back in the hand
            if (!held.isEmpty() && !isBlade(held)) player.drop(held, false);
        }
    }

    /** Any shadow blade that still tries to join the world as an item entity is cancelled. */
    @SubscribeEvent public static void onItemEntityJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        // This catches a blade item entity however it was spawned, not only from the drop key.
        if (e.getEntity() instanceof ItemEntity ie && isBlade(ie.getItem())) e.setCanceled(true);
    }

    /** A shadow blade placed in any slot outside the player's own inventory is moved back home. */
    @SubscribeEvent public static void onTick(PlayerTickEvent.Post e) {
        // This runs every server tick for every player, so the common path has to stay a cheap
        // slot scan.
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null) return;
        boolean changed = false;
        for (Slot s : menu.slots) {
            // Slots backed by the player's own inventory are fine.
            if (s.container == player.getInventory()) continue;
            if (s.hasItem() && isBlade(s.getItem())) {
                ItemStack blade = s.getItem();
                // The slot is emptied before the add so the same stack is never held in two places
                // at once.
                s.set(ItemStack.EMPTY);
                s.setChanged();
                if (!player.getInventory().add(blade)) s.set(blade);   // bounce it home, or keep it in the slot
                changed = true;
            }
        }
        // Changes are broadcast only when a blade actually moved, which keeps idle ticks free of
        // syncing.
        if (changed) menu.broadcastChanges();
    }
}
