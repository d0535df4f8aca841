package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.Recipe, the host's interface of that name: matches an input and builds a result. */
public interface Recipe<I extends RecipeInput> {
    boolean matches(I input, Level level);
    ItemStack assemble(I input, HolderLookup.Provider registries);
    RecipeSerializer<? extends Recipe<I>> getSerializer();
    RecipeType<? extends Recipe<I>> getType();
}
