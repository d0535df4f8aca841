package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

/** Stand-in for net.minecraft.world.item.crafting.RecipeSerializer, the host's interface of that name: reads a recipe of its type from a recipe file. */
public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = new ShapedRecipe.Serializer();
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = new ShapelessRecipe.Serializer();
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = new SmeltingRecipe.Serializer();

    MapCodec<T> codec();
}
