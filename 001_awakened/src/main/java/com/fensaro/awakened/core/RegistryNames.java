/*
 * Resolves entity-type and item id strings through the built-in registries and gives their display
 * names, falling back to the raw id text when the id does not parse or is not registered.
 */
package com.fensaro.awakened.core;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Looks up registry entries by id string and names them, falling back to the raw id.
 */
public final class RegistryNames {

    private RegistryNames() {
    }

    /**
     * The entity type with this id.
     *
     * @return {@code null} when the id does not parse or names no registered entity type
     */
    @Nullable
    public static EntityType<?> entityType(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        // containsKey is checked first, so an id that parses but names nothing gives null rather
        // than whatever get returns for it.
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                ? BuiltInRegistries.ENTITY_TYPE.get(id) : null;
    }

    /** The name of {@link #entityType}, or the id itself when there is none. */
    public static Component entityName(String entityId) {
        EntityType<?> type = entityType(entityId);
        // For an unknown id the player sees the id string itself, for example "foo:bar", as
        // literal text.
        return type != null ? type.getDescription() : Component.literal(entityId);
    }

    @Nullable
    public static Item item(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /** The name of {@link #item}, or the id itself when there is none. */
    public static Component itemName(String itemId) {
        Item item = item(itemId);
        // The item's name is built from its description id as a translatable component, so it
        // renders in the client's language.
        return item != null ? Component.translatable(item.getDescriptionId()) : Component.literal(itemId);
    }
}
