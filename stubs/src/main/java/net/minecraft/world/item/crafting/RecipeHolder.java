package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.world.item.crafting.RecipeHolder, the host's record of that name: a recipe and its key. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
