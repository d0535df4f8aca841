/*
 * After vanilla has recomputed the crafting grid's result, hands the menu, player, grid and result
 * container to ExosavantCraftGate.hideGatedResult.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.exosavant.ExosavantCraftGate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CraftingMenu.class)
public abstract class CraftingResultGateMixin {
    /**
     * At TAIL the vanilla result is already placed in resultSlots when the gate runs. The handler
     * is static because the target method is, and the recipe argument is accepted only to match
     * the signature.
     */
    @Inject(method = "slotChangedCraftingGrid", at = @At("TAIL"))
    private static void awakened$gateSuitCraft(AbstractContainerMenu menu, Level level, Player player, CraftingContainer craftSlots, ResultContainer resultSlots, @Nullable RecipeHolder<CraftingRecipe> recipe, CallbackInfo ci) {
        ExosavantCraftGate.hideGatedResult(menu, player, craftSlots, resultSlots);
    }
}
