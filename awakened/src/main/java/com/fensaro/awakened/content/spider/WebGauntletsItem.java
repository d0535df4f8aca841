package com.fensaro.awakened.content.spider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The Spider Gauntlets — a Curios {@code gauntlets} slot curio. Equipping, unequipping or a state
 * change pushes the new spider state to the client immediately.
 */
public final class WebGauntletsItem extends Item implements ICurioItem {

    /** The Curios slot id this item claims. */
    public static final String SLOT = "gauntlets";

    public WebGauntletsItem(Properties properties) {
        super(properties);
    }

    @Override
    public void onEquip(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        resync(slotContext);
    }

    @Override
    public void onUnequip(SlotContext slotContext, ItemStack newStack, ItemStack stack) {
        resync(slotContext);
    }

    @Override
    public void onStateChange(SlotContext slotContext, ItemStack prevStack, ItemStack stack) {
        resync(slotContext);
    }

    private static void resync(SlotContext slotContext) {
        if (slotContext.entity() instanceof ServerPlayer player) {
            SpiderTypeSync.push(player);
        }
    }
}
