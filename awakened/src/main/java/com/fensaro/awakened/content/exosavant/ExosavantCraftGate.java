package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.PowerService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;

/** Only an Exo-Savant can craft the suit's parts: for anyone else the grid shows no result. */
public final class ExosavantCraftGate {
    private ExosavantCraftGate() {}

    public static void hideGatedResult(AbstractContainerMenu menu, Player player, CraftingContainer craftSlots,
                                       ResultContainer resultSlots) {
        if (!(player instanceof ServerPlayer sp) || !isSuitPart(resultSlots.getItem(0))
                || "exosavant".equals(PowerService.data(sp).powerId())) return;
        resultSlots.setItem(0, ItemStack.EMPTY);
        // Vanilla already sent the result; the changed slot goes out again as empty.
        menu.broadcastChanges();
    }

    private static boolean isSuitPart(ItemStack stack) {
        for (ExoPiece piece : ExoPiece.values()) {
            if (stack.is(piece.item())) return true;
        }
        return false;
    }
}
