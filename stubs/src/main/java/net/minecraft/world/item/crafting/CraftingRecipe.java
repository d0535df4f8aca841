package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.CraftingRecipe, the host's interface of that name: a recipe of the crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }
    CraftingBookCategory category();
}
