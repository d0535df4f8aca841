package com.fensaro.awakened.core;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Gives items to a player: into the inventory, and whatever does not fit drops at their feet. */
public final class ItemGrant {

    private ItemGrant() {}

    public static void to(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // add() shrinks the stack by what it placed, so only the remainder is dropped.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
}
