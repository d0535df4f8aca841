package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.RecipeManager, the host's class of that name: a list of recipes to search. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> h : recipes)
            if (h.value().getType() == type && ((T) h.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) h);
        return Optional.empty();
    }
}
