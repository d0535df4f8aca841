package net.minecraft.world.item;

/** Stand-in for net.minecraft.world.item.ItemStack, the host's class of that name: only what the mod calls. */
public class ItemStack {
}
