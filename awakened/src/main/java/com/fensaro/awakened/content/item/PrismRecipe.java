package com.fensaro.awakened.content.item;

import com.fensaro.awakened.content.AwakenedRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A 3×3 grid of quartz with a dye in the centre → a Prism carrying that dye's lightning. The
 * colour is read off the {@link DyeItem} at crafting time and stamped into the result's data
 * component, so one shape covers every dye. Anything else in the grid fails the match.
 */
public class PrismRecipe extends CustomRecipe {
    /**
     * Row-major index: row 1, column 1 is 1*3+1 = 4.
     */
    private static final int CENTRE_INDEX = 4;   // the middle slot of a 3x3, the colour seat

    public PrismRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !prism(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return prism(input);
    }

    /** The Prism this grid crafts, or {@link ItemStack#EMPTY} if it isn't exactly the shape + one dye. */
    private static ItemStack prism(CraftingInput input) {
        // The grid is cut down to its filled area first, so only a full 3×3 footprint reaches this
        // point.
        if (input.width() != 3 || input.height() != 3) {
            return ItemStack.EMPTY;
        }
        // The centre must hold a dye item; its colour decides the result.
        if (!(input.getItem(CENTRE_INDEX).getItem() instanceof DyeItem dye)) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < input.size(); i++) {
            if (i == CENTRE_INDEX) {
                continue;
            }
            // Each of the other eight slots must be quartz; an empty slot fails too.
            if (!input.getItem(i).is(Items.QUARTZ)) {
                return ItemStack.EMPTY;
            }
        }
        // matches and assemble both go through this method, so they can't disagree.
        return PrismItem.of(dye.getDyeColor());
    }

    @Override
    public RecipeSerializer<? extends CustomRecipe> getSerializer() {
        return AwakenedRecipes.PRISM.get();
    }
}
