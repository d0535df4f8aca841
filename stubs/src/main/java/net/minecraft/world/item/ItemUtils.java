package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

/** Stand-in for net.minecraft.world.item.ItemUtils, the host's class of that name: only what the mod calls. */
public final class ItemUtils {
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled, boolean limitCreativeStackSize) {
        empty.shrink(1);
        return empty.isEmpty() ? filled : empty;
    }

    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        return createFilledResult(empty, player, filled, true);
    }
}
