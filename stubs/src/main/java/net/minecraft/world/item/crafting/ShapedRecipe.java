/*
 * Keeps the pattern trimmed to its filled area and matches a grid of the same size cell by cell,
 * as drawn or mirrored. Unlike the game, whose recipe codec rejects a pattern symbol missing from
 * the key, this stub loads such a pattern, and that cell never matches.
 */
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for net.minecraft.world.item.crafting.ShapedRecipe, the host's class of that name: rows of symbols (a space is
 * an empty place) with the ingredient each symbol stands for, cut to its filled area; matches the grid's filled area as
 * drawn or mirrored.
 */
public record ShapedRecipe(CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) implements CraftingRecipe {
    public ShapedRecipe {
        int top = 0, bottom = pattern.size() - 1, left = Integer.MAX_VALUE, right = -1;
        while (top <= bottom && pattern.get(top).isBlank()) top++;
        while (bottom >= top && pattern.get(bottom).isBlank()) bottom--;
        for (String row : pattern.subList(top, bottom + 1)) {
            if (row.isBlank()) continue;
            left = Math.min(left, row.length() - row.stripLeading().length());
            right = Math.max(right, row.stripTrailing().length());
        }
        if (right < 0) throw new IllegalArgumentException("Empty pattern");
        int l = left, r = right;
        pattern = pattern.subList(top, bottom + 1).stream().map(row -> row.substring(l, r)).toList();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        int width = pattern.get(0).length();
        if (input.width() != width || input.height() != pattern.size()) return false;
        return matches(input, width, false) || matches(input, width, true);
    }

    private boolean matches(CraftingInput input, int width, boolean mirrored) {
        for (int i = 0; i < input.size(); i++) {
            int x = i % width, y = i / width;
            char c = pattern.get(y).charAt(mirrored ? width - 1 - x : x);
            ItemStack in = input.getItem(i);
            if (c == ' ' ? !in.isEmpty() : !key.containsKey(String.valueOf(c)) || !key.get(String.valueOf(c)).test(in)) return false;
        }
        return true;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<ShapedRecipe> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    /** Reads the recipe file's category, key, pattern and result. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(ShapedRecipe::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(ShapedRecipe::pattern),
                ItemStack.CODEC.fieldOf("result").forGetter(ShapedRecipe::result)).apply(i, ShapedRecipe::new));

        @Override public MapCodec<ShapedRecipe> codec() { return CODEC; }
    }
}
