package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.crafting.CraftingInput, the host's class of that name: a width x height grid of stacks. */
public final class CraftingInput implements RecipeInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width; this.height = height; this.items = items;
    }

    /** The grid cut down to its filled area (the rows and columns between the first and last that hold a stack). */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int i = 0; i < width * height; i++) {
            if (items.get(i).isEmpty()) continue;
            left = Math.min(left, i % width);
            right = Math.max(right, i % width);
            top = Math.min(top, i / width);
            bottom = Math.max(bottom, i / width);
        }
        List<ItemStack> cut = new ArrayList<>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) cut.add(items.get(x + y * width));
        return right < 0 ? new CraftingInput(0, 0, List.of()) : new CraftingInput(right - left + 1, bottom - top + 1, List.copyOf(cut));
    }

    public int width() { return width; }
    public int height() { return height; }
    @Override public int size() { return items.size(); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
}
