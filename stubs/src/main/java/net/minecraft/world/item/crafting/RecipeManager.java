package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.RecipeManager, the host's class of that name: it holds no recipes, so a search finds none. */
public class RecipeManager {
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return Optional.empty();
    }
}
