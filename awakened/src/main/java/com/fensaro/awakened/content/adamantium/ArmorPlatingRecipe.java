package com.fensaro.awakened.content.adamantium;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.content.AwakenedRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Adds one round of Adamantium Plating to an armor piece surrounded by adamantium ingots. */
public class ArmorPlatingRecipe extends CustomRecipe {

    /**
     * Index 4 is the middle slot of a 3x3 grid read row by row.
     */
    private static final int CENTRE_INDEX = 4;

    public ArmorPlatingRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !plated(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return plated(input);
    }

    @Override
    public RecipeSerializer<? extends CustomRecipe> getSerializer() {
        return AwakenedRecipes.ARMOR_PLATING.get();
    }

    /**
     * The result for the only shape this recipe accepts: a single platable,
     * not yet maxed piece in the centre of a 3x3 grid, adamantium ingots in
     * every other slot. Anything else gives an empty stack.
     */
    private static ItemStack plated(CraftingInput input) {
        // Only a full 3x3 grid passes, so the 2x2 inventory grid never matches.
        if (input.width() != 3 || input.height() != 3) return ItemStack.EMPTY;

        ItemStack centre = input.getItem(CENTRE_INDEX);
        // A stack of several pieces is refused rather than plating just one of them.
        if (centre.getCount() != 1
                || !AdamantiumPlating.isPlatable(centre)
                || AdamantiumPlating.isMaxed(centre)) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < input.size(); i++) {
            if (i == CENTRE_INDEX) continue;
            if (!input.getItem(i).is(AwakenedItems.ADAMANTIUM_INGOT.get())) return ItemStack.EMPTY;
        }
        // Both matches and assemble go through this method, so the check and the result always
        // agree. Maxed pieces are refused above, so rounds + 1 never exceeds MAX_ROUNDS.
        return AdamantiumPlating.withRounds(centre, AdamantiumPlating.rounds(centre) + 1);
    }
}
