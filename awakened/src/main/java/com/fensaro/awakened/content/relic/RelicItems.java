package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicRegistry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers one {@link RelicItem} per relic in the {@link RelicRegistry}, bound to its id, so a
 * relic stack is identified by its item rather than a {@code CUSTOM_DATA} back-link. An id with
 * no registered item resolves through the back-link fallback in {@link RelicItem#relicId}.
 */
public final class RelicItems {

    /** Item-id prefix of every per-relic item. */
    public static final String PREFIX = "relic_";

    /**
     * Empty until registerAll runs. Until then item returns null for every id and RelicItem.of
     * yields conduits.
     */
    private static Map<String, DeferredItem<RelicItem>> items = Map.of();

    private RelicItems() {}

    public static void registerAll(DeferredRegister.Items registry) {
        // A LinkedHashMap keeps RelicRegistry.all() order.
        Map<String, DeferredItem<RelicItem>> registered = new LinkedHashMap<>();
        for (Relic relic : RelicRegistry.all()) {
            String relicId = relic.id();
            // The item id is the prefix plus the relic id, e.g. "relic_iron_charm".
            registered.put(relicId, registry.registerItem(PREFIX + relicId,
                    properties -> new RelicItem(properties
                            .rarity(relic.rarity())
                            .stacksTo(16)
                            // always glints
                            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)
                            .component(DataComponents.DYED_COLOR, dyed(relic.themeColor())),
                    relicId)));
        }
        // The map is replaced once and never mutated afterwards.
        items = Collections.unmodifiableMap(registered);
    }

    /** The theme colour with its alpha bits dropped. */
    private static DyedItemColor dyed(int themeColor) {
        // For example, 0x80FF8800 becomes 0xFF8800.
        return new DyedItemColor(themeColor & 0xFFFFFF);
    }

    /** The per-relic item, or {@code null} for an id with no registered item. */
    @Nullable
    public static RelicItem item(String relicId) {
        DeferredItem<RelicItem> holder = items.get(relicId);
        return holder == null ? null : holder.get();
    }

    /** One stack of the relic {@code relicId}, or {@link ItemStack#EMPTY} if unregistered. */
    public static ItemStack stack(String relicId) {
        RelicItem item = item(relicId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }
}
