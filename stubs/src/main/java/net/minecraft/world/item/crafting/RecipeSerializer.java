package net.minecraft.world.item.crafting;

/** Stand-in for net.minecraft.world.item.crafting.RecipeSerializer, the host's interface of that name: only what the mod calls. */
public interface RecipeSerializer<T extends Recipe<?>> {
}
