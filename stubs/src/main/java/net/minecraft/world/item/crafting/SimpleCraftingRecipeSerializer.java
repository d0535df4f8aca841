/*
 * Reads only the optional category, as the game does, but offers no network stream codec.
 */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Stand-in for net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer, the host's class of that name: builds a recipe from its category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        codec = RecordCodecBuilder.mapCodec(i -> i.group(CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC)
                .forGetter(CraftingRecipe::category)).apply(i, factory::create));
    }

    @Override public MapCodec<T> codec() { return codec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
