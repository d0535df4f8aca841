package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Stand-in for net.minecraft.tags.ItemTags: the Item tags the mod names. */
public final class ItemTags {
    public static final TagKey<Item> NETHERITE_TOOL_MATERIALS = create(Identifier.withDefaultNamespace("netherite_tool_materials"));

    private ItemTags() {}

    public static TagKey<Item> create(Identifier id) { return TagKey.create(Registries.ITEM, id); }
}
