/*
 * On the client only, adds a gray "rounds out of maximum" line to the tooltip of each plated armor
 * piece. The round count comes from the clamped component value.
 */
package com.fensaro.awakened.content.adamantium;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Shows plating status under a plated piece's name. */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class PlatingTooltip {
    private PlatingTooltip() {}

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        int rounds = AdamantiumPlating.rounds(stack);
        // The armor-slot check hides the line on a stack that has the component but isn't humanoid
        // armor, the same cases where PlatingAttributes adds no bonus.
        if (rounds <= 0 || AdamantiumPlating.armorSlot(stack) == null) return;
        event.getToolTip().add(Component.translatable("awakened.adamantium.plating.tooltip",
                        rounds, AdamantiumPlating.MAX_ROUNDS)
                .withStyle(ChatFormatting.GRAY));
    }
}
