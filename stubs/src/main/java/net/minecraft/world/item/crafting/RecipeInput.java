package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.crafting.RecipeInput, the host's interface of that name: the stacks a recipe reads. */
public interface RecipeInput {
    ItemStack getItem(int index);
    int size();
}
