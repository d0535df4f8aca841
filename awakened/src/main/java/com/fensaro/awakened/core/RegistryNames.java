package com.fensaro.awakened.core;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** Resolves entity and item ids to registered names, tolerating ids that are not registered. */
public final class RegistryNames {

    private RegistryNames() {}

    /** The registered type for an id, or null when it is malformed or unregistered. */
    @Nullable
    public static EntityType<?> entityType(String entityId) {
        Identifier id = Identifier.tryParse(entityId);
        // The id is checked first, so an unknown id yields null instead of whatever getValue
        // returns for a missing key.
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? BuiltInRegistries.ENTITY_TYPE.getValue(id)
                : null;
    }

    /** The registered display name for an id, or the raw id as a fallback for unregistered ids. */
    public static Component entityName(String entityId) {
        EntityType<?> type = entityType(entityId);
        // An unregistered id is shown verbatim instead of failing.
        return type != null ? type.getDescription() : Component.literal(entityId);
    }

    /** The registered item for an id, or null when it is malformed or unregistered. */
    @Nullable
    public static Item item(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.getValue(id)
                : null;
    }

    /** The registered display name for an id, or the raw id as a fallback for unregistered ids. */
    public static Component itemName(String itemId) {
        Item item = item(itemId);
        // A translatable key is built from the item's description id; if no id resolves, the raw
        // string is shown instead.
        return item != null ? Component.translatable(item.getDescriptionId()) : Component.literal(itemId);
    }
}
