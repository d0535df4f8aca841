/*
 * Hooks the crafting menu's grid-change handler so that, once vanilla has computed the result
 * slot, ExosavantCraftGate can hide a gated exosuit result; all of the deciding happens there.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.content.exosavant.ExosavantCraftGate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides gated exosuit results from the crafting grid. The decision itself lives in {@link ExosavantCraftGate} so this
 * file stays a one-line delegation.
 */
@Mixin(CraftingMenu.class)
public abstract class CraftingResultGateMixin {

    /**
     * Injecting at TAIL means the hook sees the result vanilla has just placed in resultSlots; at
     * HEAD it would run before that result existed, and anything it cleared would be written over.
     */
    @Inject(method = "slotChangedCraftingGrid", at = @At("TAIL"))
    private static void awakened$gateSuitCraft(AbstractContainerMenu menu, ServerLevel level, Player player, CraftingContainer craftSlots, ResultContainer resultSlots,
                                               @Nullable RecipeHolder<CraftingRecipe> recipe, CallbackInfo ci) {
        ExosavantCraftGate.hideGatedResult(menu, player, craftSlots, resultSlots);
    }
}
