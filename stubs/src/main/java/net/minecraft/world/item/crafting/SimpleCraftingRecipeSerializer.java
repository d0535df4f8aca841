package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer, the host's class of that name: builds a recipe from its category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> factory;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) { this.factory = factory; }

    public T create(CraftingBookCategory category) { return factory.create(category); }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
