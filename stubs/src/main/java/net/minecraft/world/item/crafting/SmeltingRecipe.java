package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.SmeltingRecipe, the host's class of that name: one item cooks into a result (the host has none). */
public abstract class SmeltingRecipe implements Recipe<SingleRecipeInput> {
}
