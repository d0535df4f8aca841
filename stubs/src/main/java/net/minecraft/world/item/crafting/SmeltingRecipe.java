package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe, the host's class of that name: one item cooks into a result. */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final ItemStack input, result;

    public SmeltingRecipe(ItemStack input, ItemStack result) { this.input = input; this.result = result; }

    @Override public boolean matches(SingleRecipeInput in, Level level) { return in.item().getItem() == input.getItem(); }
    @Override public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<SmeltingRecipe> getSerializer() { return null; }
    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }
}
