/*
 * Matches when the grid's non-empty stacks pair one-to-one with the ingredients, found by
 * backtracking. Unlike the game's codec, which needs one to nine ingredients, this stub reads any
 * count, so an empty list matches an empty grid.
 */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.ShapelessRecipe, the host's class of that name: its ingredients anywhere in the grid, each stack taking one. */
public record ShapelessRecipe(CraftingBookCategory category, ItemStack result, List<Ingredient> ingredients) implements CraftingRecipe {
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) stacks.add(input.getItem(i));
        return stacks.size() == ingredients.size() && assign(stacks, 0, new boolean[stacks.size()]);
    }

    /** Whether ingredients n… can each take a different one of the stacks not yet taken. */
    private boolean assign(List<ItemStack> stacks, int n, boolean[] taken) {
        if (n == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (taken[i] || !ingredients.get(n).test(stacks.get(i))) continue;
            taken[i] = true;
            if (assign(stacks, n + 1, taken)) return true;
            taken[i] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<ShapelessRecipe> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    /** Reads the recipe file's category, result and ingredients. */
    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapelessRecipe::category),
                ItemStack.CODEC.fieldOf("result").forGetter(ShapelessRecipe::result),
                Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(ShapelessRecipe::ingredients)).apply(i, ShapelessRecipe::new));

        @Override public MapCodec<ShapelessRecipe> codec() { return CODEC; }
    }
}
