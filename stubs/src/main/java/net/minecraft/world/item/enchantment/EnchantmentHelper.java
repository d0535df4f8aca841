package net.minecraft.world.item.enchantment;

/** Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper, the host's class of that name: only what the mod calls. */
public class EnchantmentHelper {
}
