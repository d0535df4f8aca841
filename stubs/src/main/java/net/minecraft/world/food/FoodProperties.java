package net.minecraft.world.food;

/** Stand-in for net.minecraft.world.food.FoodProperties, the host's class of that name: only what the mod calls. */
public class FoodProperties {
}
