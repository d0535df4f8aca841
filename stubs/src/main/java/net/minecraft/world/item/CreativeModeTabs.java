package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.world.item.CreativeModeTabs, the host's class of that name: the vanilla tab keys the mod names. */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat"), TOOLS_AND_UTILITIES = key("tools_and_utilities"),
            FOOD_AND_DRINKS = key("food_and_drinks"), INGREDIENTS = key("ingredients"), NATURAL_BLOCKS = key("natural_blocks"),
            FUNCTIONAL_BLOCKS = key("functional_blocks");

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
    }
}
