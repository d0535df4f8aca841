package net.minecraft.world.item.enchantment;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for net.minecraft.world.item.enchantment.Enchantments, the host's class of that name: only what the mod calls. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> LOOTING = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("enchantment")),
            Identifier.withDefaultNamespace("looting"));
}
