package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.SingleRecipeInput, the host's class of that name: only what the mod calls. */
public class SingleRecipeInput {
}
