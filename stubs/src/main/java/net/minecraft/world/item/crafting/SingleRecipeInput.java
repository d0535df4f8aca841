package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.crafting.SingleRecipeInput, the host's record of that name: one stack. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override public ItemStack getItem(int index) { return item; }
    @Override public int size() { return 1; }
}
