package com.fensaro.awakened.core.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * A craft a power offers. A {@code width}x{@code height} {@code grid} ({@code EMPTY} cells are unused)
 * crafts {@code result}, at a {@code station} when the recipe needs one (empty otherwise), for wielders
 * of at least {@code unlockLevel} mastery.
 */
public record CraftRecipe(ItemStack result, int width, int height, List<ItemStack> grid, ItemStack station,
        int unlockLevel) {

    public CraftRecipe {
        // Zero-sized grids throw, so an empty pattern or an empty shapeless list fails here.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("recipe grid must be non-empty");
        // Cells are row-major: with width 3, cell (x, y) is grid index y*3 + x.
        if (grid.size() != width * height) throw new IllegalArgumentException("grid must hold width*height cells");
        // The copy is unmodifiable and rejects null cells, so unused cells must be
        // ItemStack.EMPTY, never null.
        grid = List.copyOf(grid);
    }

    /** This recipe with the mastery level a wielder must hold to perform it. */
    public CraftRecipe withUnlock(int level) {
        return new CraftRecipe(result, width, height, grid, station, level);
    }

    /** True when the recipe needs a station (a furnace for smelting). */
    public boolean hasStation() {
        return !station.isEmpty();
    }

    /** A shaped recipe from a pattern and a key - rows padded to the widest, unkeyed characters meaning "empty". */
    public static CraftRecipe shaped(ItemLike result, List<String> pattern, Map<Character, ItemLike> key) {
        int height = pattern.size();
        int width = 0;
        // Width is the longest row. For example, rows "AB" and "ABC" give a 3x2 grid.
        for (String row : pattern) width = Math.max(width, row.length());
        List<ItemStack> grid = new ArrayList<>(width * height);
        for (String row : pattern) {
            for (int x = 0; x < width; x++) {
                // Short rows are padded with a space, which is looked up like any other character.
                // A key mapping ' ' would therefore fill the padding too.
                char c = x < row.length() ? row.charAt(x) : ' ';
                ItemLike item = key.get(c);
                grid.add(item == null ? ItemStack.EMPTY : new ItemStack(item));
            }
        }
        return new CraftRecipe(new ItemStack(result), width, height, grid, ItemStack.EMPTY, 0);
    }

    /** A shapeless recipe. The crafting grid is 3x3, so beyond nine ingredients only the first nine
     *  fit. */
    public static CraftRecipe shapeless(ItemLike result, List<? extends ItemLike> ingredients) {
        int count = Math.min(ingredients.size(), 9);
        // For example, 4 ingredients give width 3 and height (4 + 2) / 3 = 2, so the 3x2 grid ends
        // in two EMPTY cells.
        int width = Math.min(count, 3);
        int height = (count + 2) / 3;
        List<ItemStack> grid = new ArrayList<>(width * height);
        for (int i = 0; i < width * height; i++) {
            grid.add(i < count ? new ItemStack(ingredients.get(i)) : ItemStack.EMPTY);
        }
        return new CraftRecipe(new ItemStack(result), width, height, grid, ItemStack.EMPTY, 0);
    }

    /** A smelting recipe: a single {@code input} in a 1x1 grid, cooked in a vanilla furnace. */
    public static CraftRecipe smelting(ItemLike result, ItemLike input) {
        return new CraftRecipe(new ItemStack(result), 1, 1, List.of(new ItemStack(input)),
                new ItemStack(Items.FURNACE), 0);
    }
}
