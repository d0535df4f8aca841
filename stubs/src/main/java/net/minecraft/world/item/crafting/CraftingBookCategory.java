package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.Locale;

/** Stand-in for net.minecraft.world.item.crafting.CraftingBookCategory, the host's enum of that name: the recipe book tab, by its lower-case name. */
public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)), c -> c.name().toLowerCase(Locale.ROOT));
}
