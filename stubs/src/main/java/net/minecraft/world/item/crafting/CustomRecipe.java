package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.CustomRecipe, the host's class of that name: a code-defined crafting recipe. */
public abstract class CustomRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;

    public CustomRecipe(CraftingBookCategory category) { this.category = category; }

    @Override public CraftingBookCategory category() { return category; }
    @Override public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();

    /** Builds a custom recipe from its book category. */
    public static class Serializer<T extends CraftingRecipe> extends SimpleCraftingRecipeSerializer<T> {
        public Serializer(Factory<T> factory) { super(factory); }
    }
}
