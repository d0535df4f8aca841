package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper, the host's class of that name: no enchantments, so no change. */
public final class EnchantmentHelper {
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }
}
