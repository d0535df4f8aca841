package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.crafting.CraftingInput, the host's class of that name: a width x height grid of stacks. */
public final class CraftingInput implements RecipeInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width; this.height = height; this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, List.copyOf(items)); }

    public int width() { return width; }
    public int height() { return height; }
    @Override public int size() { return items.size(); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
}
