package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.RecipeType, the host's interface of that name: a recipe kind. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>() {};
    RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>() {};
}
