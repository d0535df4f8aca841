package com.fensaro.awakened.content.relic;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Converts relic stacks in a player's inventory that are still in the old form — a relic-less
 * conduit carrying its identity only in a {@link DataComponents#CUSTOM_DATA} {@code "relic"}
 * back-link — to the relic's own per-relic item.
 *
 * <p>Unconverted stacks still resolve through the back-link fallback in {@link RelicItem#relicId};
 * a converted stack no longer needs it. Conversion runs on player login. A relic whose id has no
 * registered item is left as-is.
 */
public final class RelicLegacyMigration {

    private RelicLegacyMigration() {}

    public static void register(IEventBus eventBus) {
        eventBus.addListener(RelicLegacyMigration::onLogin);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs only at server-side login. Old-form stacks picked up later stay unconverted until
        // the next login.
        if (event.getEntity() instanceof ServerPlayer player) {
            convertInventory(player);
        }
    }

    private static void convertInventory(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Only the player's Inventory slots are visited. Curios slots and other containers are
        // not.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Already a per-relic stack, or not a relic at all — leave it.
            if (!(stack.getItem() instanceof RelicItem relicItem) || relicItem.boundRelicId() != null) {
                continue;
            }
            // For an unbound conduit this reads the back-link.
            String relicId = RelicItem.relicId(stack);
            if (relicId == null) {
                continue;
            }
            RelicItem replacement = RelicItems.item(relicId);
            // An id without a per-relic item stays a conduit so it can still resolve through the
            // back-link.
            if (replacement == null) {
                continue;
            }
            // Same stack count, custom name and lore; the replacement's own components supply the rest.
            ItemStack converted = new ItemStack(replacement, stack.getCount());
            copyComponent(stack, converted, DataComponents.CUSTOM_NAME);
            copyComponent(stack, converted, DataComponents.LORE);
            inventory.setItem(i, converted);
        }
    }

    private static <T> void copyComponent(ItemStack from, ItemStack to, DataComponentType<T> type) {
        // Absent components are skipped, so the replacement's defaults are never cleared.
        T value = from.get(type);
        if (value != null) {
            to.set(type, value);
        }
    }
}
