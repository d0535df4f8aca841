package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe, the host's class of that name: one item cooks into a result in a furnace, in its cooking time (ticks). */
public record SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) implements Recipe<SingleRecipeInput> {
    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeSerializer<SmeltingRecipe> getSerializer() { return RecipeSerializer.SMELTING_RECIPE; }
    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }

    /** Reads the recipe file's ingredient, result and cooking time (200 when unsaid). */
    public static class Serializer implements RecipeSerializer<SmeltingRecipe> {
        private static final MapCodec<SmeltingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(SmeltingRecipe::ingredient),
                ItemStack.CODEC.fieldOf("result").forGetter(SmeltingRecipe::result),
                Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(SmeltingRecipe::cookingTime)).apply(i, SmeltingRecipe::new));

        @Override public MapCodec<SmeltingRecipe> codec() { return CODEC; }
    }
}
